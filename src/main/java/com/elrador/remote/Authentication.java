/*
 * Keeps one instance per API domain, and getInstance picks the current domain from AppSettings.
 * The token is stored in UserSettings keyed by domain, and being signed in means that token is
 * non-empty. signin posts the e-mail and password to "login" and stores the returned token.
 * verifyAuthentication checks a stored token by fetching the server settings. addSignature signs
 * each request's parameters, and getAPIURL builds the call URL from the protocol and the routed
 * host.
 */
package com.elrador.remote;

import com.elrador.app.component.ComponentException;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.ServerSettings;
import com.elrador.configuration.Settings;
import com.elrador.configuration.UserSettings;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.util.APIHelper;
import com.elrador.util.Digest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

/**
 * The user's sign-in with the service on one domain: the token, how requests are signed, and where the API is.
 */
public class Authentication implements StartupComponent {
    protected static final String API_KEY = "zumodrive-desktop";
    protected static final String API_SECRET = "zumodrive-desktop-secret";

    private static Log log = LogFactory.getLog(Authentication.class);
    /**
     * Entries are never removed. Access goes through the synchronized getAuthentication.
     */
    private static Map<String, Authentication> instances = new HashMap<String, Authentication>();

    /** The API host, such as "localhost:3000". */
    public String domain;

    public static Authentication getInstance() {
        return getAuthentication(AppSettings.getCurrentDomain());
    }

    public static synchronized Authentication getAuthentication(String domain) {
        Authentication auth = instances.get(domain);
        if (auth == null) {
            auth = new Authentication(domain);
            instances.put(domain, auth);
        }
        return auth;
    }

    protected Authentication(String domain) {
        this.domain = domain;
    }

    public void startup() throws ComponentException {
        // The network check runs only when there is a token that is not yet marked verified.
        if (isAuthenticated() && !UserSettings.isVerified()) {
            verifyAuthentication();
        }
    }

    public boolean isAuthenticated() {
        String token = getAuthToken();
        // An empty token counts as signed out, just as null does.
        return token != null && token.length() > 0;
    }

    public String getSigninProtocol() {
        // Debug mode sends calls over plain http.
        return AppSettings.isDebugMode() ? "http" : "https";
    }

    public String getAuthToken() {
        return UserSettings.getAuthToken(domain);
    }

    public void setToken(String token) {
        UserSettings.setAuthToken(domain, token);
        // Saved at once, so the token survives a restart.
        Settings.save();
    }

    /**
     * Checks the stored token with the server, and keeps the account's e-mail.
     *
     * @return true if the server accepts the token
     */
    public boolean verifyAuthentication() {
        boolean verified = false;
        if (isAuthenticated()) {
            try {
                // Any successful settings call counts as verification. If the reply has no e-mail,
                // the stored one is kept.
                Map<String, Object> settings = ServerAPI.getInstance().getSettings();
                String email = APIHelper.getValue(settings, "email", null);
                if (email != null) {
                    UserSettings.setEmail(email);
                }
                verified = true;
            } catch (RemoteServerException e) {
                log.info("Could not verify the authentication token: " + e.getMessage());
            }
        }
        // Written in every case, so a failed check or a missing token clears the verified flag.
        UserSettings.setVerified(verified);
        Settings.save();
        return verified;
    }

    /**
     * Signs in with an e-mail and password, and keeps the token the server gives.
     *
     * @return true if the server accepted the credentials
     */
    public boolean signin(String email, String password) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("email", email);
        params.put("password", password);
        HttpResponse response = null;
        try {
            // Assigned to the outer variable so that the finally block can release it. If the call
            // throws first, finishResponse receives null.
            response = ServerAPI.getInstance().executeRequest(new HttpPost(), "login", params);
            if (response.getStatusLine().getStatusCode() != 200) {
                log.info("Sign-in refused for " + email + ": " + response.getStatusLine());
                return false;
            }
            Map<String, Object> result = APIHelper.getResponseMap(response.getEntity().getContent());
            String token = APIHelper.getValue(result, "token", "");
            // A 200 reply without a token counts as a failure and stores nothing.
            if (token.length() == 0) {
                return false;
            }
            UserSettings.setEmail(email);
            // The display name falls back to the e-mail when the reply has no name.
            UserSettings.setUsername(APIHelper.getValue(result, "name", email));
            UserSettings.setVerified(true);
            setToken(token);
            return true;
        } catch (IOException e) {
            log.error("Could not sign in", e);
            // An I/O failure marks the client offline, which starts the periodic ping in
            // ConnectionHandler.
            ConnectionHandler.setOffline(true);
            return false;
        } finally {
            ServerAPI.getInstance().finishResponse(response);
        }
    }

    /**
     * Clears only the verified flag. The token stays, so isAuthenticated remains true.
     */
    public void resetAuthentication() {
        UserSettings.setVerified(false);
        Settings.save();
    }

    public void addUUID(Map<String, Object> params) {
        params.put("uuid", MiscSettings.getMachineUUID());
    }

    /**
     * Adds the API key, the user's token and the signature over all the parameters.
     */
    public void addSignature(Map<String, Object> params) {
        // Removing any old signature first means it is never signed into the new one, and repeated
        // calls give the same result.
        params.remove("api_sig");
        params.put("api_key", API_KEY);
        params.put("token", getAuthToken());
        Digest digest = new Digest();
        // The TreeMap sorts by key, so the digest does not depend on HashMap order. For example,
        // {email=x, api_key=k, token=t} is digested as "api_key=k", "email=x", "token=t", then the
        // secret. A null value is digested as "null".
        for (Map.Entry<String, Object> param : new TreeMap<String, Object>(params).entrySet()) {
            digest.update(param.getKey() + "=" + param.getValue());
        }
        digest.update(API_SECRET);
        params.put("api_sig", digest.toHexString());
    }

    public URL getAPIURL(String method) {
        return getAPIURL(method, null);
    }

    /**
     * @param servername the host to send the call to, or null for the one the server settings route it to
     */
    public URL getAPIURL(String method, String servername) {
        // An explicit server name bypasses the routing in ServerSettings.
        String host = servername != null ? servername : ServerSettings.getHost(method);
        try {
            return new URL(getSigninProtocol() + "://" + host + "/api/" + method);
        } catch (MalformedURLException e) {
            // A malformed host becomes an unchecked exception.
            throw new IllegalArgumentException("Invalid API host: " + host, e);
        }
    }
}
