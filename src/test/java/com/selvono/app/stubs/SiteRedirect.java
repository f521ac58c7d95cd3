package com.selvono.app.stubs;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

/**
 * Test setting: sends https://app.example/... to the stand-in server at the address in the
 * system property lcn.site; any other https address is refused, so no test reaches the network.
 */
public class SiteRedirect extends URLStreamHandlerProvider {
    @Override public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"https".equals(protocol)) return null;
        return new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                if (!"app.example".equals(u.getHost())) throw new IOException("no network in tests: " + u);
                return new URL("http://" + System.getProperty("lcn.site") + u.getFile()).openConnection();
            }
        };
    }
}
