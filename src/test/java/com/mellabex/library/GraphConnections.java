package com.mellabex.library;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

/**
 * The host's part for the Facebook SDK's Graph connections. The SDK sets a chunked streaming mode on every
 * Graph request; Android's HttpURLConnection sends no body for a GET then, while the JDK's insists on writing one
 * and fails ("cannot write to a URLConnection if doOutput=false"). Connections to graph.facebook.com therefore
 * apply that mode only once output is asked for, as Android does; every other connection is the JDK's own.
 */
final class GraphConnections extends URLStreamHandler {

    private static boolean installed;
    private final URL jdk;

    private GraphConnections(URL jdk) {
        this.jdk = jdk;
    }

    static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        try {
            URL jdk = new URL("https://localhost/"); // keeps the JDK's own https handler
            URL.setURLStreamHandlerFactory(p -> p.equals("https") ? new GraphConnections(jdk) : null);
        } catch (Error | IOException e) {
            // a factory is already set in this JVM
        }
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) new URL(jdk, u.toExternalForm()).openConnection();
        return u.getHost().equals("graph.facebook.com") ? new Graph(u, c) : c;
    }

    /** The JDK's connection, with the chunked mode held back until there is a body. */
    private static final class Graph extends HttpsURLConnection {
        private final HttpsURLConnection c;
        private int chunk = -1;

        Graph(URL u, HttpsURLConnection c) {
            super(u);
            this.c = c;
        }

        @Override
        public void setChunkedStreamingMode(int n) {
            chunk = n;
        }

        @Override
        public void setDoOutput(boolean out) {
            if (out && chunk >= 0) {
                c.setChunkedStreamingMode(chunk);
            }
            c.setDoOutput(out);
        }

        @Override public void setRequestProperty(String k, String v) { c.setRequestProperty(k, v); }
        @Override public String getRequestProperty(String k) { return c.getRequestProperty(k); }
        @Override public void setRequestMethod(String m) throws java.net.ProtocolException { c.setRequestMethod(m); }
        @Override public String getRequestMethod() { return c.getRequestMethod(); }
        @Override public void setConnectTimeout(int t) { c.setConnectTimeout(t); }
        @Override public void setReadTimeout(int t) { c.setReadTimeout(t); }
        @Override public OutputStream getOutputStream() throws IOException { return c.getOutputStream(); }
        @Override public InputStream getInputStream() throws IOException { return c.getInputStream(); }
        @Override public InputStream getErrorStream() { return c.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return c.getResponseCode(); }
        @Override public String getHeaderField(String k) { return c.getHeaderField(k); }
        @Override public void connect() throws IOException { c.connect(); }
        @Override public void disconnect() { c.disconnect(); }
        @Override public boolean usingProxy() { return c.usingProxy(); }
        @Override public String getCipherSuite() { return c.getCipherSuite(); }
        @Override public Certificate[] getLocalCertificates() { return c.getLocalCertificates(); }
        @Override public Certificate[] getServerCertificates() throws javax.net.ssl.SSLPeerUnverifiedException {
            return c.getServerCertificates();
        }
    }
}
