/*
 * Keeps one module's settings in memory as the object found under ROOT_KEY. The constructor loads
 * it once from the file, and save writes it back whole. Reads and writes go through
 * findModuleSettingsObject, which walks to the module node and then to this service's module name,
 * creating those two levels only when writing. The methods that touch settingsRoot are
 * synchronized on the instance. Separate instances on the same file each hold their own copy, and
 * since each save rewrites the whole file, the last save wins. Load and parse errors do not reach
 * callers; loading falls back to empty settings.
 */
package kz.galrilor.business.api.ncalayer.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Optional;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores per-module settings in a JSON file with the layout
 * { "settings" : { "module": { "[module name]": { "key": value } } } }
 * <p>
 * saveProperty(String key, T value) writes the file immediately;
 * saveProperty(String key, T value, false) keeps the change in memory until save() is called.
 * <p>
 * By default the file is [user.home]/.config/[application name]/settings.json,
 * except on macOS, where [user.home]/Library/Application Support is used, and Windows, where APPDATA is used
 */
public class SettingsService
{
    private static final String SETTINGS_FILENAME = "settings.json";
    public static final String ROOT_KEY = "settings";
    private static final String MODULE_KEY = "module";
    private final String moduleName;
    private final String applicationName;

    private final Path configFilePath;
    /**
     * Holds only the object under ROOT_KEY, not the whole file; save wraps it in a fresh top-level
     * object, so other top-level keys in the file are not written back.
     */
    private JSONObject settingsRoot;

    public SettingsService(String applicationName, String moduleName)
    {
        this.applicationName = applicationName;
        this.moduleName = moduleName;
        // Only this constructor creates the config directory; with an explicit path, the parent
        // directory must already exist for save to write.
        this.configFilePath = determineConfigFilePath();

        load();
    }

    public SettingsService(String applicationName, String moduleName, Path configFilePath)
    {
        this.applicationName = applicationName;
        this.moduleName = moduleName;
        this.configFilePath = configFilePath;

        load();
    }

    private Path determineConfigFilePath()
    {
        String userHome = System.getProperty("user.home");
        String os = System.getProperty("os.name").toLowerCase();
        Path configDir;

        // Checked in this order on the lowercased os.name: for example, on Windows with APPDATA
        // unset or empty the file becomes [user.home]/[application name]/settings.json, with no
        // .config segment.
        if (os.contains("win"))
        {
            String appData = System.getenv("APPDATA");
            Path baseDir = Paths.get(appData != null && !appData.isEmpty() ? appData : userHome);
            configDir = baseDir.resolve(this.applicationName);
        }
        else if (os.contains("mac"))
        {
            configDir = Paths.get(userHome, "Library", "Application Support", this.applicationName);
        }
        else
        {
            configDir = Paths.get(userHome, ".config", this.applicationName);
        }

        try
        {
            // If this fails, the directory stays missing; load then starts empty and later writes
            // fail inside save.
            Files.createDirectories(configDir);
        }
        catch (IOException e)
        {
        }

        // Always use the common settings filename
        return configDir.resolve(SETTINGS_FILENAME);
    }

    private synchronized void load()
    {
        // A missing or unreadable file means empty settings rather than an error.
        if (!Files.exists(this.configFilePath) || !Files.isReadable(this.configFilePath))
        {
            this.settingsRoot = new JSONObject();
            return;
        }

        try
        {
            String content = new String(Files.readAllBytes(this.configFilePath), StandardCharsets.UTF_8);
            // A file holding only whitespace counts as empty.
            if (content.trim().isEmpty())
            {
                this.settingsRoot = new JSONObject();
            }
            else
            {
                // Parse the full JSON and get the root settings object using ROOT_KEY
                JSONObject fullJson = new JSONObject(content);
                // optJSONObject returns null when the key is absent or not an object, which the
                // next check replaces with an empty object.
                this.settingsRoot = fullJson.optJSONObject(ROOT_KEY);
                if (this.settingsRoot == null)
                {
                    this.settingsRoot = new JSONObject(); // Initialize if root key is missing
                }
            }
        }
        catch (NoSuchFileException e)
        {
            // Covers the file disappearing between the exists check above and the read.
            this.settingsRoot = new JSONObject(); // Start fresh
        }
        catch (IOException e)
        {
            this.settingsRoot = new JSONObject();
        }
        catch (JSONException e)
        {
            this.settingsRoot = new JSONObject();
        }

        if (this.settingsRoot == null)
        {
            this.settingsRoot = new JSONObject();
        }
    }

    public synchronized <T> Optional<T> getProperty(String key, Class<T> type)
    {
        Objects.requireNonNull(key, "Property key cannot be null");
        Objects.requireNonNull(type, "Property type cannot be null");

        try
        {
            JSONObject moduleSettings = findModuleSettingsObject(this.settingsRoot, false);

            if (moduleSettings == null)
            {
                return Optional.empty();
            }

            Object value = moduleSettings.opt(key);
            // A stored JSON null, which is also what saveProperty writes for a null value, reads
            // as absent.
            if (value == null || value == JSONObject.NULL)
            {
                return Optional.empty();
            }

            if (type.isInstance(value))
            {
                return Optional.of(type.cast(value));
            }

            // A number of another class is converted only to these four boxed types, with Java
            // narrowing: a stored 2.9 read as Integer gives 2. Any other mismatch, such as a
            // String "5" asked for as Integer, gives empty.
            if (value instanceof Number)
            {
                Number numberValue = (Number) value;
                if (type == Integer.class)
                {
                    return Optional.of(type.cast(numberValue.intValue()));
                }
                if (type == Long.class)
                {
                    return Optional.of(type.cast(numberValue.longValue()));
                }
                if (type == Double.class)
                {
                    return Optional.of(type.cast(numberValue.doubleValue()));
                }
                if (type == Float.class)
                {
                    return Optional.of(type.cast(numberValue.floatValue()));
                }
            }

            return Optional.empty();
        }
        catch (Exception e)
        {
            return Optional.empty();
        }
    }

    public <T> T getProperty(String key, Class<T> type, T defaultValue)
    {
        // Not synchronized itself; the locking happens in the two-argument overload it calls.
        return getProperty(key, type).orElse(defaultValue);
    }

    public synchronized <T> void saveProperty(String key, T value)
    {
        saveProperty(key, value, true);
    }

    public synchronized <T> void saveProperty(String key, T value, boolean flush)
    {
        Objects.requireNonNull(key, "Property key cannot be null");

        try
        {
            JSONObject moduleSettings = findModuleSettingsObject(this.settingsRoot, true);
            // Stores the object as given; it is turned into text only in save. If a level on the
            // path holds a non-object, the JSONException is caught and nothing is stored, yet a
            // flush still writes the unchanged settings.
            moduleSettings.put(key, (value == null) ? JSONObject.NULL : value);
        }
        catch (JSONException e)
        {
        }
        catch (Exception e)
        {
        }

        // With flush false, the change exists only in memory until a later save call writes it.
        if (flush)
        {
            save();
        }
    }

    public synchronized void save()
    {
        JSONObject fullJson = new JSONObject();
        try
        {
            fullJson.put(ROOT_KEY, this.settingsRoot);
            // Indents by two spaces; Files.write replaces any existing content of the file.
            String jsonString = fullJson.toString(2);
            Files.write(this.configFilePath, jsonString.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException | JSONException e)
        {
        }
    }

    /**
     * With createIfNeeded false, any missing or non-object level gives null. With true, missing or
     * JSON-null levels are created and attached, while a non-object value throws JSONException
     * instead of being overwritten.
     */
    private JSONObject findModuleSettingsObject(JSONObject root, boolean createIfNeeded) throws JSONException
    {
        if (root == null)
        {
            if (!createIfNeeded)
            {
                return null; // Cannot traverse if root is null and not creating
            }
            // If root is null and we need to create, initialize it
            this.settingsRoot = new JSONObject();
            root = this.settingsRoot; // Use the newly created root
        }

        JSONObject moduleRoot;
        Object moduleNode = root.opt(MODULE_KEY);

        if (moduleNode instanceof JSONObject)
        {
            moduleRoot = (JSONObject) moduleNode;
        }
        else
        {
            if (moduleNode == null || moduleNode == JSONObject.NULL)
            {
                if (createIfNeeded)
                {
                    moduleRoot = new JSONObject();
                    root.put(MODULE_KEY, moduleRoot);
                }
                else
                {
                    return null; // Doesn't exist and not creating
                }
            }
            else
            {
                if (createIfNeeded)
                {
                    throw new JSONException("Cannot create path: key '" + MODULE_KEY + "' exists but is not a JSONObject.");
                }
                else
                {
                    return null; // Invalid state and not creating
                }
            }
        }

        // Now moduleRoot is guaranteed to be a non-null JSONObject (or we returned null)
        JSONObject moduleSpecificSettings;
        // Repeats the three-way check used for MODULE_KEY one level down, keyed by this service's
        // module name.
        Object moduleSpecificNode = moduleRoot.opt(this.moduleName);

        if (moduleSpecificNode instanceof JSONObject)
        {
            moduleSpecificSettings = (JSONObject) moduleSpecificNode;
        }
        else
        {
            if (moduleSpecificNode == null || moduleSpecificNode == JSONObject.NULL)
            {
                if (createIfNeeded)
                {
                    moduleSpecificSettings = new JSONObject();
                    moduleRoot.put(this.moduleName, moduleSpecificSettings);
                }
                else
                {
                    return null; // Doesn't exist and not creating
                }
            }
            else
            {
                if (createIfNeeded)
                {
                    throw new JSONException("Cannot create path: key '" + this.moduleName + "' exists but is not a JSONObject.");
                }
                else
                {
                    return null; // Invalid state and not creating
                }
            }
        }
        return moduleSpecificSettings;
    }
}
