/*
 * Stand-in for JDIC's embedded WebBrowser (not served by Maven Central; it embeds a native browser). It is a plain
 * AWT component that keeps the address it was given and renders nothing.
 */
package org.jdesktop.jdic.browser;

import java.awt.Canvas;
import java.net.URL;

public class WebBrowser extends Canvas {
    private static final long serialVersionUID = 1L;

    private final URL url;

    public WebBrowser(URL url, boolean autoDispose) {
        this.url = url;
    }

    public URL getURL() {
        return url;
    }
}
