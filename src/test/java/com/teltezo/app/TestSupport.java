package com.teltezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.Map;

/** Shared test plumbing: the network state, and the remote hosts stood in for by local servers. */
final class TestSupport {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Online: the active network has INTERNET and VALIDATED. Offline: there is no active network. */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            shadowOf(cm).setActiveNetworkInfo(null);
            return;
        }
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * Serves every https request for host from a local http server running handler. The routes
     * live in system properties, as the URL handler factory can be set once per JVM only; a host
     * with no route is unreachable, as every remote host is here.
     */
    static HttpServer serve(String host, HttpHandler handler) throws IOException {
        synchronized (System.class) {
            if (System.getProperty("teltezo.routes") == null) {
                URL.setURLStreamHandlerFactory(protocol ->
                        "https".equals(protocol) ? new RoutingHandler() : null);
                System.setProperty("teltezo.routes", "on");
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        System.setProperty("teltezo.route." + host, String.valueOf(server.getAddress().getPort()));
        return server;
    }

    static void stop(HttpServer server, String host) {
        System.clearProperty("teltezo.route." + host);
        server.stop(0);
    }

    /** Answers every request with status and body. */
    static HttpHandler body(int status, String contentType, byte[] body) {
        return exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        };
    }

    static final class RoutingHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return openConnection(url, null);
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            String port = System.getProperty("teltezo.route." + url.getHost());
            if (port == null) throw new IOException("no route to " + url.getHost());
            return new URL("http://127.0.0.1:" + port + url.getFile()).openConnection();
        }
    }

    /** A WebView request for url as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
