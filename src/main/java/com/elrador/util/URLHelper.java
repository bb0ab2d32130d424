package com.elrador.util;

import com.elrador.file.RemoteFile;
import com.elrador.remote.Authentication;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.program.Program;

/**
 * The service's web pages on the signed-in domain, and opening them in the system browser.
 */
public class URLHelper {

    /**
     * @param path the page's path on the site, such as "/files"
     * @param withLogin whether the page should sign the user in with the stored token
     */
    public static String constructURL(String path, boolean withLogin) {
        Authentication auth = Authentication.getInstance();
        // The path is appended as it stands, so it must start with "/".
        String url = auth.getSigninProtocol() + "://" + auth.domain + path;
        // The token is added only when signed in; otherwise the plain address is returned.
        if (withLogin && auth.isAuthenticated()) {
            Map<String, Object> token = new HashMap<String, Object>();
            token.put("token", auth.getAuthToken());
            // "&" when the path already has a query: "/files/view?path=x" gets "&token=…".
            url += (path.indexOf('?') >= 0 ? "&" : "?") + APIHelper.formatParams(token);
        }
        return url;
    }

    /**
     * @return the page's address, signing the user in
     */
    public static String getPageWithLogin(String path) {
        return constructURL(path, true);
    }

    public static void launchPageWithLogin(String path) {
        Program.launch(getPageWithLogin(path));
    }

    public static void viewFile(RemoteFile file) {
        viewFile(file, new HashMap<String, Object>());
    }

    /**
     * Opens the file's page on the site, with extra parameters such as history=true.
     */
    public static void viewFile(RemoteFile file, Map<String, Object> params) {
        // Copied so the caller's map is left unchanged. A "path" entry in params is replaced by
        // the file's path.
        Map<String, Object> query = new HashMap<String, Object>(params);
        query.put("path", file.getRemotePath());
        launchPageWithLogin("/files/view?" + APIHelper.formatParams(query));
    }
}
