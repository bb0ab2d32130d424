/*
 * Returns the relative path of the image for the no-connection setup page.
 */
package com.elrador.configuration.whitelabel;

public class SetupNoConnectionConfig {

    public static String getDescriptionImage() {
        return "wizard/temp-image.png";
    }
}
