/*
 * Builds one TLS client context in the constructor, then answers every socket and cipher-suite
 * call from that context's factory. The constructor puts the CA certificate from SslConfig into an
 * empty in-memory trust store. It copies the private key and certificate under keyAlias out of the
 * PKCS#12 stream into a second empty store, and hands both stores to the context through the
 * default trust and key manager factories. SslConfig must be filled before construction, since its
 * streams and alias are read only there. Any parse, key store or context failure propagates as a
 * checked exception, and no factory is made.
 */
package com.syvoria.unica;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS sockets that trust only the given CA certificate and present the client certificate stored
 * under the key alias in a PKCS#12 key store without a password.
 */
public class SslSocketFactory extends SSLSocketFactory {
    /**
     * The socket factory of the context built in the constructor; every override below passes its
     * call to it unchanged.
     */
    private final SSLSocketFactory factory;

    /**
     * Plain holder read once by the constructor; set all three fields first, because any field
     * left unset stays null and is passed on as it is.
     */
    public static class SslConfig {
        private InputStream caCertificate;
        private InputStream clientCertificate;
        private String keyAlias;

        public void setCaCertificate(InputStream caCertificate) { this.caCertificate = caCertificate; }

        public void setClientCertificate(InputStream clientCertificate) { this.clientCertificate = clientCertificate; }

        public void setKeyAlias(String keyAlias) { this.keyAlias = keyAlias; }
    }

    public SslSocketFactory(SslConfig config) throws IOException, NoSuchAlgorithmException, KeyStoreException,
            CertificateException, KeyManagementException, UnrecoverableKeyException {
        // One empty password serves to open the PKCS#12 store, read its key, store the copied
        // entry and initialise the key manager, so all four uses must agree on it.
        char[] noPassword = new char[0];
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty store; a KeyStore must be loaded before
        // entries can be set.
        trusted.load(null, null);
        // The only trust anchor: only this store reaches the trust managers, so a server chain
        // that does not lead to this certificate fails the handshake.
        trusted.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(config.caCertificate));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);

        KeyStore store = KeyStore.getInstance("PKCS12");
        // Reads the client's PKCS#12 data from the stream; the store is used only as a source for
        // the copy below.
        store.load(config.clientCertificate, noPassword);
        KeyStore client = KeyStore.getInstance(KeyStore.getDefaultType());
        client.load(null, null);
        // Copies only the entry under keyAlias into a fresh store. The chain given is the single
        // certificate returned by getCertificate, so any further certificates in the PKCS#12 chain
        // are not part of what the key manager presents.
        client.setKeyEntry(config.keyAlias, (PrivateKey) store.getKey(config.keyAlias, noPassword), noPassword,
                new Certificate[] {store.getCertificate(config.keyAlias)});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key manager needs the password its key entries were stored with, which is the same
        // empty one.
        keyManagers.init(client, noPassword);

        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use its default source of randomness.
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        factory = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() { return factory.getDefaultCipherSuites(); }

    @Override
    public String[] getSupportedCipherSuites() { return factory.getSupportedCipherSuites(); }

    // paho makes an unconnected socket and connects it itself
    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    /**
     * Layers TLS over an already connected socket; with autoClose true, closing the TLS socket
     * also closes the one under it.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return factory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
