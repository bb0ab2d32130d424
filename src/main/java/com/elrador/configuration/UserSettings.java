/*
 * Keeps user account values in the prefs store inherited from Settings, building most keys as
 * user.<domain>.<field> from the current domain in AppSettings, while the token calls take the
 * domain explicitly. clearAuthSettings stashes the email under user.lastEmail, blanks the email
 * and token, saves, then resets Authentication; sameUserAsLast later compares against that stash.
 */
package com.elrador.configuration;

import com.elrador.remote.Authentication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class UserSettings extends Settings {
    protected static I18n i18n = I18nFactory.getI18n(UserSettings.class,
                                        "com.elrador.i18n.Messages");

    public static void clearAuthSettings() {
        // Skipping a blank email keeps a repeat call, made after the email was already cleared,
        // from overwriting the remembered address with an empty one.
        if (getEmail() != null && getEmail().length() > 0) {
            prefs.put("user.lastEmail", getEmail());
        }
        setEmail("");
        // Only the current domain's token is blanked; tokens stored under other domain keys stay
        // as they are.
        setAuthToken(AppSettings.getCurrentDomain(), "");
        save();
        
        Authentication.getInstance().resetAuthentication();
    }

    public static boolean sameUserAsLast() {
        // Compares the current domain's email with the stashed one; an absent stash reads as
        // empty, so a blank email matches it.
        return getEmail().equals(prefs.get("user.lastEmail", ""));
    }

    public static String getEmail() {
        // look for a domain specific email key first, falling back to the old (domainless) key
        String key = "user." + AppSettings.getCurrentDomain() + ".email";
        // With neither key present the result is an empty string, so callers get "" rather than
        // null for an unset email.
        return prefs.get(key, prefs.get("email", ""));
    }

    public static void setEmail(String email) {
        String key = "user." + AppSettings.getCurrentDomain() + ".email";
        prefs.put(key, email);
    }

    public static String getUsername() {
        String key = "user.name";
        // Unlike the other getters here, this returns null when no name has been stored.
        String username = prefs.get(key, null);
        return username;
    }

    public static void setUsername(String displayName) {
        String key = "user.name";
        prefs.put(key, displayName);
    }

    public static String getAuthToken(String domain) {
        String key = "user." + domain + ".token";
        return prefs.get(key, "");
    }

    public static void setAuthToken(String domain, String token) {
        String key = "user." + domain + ".token";
        prefs.put(key, token);
    }

    public static boolean isVerified() {
        String key = "user." + AppSettings.getCurrentDomain() + ".verified";
        return prefs.getBoolean(key, false);
    }

    public static void setVerified(boolean verified) {
        String key = "user." + AppSettings.getCurrentDomain() + ".verified";
        prefs.putBoolean(key, verified);
    }

    public static void writeUserFile() {
        File f = new File(AppSettings.getConfigDirectory(), "user");
        try {
            FileWriter fw = new FileWriter(f, false);
            fw.write(getEmail());
            fw.close();
        } catch (IOException e) {

        }
    }

    public static boolean needsToSubscribe() {
        // True whenever a subscribe entry exists for the current domain; setNeedsToSubscribe(null)
        // removes that entry, turning this false.
        return subscribeToken() != null;
    }

    public static String subscribeToken() {
        return prefs.get("user." + AppSettings.getCurrentDomain() + ".needsToSubscribe", null);
    }

    public static void setNeedsToSubscribe(String email) {
        String key = "user." + AppSettings.getCurrentDomain() + ".needsToSubscribe";
        if (email != null)
            prefs.put(key, email);
        else
            prefs.remove(key);
    }
}
