/*
 * Drives the module end to end through ModuleTestSupport.process, with real signing windows opened
 * on the JavaFX thread and worked by looking up controls by id and firing them through fx or
 * Platform.runLater. process blocks until a window is signed or closed, so send puts each signing
 * request on its own thread. The test thread meanwhile finds the window, fills in the key file and
 * password, and then waits on the reply future. The tests cover the healthcheck session rules,
 * compact and multi-signature JWS output, the saved window scale, key and signing error dialogs,
 * and a toolkit launch that fails without a display.
 */
package kz.galrilor.business.api.ncalayer;

import static kz.galrilor.business.api.ncalayer.ModuleTestSupport.P12;
import static kz.galrilor.business.api.ncalayer.ModuleTestSupport.PASSWORD;
import static kz.galrilor.business.api.ncalayer.ModuleTestSupport.assertError;
import static kz.galrilor.business.api.ncalayer.ModuleTestSupport.await;
import static kz.galrilor.business.api.ncalayer.ModuleTestSupport.awaitSignerWindow;
import static kz.galrilor.business.api.ncalayer.ModuleTestSupport.fx;
import static kz.galrilor.business.api.ncalayer.ModuleTestSupport.process;
import static kz.galrilor.business.api.ncalayer.ModuleTestSupport.settingsFile;
import static kz.galrilor.business.api.ncalayer.ModuleTestSupport.showing;
import static kz.galrilor.business.api.ncalayer.crypto.JwsTestSupport.fromB64url;
import static kz.galrilor.business.api.ncalayer.crypto.JwsTestSupport.verifiedJwsJson;
import static kz.galrilor.business.api.ncalayer.crypto.JwsTestSupport.verifies;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import kz.galrilor.business.api.ncalayer.service.FxManager;
import kz.galrilor.business.api.ncalayer.ui.fx.model.SignableItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The module's three methods through its entry, with the signing window driven on the FX thread.
 */
@Timeout(90)
class JbApiNcaModuleTest {
    /**
     * ping true is the only healthcheck answered as healthy; ping false is answered with the
     * ping.what error.
     */
    private static final String HEALTHCHECK = "{\"method\":\"healthcheck\",\"args\":{\"ping\":true}}";

    /**
     * args is spliced in before signableItems, so a non-empty args text must end with a comma:
     * request("m", "\"x\":1,", a) gives {"method":"m","args":{"x":1,"signableItems":[a]}}.
     */
    private static String request(String method, String args, String... items) {
        return "{\"method\":\"" + method + "\",\"args\":{" + args + "\"signableItems\":[" + String.join(",", items) + "]}}";
    }

    /**
     * Name "Doc " + id and spanId "span-" + id are the values the signing tests expect back in the
     * reply.
     */
    private static String item(String id, String content) {
        return new JSONObject().put("id", id).put("name", "Doc " + id).put("content", content)
                .put("contentType", "application/json").put("spanId", "span-" + id).toString();
    }

    /** Sends the request on its own thread, as the host does, once no signing window is left. */
    private static CompletableFuture<JSONObject> send(String request) throws Exception {
        // Waiting for the previous window to go keeps the new request from being refused as
        // session.already-running.
        await(() -> showing("#documentsListView") == null);
        // The future completes only when the window is signed or closed, so callers wait on it
        // with a timeout.
        return CompletableFuture.supplyAsync(() -> process(request));
    }

    private static JSONObject signIn(Stage stage, CompletableFuture<JSONObject> reply) throws Exception {
        Scene scene = stage.getScene();
        fx(() -> {
            ((TextField) scene.lookup("#p12FilePathField")).setText(P12.toString());
            ((TextField) scene.lookup("#p12PasswordField")).setText(new String(PASSWORD));
            return null;
        });
        // The key list fills in after a delay; waiting until it holds the one key of the test file
        // keeps sign from being pressed before a key is chosen.
        await(() -> fx(() -> ((ChoiceBox<?>) scene.lookup("#keyAliasChoiceBox")).getItems().size() == 1));
        fx(() -> {
            ((Button) scene.lookup("#signButton")).fire();
            return null;
        });
        // Signing both items must finish within 20 seconds of the press.
        JSONObject result = reply.get(20, TimeUnit.SECONDS);
        assertTrue(result.getBoolean("status"), result::toString);
        return result.getJSONObject("body");
    }

    /** Fills in the key file and password, presses sign at once and closes the error dialog; returns its text. */
    private static String signError(Scene scene, String password) throws Exception {
        fx(() -> {
            ((TextField) scene.lookup("#p12FilePathField")).setText(P12.toString());
            ((TextField) scene.lookup("#p12PasswordField")).setText(password);
            return null;
        });
        // Fired with runLater rather than fx so the test thread is not held by the press and can
        // poll for the error dialog instead.
        Platform.runLater(((Button) scene.lookup("#signButton"))::fire);
        DialogPane error = (DialogPane) await(() -> showing(".dialog-pane")).getScene().getRoot();
        String text = fx(error::getContentText);
        fx(() -> {
            ((Button) error.lookupButton(ButtonType.OK)).fire();
            return null;
        });
        // Waiting for the dialog to close keeps the next signError call from finding this one
        // again.
        await(() -> showing(".dialog-pane") == null);
        return text;
    }

    private static void closeWindow(Stage stage) throws Exception {
        fx(() -> {
            // A close request fired at the stage is handled like the user closing it, and the
            // pending request is answered with window.closed.
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            return null;
        });
    }

    /**
     * The scale is stored under settings.module.<MODULE_NAME> as the key "view.scale.factor".
     */
    private static double savedScale() throws Exception {
        return new JSONObject(Files.readString(settingsFile())).getJSONObject("settings").getJSONObject("module")
                .getJSONObject(JbApiNcaModule.MODULE_NAME).getDouble("view.scale.factor");
    }

    @Test
    void healthcheckIsHealthyOnlyWhileASigningWindowIsOpen() throws Exception {
        // Before any window has opened there is no session, so even a valid ping is refused.
        assertError("ncalayer.module.healthcheck.session.inactive", process(HEALTHCHECK));
        assertError("ncalayer.module.healthcheck.ping.what",
                process("{\"method\":\"healthcheck\",\"args\":{\"ping\":false}}"));

        CompletableFuture<JSONObject> reply = send(request("signJsonWithJws", "", item("1", "{}")));
        Stage stage = awaitSignerWindow();
        // Answered while the first request's process call is still blocked, which needs process to
        // serve calls concurrently.
        assertTrue(process(HEALTHCHECK).getJSONObject("body").getBoolean("healthcheck"));
        // A second signing request is refused at once while the first window is open, and the
        // first one keeps waiting.
        assertError("ncalayer.module.session.already-running", process(request("signJsonWithJws", "", item("2", "{}"))));

        closeWindow(stage);
        assertError("ncalayer.module.window.closed", reply.get(10, TimeUnit.SECONDS));
        // After the window closes, the session is inactive again.
        assertError("ncalayer.module.healthcheck.session.inactive", process(HEALTHCHECK));
    }

    @Test
    void signJsonWithJwsListsPreviewsAndSignsEachItemAsCompactJws() throws Exception {
        List<String> contents = List.of("{\"amount\":100,\"to\":\"KZ01\"}", "{\"contract\":{\"no\":7}}");
        CompletableFuture<JSONObject> reply = send(request("signJsonWithJws", "",
                item("1", contents.get(0)), item("2", contents.get(1))));
        Stage stage = awaitSignerWindow();
        assertEquals(List.of("Doc 1", "Doc 2"), fx(() -> ((ListView<SignableItem>) stage.getScene()
                .lookup("#documentsListView")).getItems().stream().map(SignableItem::getName).toList()));

        // ListView reuses and hides cells, so only the visible cell with index 0 holds the first
        // item's view button.
        Button view = fx(() -> stage.getScene().getRoot().lookupAll(".signable-item-cell").stream()
                .map(node -> (ListCell<?>) node).filter(cell -> cell.isVisible() && cell.getIndex() == 0)
                .map(cell -> (Button) cell.lookup(".signable-item-button")).findFirst().orElseThrow());
        // Fired without waiting, as in signError, because the press opens the preview dialog
        // polled for next.
        Platform.runLater(view::fire);
        DialogPane preview = (DialogPane) await(() -> showing(".dialog-pane")).getScene().getRoot();
        // The preview shows the content re-indented by two spaces, compared with org.json's own
        // toString(2) of the same content.
        assertEquals(new JSONObject(contents.get(0)).toString(2), fx(() -> ((TextArea) preview.getContent()).getText()));
        fx(() -> {
            ((Button) preview.lookupButton(ButtonType.OK)).fire();
            return null;
        });
        await(() -> showing(".dialog-pane") == null);

        JSONArray signed = signIn(stage, reply).getJSONArray("signedItems");
        assertEquals(2, signed.length());
        for (int i = 0; i < 2; i++) {
            JSONObject item = signed.getJSONObject(i);
            String id = String.valueOf(i + 1);
            assertEquals(List.of(id, "Doc " + id, contents.get(i), "application/json", "span-" + id),
                    List.of(item.get("id"), item.get("name"), item.get("content"), item.get("contentType"), item.get("spanId")));
            // A compact JWS has three dot-separated parts; the payload part must decode to the
            // item's content and the signature must verify over header and payload.
            String[] parts = item.getString("signature").split("\\.");
            assertEquals(contents.get(i), fromB64url(parts[1]));
            assertTrue(verifies(parts[0], parts[1], parts[2]));
        }
    }

    @Test
    void multiSignJsonWithJwsStartsAJwsAndAddsASignatureInTheNextWindow() throws Exception {
        // The kk locale changes the window text, checked through the Kazakh title.
        CompletableFuture<JSONObject> reply = send(request("multiSignJsonWithJws",
                "\"signatureOperation\":\"INITIAL\",\"settings\":{\"locale\":\"kk\"},", item("1", "{\"act\":1}")));
        Stage stage = awaitSignerWindow();
        assertEquals("Құжаттарға қол қою", fx(stage::getTitle));
        String jws = signIn(stage, reply).getJSONArray("signedItems").getJSONObject(0).getString("jws");
        JSONObject initial = verifiedJwsJson(jws);
        // An INITIAL operation yields JWS JSON with exactly one signature.
        assertEquals(1, initial.getJSONArray("signatures").length());

        // The signed JWS from the first window is sent back as the content of a SUBSEQUENT
        // request, which must add a second signature over the unchanged payload.
        reply = send(request("multiSignJsonWithJws", "\"signatureOperation\":\"SUBSEQUENT\",", item("1", jws)));
        JSONObject both = verifiedJwsJson(signIn(awaitSignerWindow(), reply)
                .getJSONArray("signedItems").getJSONObject(0).getString("jws"));
        assertEquals(2, both.getJSONArray("signatures").length());
        assertEquals(initial.getString("payload"), both.getString("payload"));
        assertEquals("{\"act\":1}", fromB64url(both.getString("payload")));
    }

    @Test
    void scaleFromTheRequestOrTheMenuIsSavedAndAppliedToTheNextWindow() throws Exception {
        // The request has no signableItems and fails, yet the devicePixelRatio of 1.0 it carries
        // is saved first, as the next assert shows.
        assertError("ncalayer.module.sign.signable-data.empty", process(
                "{\"method\":\"signJsonWithJws\",\"args\":{\"settings\":{\"screen\":{\"devicePixelRatio\":1.0}}}}"));
        assertEquals(1.0, savedScale());

        CompletableFuture<JSONObject> reply = send(request("signJsonWithJws", "", item("1", "{}")));
        Stage stage = awaitSignerWindow();
        // At scale 1.0 the window is 550 wide, within one pixel.
        await(() -> fx(() -> Math.abs(stage.getWidth() - 550) < 1));
        fx(() -> {
            MenuBar menuBar = (MenuBar) stage.getScene().lookup("#menuBar");
            // Menu 1 item 1 is the 0.75 scale entry; it is selected before firing so its handler
            // sees the selected state, and menu 0 item 0 then closes the window.
            RadioMenuItem threeQuarters = (RadioMenuItem) menuBar.getMenus().get(1).getItems().get(1);
            threeQuarters.setSelected(true);
            threeQuarters.fire();
            menuBar.getMenus().get(0).getItems().get(0).fire();
            return null;
        });
        assertError("ncalayer.module.window.closed", reply.get(10, TimeUnit.SECONDS));
        assertEquals(0.75, savedScale());

        reply = send(request("signJsonWithJws", "", item("1", "{}")));
        Stage next = awaitSignerWindow();
        // The next window opens at the saved scale, 550 × 0.75 = 412.5 wide.
        await(() -> fx(() -> Math.abs(next.getWidth() - 550 * 0.75) < 1));
        closeWindow(next);
        assertError("ncalayer.module.window.closed", reply.get(10, TimeUnit.SECONDS));
    }

    @Test
    void keyAndSigningErrorsAreShownAndTheWindowStaysUsable() throws Exception {
        // Base64url of a JWS JSON with no payload and no signatures, given as SUBSEQUENT content
        // so that signing the item fails.
        String noPayload = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"signatures\":[]}".getBytes());
        CompletableFuture<JSONObject> reply = send(request("multiSignJsonWithJws",
                "\"signatureOperation\":\"SUBSEQUENT\",\"settings\":{\"locale\":\"en\"},", item("1", noPayload)));
        Scene scene = awaitSignerWindow().getScene();
        // With the en locale, a wrong password yields the key loading error in English.
        assertTrue(signError(scene, "wrong").startsWith("Failed to load keys: "));
        // Pressed before the debounced key list has loaded.
        assertEquals("No signing keys found in the file.", signError(scene, new String(PASSWORD)));

        // Once the key list has loaded, pressing sign reaches the signing step itself.
        await(() -> fx(() -> ((ChoiceBox<?>) scene.lookup("#keyAliasChoiceBox")).getItems().size() == 1));
        Button sign = (Button) scene.lookup("#signButton");
        // The item fails to sign; each press is answered and the sign button comes back.
        for (int i = 0; i < 2; i++) {
            // The button is disabled within the press itself and enabled again after the failure
            // is handled; doing it twice shows the window can be used again after a failure.
            assertTrue(fx(() -> {
                sign.fire();
                return sign.isDisabled();
            }));
            await(() -> fx(() -> !sign.isDisabled()));
        }
        closeWindow((Stage) scene.getWindow());
        assertError("ncalayer.module.window.closed", reply.get(10, TimeUnit.SECONDS));
    }

    /** Launches the toolkit with no display to open, in a JVM of its own; exits with 2 when told it failed. */
    public static final class NoDisplay {
        public static void main(String[] args) throws Exception {
            try {
                // A failed launch must reach this caller as IllegalStateException, marked by exit
                // code 2; a launch that hangs is caught by the waitFor timeout in the test.
                FxManager.ensureFxPlatformRunning();
            } catch (IllegalStateException e) {
                System.exit(2);
            }
            System.exit(0);
        }
    }

    @Test
    void aFailedToolkitLaunchReleasesTheWaitingCallerWithAnError() throws Exception {
        // Runs NoDisplay in a fresh JVM with this JVM's java binary and class path, so the toolkit
        // is not already running there; its output is discarded.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), NoDisplay.class.getName())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        // Without DISPLAY the toolkit has no display to open, so the launch fails.
        builder.environment().remove("DISPLAY");
        Process launch = builder.start();
        try {
            // A caller left waiting on the failed launch would never exit, and waitFor would
            // return false after 30 seconds.
            assertTrue(launch.waitFor(30, TimeUnit.SECONDS));
            assertEquals(2, launch.exitValue());
        } finally {
            // Kills the child even if an assertion failed, so a hung JVM does not outlive the
            // test.
            launch.destroyForcibly();
        }
    }
}
