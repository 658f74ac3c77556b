package com.lanmenex.servisign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the service as ServiSign.main starts it, over HTTPS on localhost.
 */
public class ServiSignTest {

    private static final File TMP_DIR = new File(System.getProperty("java.io.tmpdir"), "ServiSign");
    private static final File STALE = new File(TMP_DIR, "stale-Old.jar");
    private static HttpClient client;

    @BeforeClass
    public static void startService() throws Exception {
        TMP_DIR.mkdirs();
        STALE.createNewFile();
        ServiSign.main(new String[0]);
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
        assertNotEquals(204, preflight(56354, false).statusCode());
    }

    @Test
    public void secondStartFallsBackTo56364() throws Exception {
        ServiSign.main(new String[0]);
        assertEquals(204, preflight(56364, true).statusCode());
    }

    @Test
    public void keyStoreFactoryLoadsBundledKey() throws Exception {
        SslContextFactory factory = ServiSignKeyStore.getsslContextFactory();
        factory.start();
        assertTrue(factory.getSslContext() != null);
        factory.stop();
    }
}
