package kz.galrilor.business.api.ncalayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import kz.gov.quaberex.TestPki;

import org.json.JSONObject;

/**
 * The module started once per test JVM with its settings under a temporary user.home, a PKCS#12
 * file with a GOST signature key, and helpers to drive the JavaFX windows.
 */
final class ModuleTestSupport {
    static final char[] PASSWORD = "secret".toCharArray();
    static final Path HOME;
    static final Path P12;
    static final JbApiNcaModule MODULE;

    static {
        try {
            HOME = Files.createTempDirectory("ncalayer-home");
            // Must be set before JbApiNcaModule.start() so that the module's settings land under
            // HOME, where settingsFile() looks for them.
            System.setProperty("user.home", HOME.toString());
            KeyPair kp = TestPki.gost();
            X509Certificate cert = TestPki.cert("CN=Test Signer,SERIALNUMBER=IIN123456789012", kp.getPublic())
                    .build(kp.getPrivate());
            P12 = TestPki.pkcs12(HOME.resolve("signer.p12"), "signer", PASSWORD, kp.getPrivate(), cert);
            MODULE = JbApiNcaModule.start();
        } catch (Exception e) {
            // After this error, every later use of this class in the same JVM fails with
            // NoClassDefFoundError, so the first failure is the one to read.
            throw new ExceptionInInitializerError(e);
        }
    }

    private ModuleTestSupport() {
    }

    static JSONObject process(String request) {
        return new JSONObject(MODULE.process(request));
    }

    static void assertError(String code, JSONObject reply) {
        // The reply text is built only when the assertion fails.
        assertFalse(reply.getBoolean("status"), reply::toString);
        assertEquals(code, reply.getString("code"));
        assertFalse(reply.getString("message").isBlank());
    }

    static Path settingsFile() {
        return HOME.resolve(".config").resolve(JbApiNcaModule.APPLICATION_NAME).resolve("settings.json");
    }

    /** Runs the call on the FX thread and waits for its result. */
    static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        // Waits at most 10 seconds, then throws TimeoutException. An exception thrown by the call
        // arrives wrapped in ExecutionException.
        return task.get(10, TimeUnit.SECONDS);
    }

    /** Polls until the probe gives a non-null value other than false, for at most 15 seconds. */
    static <T> T await(Callable<T> probe) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (System.nanoTime() < end) {
            T value = probe.call();
            // A Boolean probe ends the wait only when it is true. Any other non-null value ends it
            // at once.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The showing stage whose scene holds the given node, e.g. "#documentsListView". */
    static Stage showing(String selector) throws Exception {
        // Window.getWindows() is read on the FX thread. Gives null when no such stage is showing,
        // which await treats as "keep polling".
        return fx(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage && w.isShowing() && w.getScene().lookup(selector) != null)
                .map(w -> (Stage) w).findFirst().orElse(null));
    }

    static Stage awaitSignerWindow() throws Exception {
        return await(() -> showing("#documentsListView"));
    }
}
