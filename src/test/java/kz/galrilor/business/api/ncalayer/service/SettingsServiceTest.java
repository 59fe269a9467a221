/*
 * Checks SettingsService against a settings.json in a temporary directory: values written by one
 * instance are read by a fresh one for the same application and module, each module keeps its own
 * object under settings.module, and a malformed file reads as empty until the next save rewrites
 * it.
 */
package kz.galrilor.business.api.ncalayer.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsServiceTest {

    @Test
    void valuesSurviveAReloadUnderTheirModuleInTheSharedFile(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("settings.json");
        // A second module writes first, so the signer's later save must keep that entry in the
        // same file.
        new SettingsService("app", "other", file).saveProperty("x", "kept");
        SettingsService settings = new SettingsService("app", "signer", file);
        settings.saveProperty("view.scale.factor", 0.75);

        SettingsService reloaded = new SettingsService("app", "signer", file);
        assertEquals(0.75, reloaded.getProperty("view.scale.factor", Double.class, 0.5));
        // The stored number 0.75 is also returned when asked for as a Float.
        assertEquals(0.75f, reloaded.getProperty("view.scale.factor", Float.class).orElseThrow());
        JSONObject modules = new JSONObject(Files.readString(file)).getJSONObject("settings").getJSONObject("module");
        assertEquals("kept", modules.getJSONObject("other").getString("x"));
        assertEquals(0.75, modules.getJSONObject("signer").getDouble("view.scale.factor"));
    }

    @Test
    void aMalformedFileReadsAsEmptyAndIsRewrittenOnSave(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("settings.json"), "{\"settings\": {oops");
        SettingsService settings = new SettingsService("app", "signer", file);
        assertEquals(0.5, settings.getProperty("view.scale.factor", Double.class, 0.5));
        // The typed lookup without a default gives an empty Optional, while the one with a default
        // returns 0.5.
        assertTrue(settings.getProperty("view.scale.factor", Double.class).isEmpty());

        settings.saveProperty("view.scale.factor", 1.0);
        assertEquals(1.0, new SettingsService("app", "signer", file).getProperty("view.scale.factor", Double.class, 0.5));
    }
}
