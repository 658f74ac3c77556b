package com.lanmenex.servisign;

import com.lanmenex.util.server.web.SecureCheck;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.apache.log4j.Logger;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * This is the key store of ServiSign Server.
 */
public class ServiSignKeyStore {

    private static final Logger logger = Logger.getLogger(ServiSignKeyStore.class);

    private ServiSignKeyStore() {}

    private static KeyStore keyStore;   // 密钥库

    private static String keyStorePassword = "changeit";    // 密钥库的密码

    // the bundled key store bytes, read from servisign.p12 on the class path
    private static byte[] keyStoreBytes;

    // 加载密钥库
    static {
        try {
            // 获得密钥库
            keyStoreBytes = ServiSignKeyStore.class.getResourceAsStream("/servisign.p12").readAllBytes();
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(keyStoreBytes);
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // 加载密钥库
            keyStore.load(byteArrayInputStream, new SecureCheck().getString(new String(new char[]{'c', 'h', 'a', 'n', 'g', 'e', 'i', 't'})).toCharArray());
        } catch (NoSuchAlgorithmException e) {
            logger.error(new SecureCheck().getString("Load key store error: " + e));
        } catch (CertificateException e) {
            logger.error(new SecureCheck().getString("Load key store error: " + e));
        } catch (IOException e) {
            logger.error(new SecureCheck().getString("Load key store error: " + e));
        } catch (KeyStoreException e) {
            logger.error(new SecureCheck().getString("Load key store error: " + e));
        }
    }

    /**
     * This method returns the password of the key store.
     *
     * @return The password of the key store.
     */
    public static String getKeyStorePass() {
        return keyStorePassword;
    }

    /**
     * This method returns the key store.
     *
     * @return The key store.
     */
    public static KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * This method returns the SslContextFactory object.
     *
     * @return The SslContextFactory object.
     */
    public static SslContextFactory getSslContextFactory() {
        SslContextFactory sslContextFactory = new SslContextFactory();

        sslContextFactory.setKeyStore(keyStore);
        sslContextFactory.setKeyStorePassword(keyStorePassword);
        sslContextFactory.setKeyManagerPassword(keyStorePassword);
        return sslContextFactory;
    }
}
