/*
 * Feeds raw request strings to the module shared through ModuleTestSupport and checks the JSON
 * error reply, then checks that no stage showing the signer's document list is open. The other
 * tests compare reply messages with the i18 dictionary property files on the classpath, loaded by
 * one helper, so the code, the locale fallback and dictionary coverage are checked together.
 */
package kz.galrilor.business.api.ncalayer;

import static kz.galrilor.business.api.ncalayer.ModuleTestSupport.assertError;
import static kz.galrilor.business.api.ncalayer.ModuleTestSupport.process;
import static kz.galrilor.business.api.ncalayer.ModuleTestSupport.showing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import kz.galrilor.business.api.ncalayer.exception.WindowClientExceptionCodes;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Requests refused before any signing window opens, and the texts of their codes.
 */
class RequestChecksTest {

    /**
     * The '|' delimiter keeps the commas inside each JSON request from splitting the row; each row
     * pairs one malformed request with the code it must draw, from an unknown method, through bad
     * items, to text that is not JSON at all.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', textBlock = """
            {"method":"nope","args":{}}                                                            | ncalayer.module.method.not-found
            {"method":"signJsonWithJws","args":{"settings":{"locale":"de"},"signableItems":[]}}    | ncalayer.module.settings.locale.incorrect
            {"method":"signJsonWithJws","args":{"signableItems":[]}}                               | ncalayer.module.sign.signable-data.empty
            {"method":"signJsonWithJws","args":{"signableItems":[{"id":"1","name":"n","content":"[1,2]","contentType":"json"}]}}      | ncalayer.module.sign.signable-data.has-incorrect-content
            {"method":"signJsonWithJws","args":{"signableItems":[{"id":"1","name":"n","content":" ","contentType":"json"}]}}          | ncalayer.module.sign.signable-data.has-no-content
            {"method":"signJsonWithJws","args":{"signableItems":[{"id":"1","name":"n","content":"{}"}]}}                              | ncalayer.module.sign.signable-data.has-no-content-type
            {"method":"multiSignJsonWithJws","args":{"signableItems":[{"id":"1","name":"n","content":"{}","contentType":"text/plain"}]}} | ncalayer.module.sign.signable-data.has-incorrect-content-type
            {"method":"multiSignJsonWithJws","args":{"signatureOperation":"initial","signableItems":[]}}                               | ncalayer.module.sign.signable-data.has-incorrect-signature-operation
            not json                                                                                | ncalayer.module.unexpected-error
            """)
    void refusedRequestsOpenNoWindow(String request, String code) throws Exception {
        assertError(code, process(request));
        // The lookup runs on the FX thread and gives null when no showing stage holds the document
        // list, so a request refused early must leave none open.
        assertNull(showing("#documentsListView"));
    }

    /**
     * The "de" row expects Russian text: an unsupported locale both draws the locale error and
     * falls back to the Russian dictionary for its message.
     */
    @ParameterizedTest
    @CsvSource({"kk, kk", "ru, ru", "en, en", "de, ru"})
    void errorTextsAreInTheRequestsLocaleOrRussian(String locale, String textLocale) throws IOException {
        JSONObject reply = process("{\"method\":\"signJsonWithJws\",\"args\":{\"settings\":{\"locale\":\"" + locale
                + "\"},\"signableItems\":[]}}");
        // The expected message is looked up by the returned code, so a wrong code and a text in
        // the wrong language both fail here.
        assertEquals(dictionary("_" + textLocale).getProperty(reply.getString("code")), reply.getString("message"));
    }

    @Test
    void everyCodeHasATextInEveryDictionary() throws IOException {
        // The empty suffix is the base dictionary, loaded without a locale.
        for (String suffix : List.of("", "_kk", "_ru", "_en")) {
            Properties texts = dictionary(suffix);
            for (WindowClientExceptionCodes code : WindowClientExceptionCodes.values()) {
                assertNotNull(texts.getProperty(code.getI18nCode()), suffix + " " + code);
            }
        }
    }

    private static Properties dictionary(String suffix) throws IOException {
        Properties texts = new Properties();
        // The stream is read as UTF-8 because Properties.load on a raw stream would use ISO-8859-1
        // and garble the Kazakh and Russian texts.
        try (Reader in = new InputStreamReader(
                RequestChecksTest.class.getResourceAsStream("/i18/dictionary" + suffix + ".properties"), StandardCharsets.UTF_8)) {
            texts.load(in);
        }
        return texts;
    }
}
