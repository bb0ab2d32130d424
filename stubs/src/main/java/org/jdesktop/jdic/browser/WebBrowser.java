/*
 * Stand-in for JDIC's embedded WebBrowser (not served by Maven Central; it embeds a native browser). It is a plain,
 * empty AWT component: nothing here can render the page at the address it is given.
 */
package org.jdesktop.jdic.browser;

import java.awt.Canvas;
import java.net.URL;

public class WebBrowser extends Canvas {
    private static final long serialVersionUID = 1L;

    /**
     * Both arguments are ignored here, unlike JDIC, which loads url.
     */
    public WebBrowser(URL url, boolean autoDispose) {
    }
}
