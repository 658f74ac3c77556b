/*
 * Starts the signing service once for the whole class through ServiSign.main, then checks it from
 * outside with HTTPS preflights and form posts on localhost, and from inside by calling
 * ServiSign.handleRequest with Base64 JSON. The client trusts the key store the service serves
 * from, so the localhost handshake needs no other certificate. Requests name StubAdapter, whose
 * answers echo the function, class, url, typed arguments, keep-alive and a per-instance call
 * count. That lets tests see how the service converts arguments and how it keeps or drops an
 * adapter per session. Tests share the running service and the temp folder but not any order.
 */
package com.lanmenex.servisign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanmenex.util.codec.Base64Utils;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the service as ServiSign.main starts it, over HTTPS on localhost.
 */
public class ServiSignTest {

    /**
     * Folder the service copies adapter jars into; deleteTempDirectory is expected to empty it.
     */
    private static final File TMP_DIR = new File(System.getProperty("java.io.tmpdir"), "ServiSign");
    /**
     * Leftover file from a past run, so the first test can show that starting the service clears
     * the folder.
     */
    private static final File STALE = new File(TMP_DIR, "stale-Old.jar");
    private static HttpClient client;

    @BeforeClass
    public static void startService() throws Exception {
        TMP_DIR.mkdirs();
        // Must exist before main runs, or the assertFalse in the first test would prove nothing.
        STALE.createNewFile();
        ServiSign.main(new String[0]);
        // Trust the certificates in the service's own key store, which is how this client accepts
        // the localhost HTTPS endpoint.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ServiSignKeyStore.getKeyStore());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        client = HttpClient.newBuilder().sslContext(ssl).version(HttpClient.Version.HTTP_1_1).build();
    }

    private static HttpResponse<String> preflight(int port, boolean privateNetwork) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("https://localhost:" + port + "/"))
                .method("OPTIONS", HttpRequest.BodyPublishers.noBody())
                .header("Origin", "http://localhost:8080")
                .header("Access-Control-Request-Method", "POST");
        if (privateNetwork) {
            req.header("Access-Control-Request-Private-Network", "true");
        }
        return client.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Builds the request JSON by concatenation; more must start with a comma, because it is
     * appended right after the last fixed field.
     */
    private static String request(String functionName, String sessionId, String more) {
        return "{\"functionname\":\"" + functionName + "\",\"comname\":\"StubAdapter\",\"libdir\":\"lib\","
                + "\"url\":\"https://localhost/sign\",\"sessionid\":\"" + sessionId + "\","
                + "\"minserverversion\":\"1.0\",\"minlibversion\":\"1.0\"" + more + "}";
    }

    private static String encoded(String json) {
        return Base64Utils.encode(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Form body: the Base64 JSON goes under the key request and is URL-encoded, because Base64
     * text may contain plus, slash and equals signs.
     */
    private static String form(String json) {
        return "request=" + URLEncoder.encode(encoded(json), StandardCharsets.UTF_8);
    }

    /**
     * Always targets the primary port 56354; a null origin or forwardedFor leaves that header out.
     */
    private static HttpResponse<String> post(String origin, String forwardedFor, String body) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("https://localhost:56354/"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        if (origin != null) {
            req.header("Origin", origin);
        }
        if (forwardedFor != null) {
            req.header("X-Forwarded-For", forwardedFor);
        }
        return client.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Goes straight to ServiSign.handleRequest, skipping HTTP, and parses its JSON answer.
     */
    private static JsonObject handle(String json) {
        return JsonParser.parseString(ServiSign.handleRequest(encoded(json))).getAsJsonObject();
    }

    /**
     * Answer fields hold Base64 of UTF-8 text.
     */
    private static String decoded(JsonObject answer, String key) {
        return new String(Base64Utils.decode(answer.get(key).getAsString()), StandardCharsets.UTF_8);
    }

    /**
     * An Echo with an empty session id makes the service hand out a new one.
     */
    private static String newSession() {
        return decoded(handle(request("Echo", "", "")), "SessionID");
    }

    @Test
    public void startResetsTempFolderAndAnswersPreflight() throws Exception {
        assertFalse(STALE.exists());
        HttpResponse<String> resp = preflight(56354, true);
        assertEquals(204, resp.statusCode());
        HttpHeaders headers = resp.headers();
        assertEquals("http://localhost:8080", headers.firstValue("Access-Control-Allow-Origin").get());
        assertEquals("POST", headers.firstValue("Access-Control-Allow-Methods").get());
        assertEquals("true", headers.firstValue("Access-Control-Allow-Private-Network").get());
        assertEquals("30", headers.firstValue("Access-Control-Max-Age").get());
        // Without Access-Control-Request-Private-Network the same preflight is refused.
        assertNotEquals(204, preflight(56354, false).statusCode());
    }

    @Test
    public void secondStartFallsBackTo56364() throws Exception {
        // The first instance still holds 56354, so this start has to bind the fallback port 56364.
        ServiSign.main(new String[0]);
        assertEquals(204, preflight(56364, true).statusCode());
    }

    @Test
    public void keyStoreFactoryLoadsBundledKey() throws Exception {
        SslContextFactory factory = ServiSignKeyStore.getSslContextFactory();
        factory.start();
        assertTrue(factory.getSslContext() != null);
        factory.stop();
    }

    @Test
    public void echoAnswersVersionsAndNewSession() throws Exception {
        HttpResponse<String> resp = post("http://localhost:8080", null, form(request("Echo", "", "")));
        assertEquals(200, resp.statusCode());
        JsonObject answer = JsonParser.parseString(resp.body()).getAsJsonObject();
        assertEquals("1.0.24.0419", decoded(answer, "ServiSignInstallVersion"));
        assertEquals("1.0.24.0419", decoded(answer, "ServerVersion"));
        assertEquals("2.5.12.1212", decoded(answer, "LibVersion"));
        // Each Echo without a session id gets a fresh id, so two of them never match.
        assertNotEquals(decoded(answer, "SessionID"), newSession());

        // A file in the working directory overrides only the install version; the finally removes
        // it so other tests see the default.
        File installVersion = new File("InstallVersion.txt");
        Files.write(installVersion.toPath(), "3.1.4.1592\n".getBytes(StandardCharsets.UTF_8));
        try {
            JsonObject installed = handle(request("Echo", "", ""));
            assertEquals("3.1.4.1592", decoded(installed, "ServiSignInstallVersion"));
            assertEquals("1.0.24.0419", decoded(installed, "ServerVersion"));
        } finally {
            installVersion.delete();
        }
    }

    @Test
    public void callHandsArgumentsToTheSessionAdapter() {
        // Traced example: path has flag 1, so C:*certs*me.pfx becomes C:/certs/me.pfx; note has
        // flag 0 and pin has no flag, so their asterisks stay; newpin has flag 1 and becomes 3/4.
        // Numbers and booleans arrive as Integer and Boolean, classname as Signer, and KeepAlive 3
        // as keepAlive.
        String sessionId = newSession();
        String call = request("Sign", sessionId, ",\"classname\":\"Signer\",\"KeepAlive\":3,\"path\":\"C:*certs*me.pfx\","
                + "\"path_servisignflag\":1,\"note\":\"a*b\",\"note_servisignflag\":0,\"count\":7,\"detached\":true,"
                + "\"pin\":\"1*2\",\"newpin\":\"3*4\",\"newpin_servisignflag\":1");
        String expected = "Sign Signer at https://localhost/sign "
                + "(String C:/certs/me.pfx, String a*b, Integer 7, Boolean true, String 1*2, String 3/4) keepAlive=3 call ";
        JsonObject answer = handle(call);
        assertEquals(sessionId, decoded(answer, "SessionID"));
        // The same session reuses the same adapter instance, so its count goes 1 then 2.
        assertEquals(expected + 1, decoded(answer, "result"));
        assertEquals(expected + 2, decoded(handle(call), "result"));

        // An unseen session id still gets one adapter that is kept across calls, with an empty
        // class name, no arguments and keepAlive 0.
        String unknown = request("Sign", "web/unknown-" + System.nanoTime(), "");
        assertEquals("Sign  at https://localhost/sign () keepAlive=0 call 1", decoded(handle(unknown), "result"));
        assertEquals("Sign  at https://localhost/sign () keepAlive=0 call 2", decoded(handle(unknown), "result"));
    }

    @Test
    public void closeReleasesTheSession() {
        String sessionId = newSession();
        String call = request("Sign", sessionId, "");
        handle(call);
        // After the release the next call gets a new adapter, so its count is back at 1.
        assertEquals("sessionId " + sessionId + " released", decoded(handle(request("ServiSignClose", sessionId, "")), "result"));
        assertTrue(decoded(handle(call), "result").endsWith("call 1"));
    }

    @Test
    public void refusesForeignCallersAndMissingParts() throws Exception {
        String echo = form(request("Echo", "", ""));
        // A loopback X-Forwarded-For passes; a missing Origin, a non-loopback forwarder or an
        // empty body does not.
        assertEquals(200, post("http://localhost:8080", "127.0.0.1", echo).statusCode());
        assertNotEquals(200, post(null, null, echo).statusCode());
        assertNotEquals(200, post("http://localhost:8080", "10.1.2.3", echo).statusCode());
        assertNotEquals(200, post("http://localhost:8080", null, "").statusCode());
        // When the adapter class cannot be found, handleRequest returns null instead of an answer.
        assertNull(ServiSign.handleRequest(encoded(request("Echo", "", "").replace("StubAdapter", "NoSuchAdapter"))));
    }

    @Test
    public void deleteTempDirectoryRemovesAdapterCopies() {
        // Echo copies the adapter jar into the temp folder as sessionId-StubAdapter.jar.
        File copy = new File(TMP_DIR, newSession() + "-StubAdapter.jar");
        assertTrue(copy.isFile());
        assertTrue(ServiSign.deleteTempDirectory());
        assertFalse(copy.exists());
    }
}
