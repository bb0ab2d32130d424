package com.elrador.configuration;

import com.elrador.remote.ServerAPI;
import com.elrador.util.Base64;

import java.io.IOException;

/**
 * Proxy related network settings.
 */
public class NetworkSettings extends Settings {
	private static String strProxySetting = "network.proxySetting";
	private static String strProxyUsername = "network.username";
	private static String strProxyPass = "network.password";
	private static String strProxyHost = "network.proxyHost";
	private static String strProxyPort = "network.proxyPort";
	
	/**
	 * Stored by ordinal, so the constant order must not change: NoProxy is 0, Automatic is 1,
	 * Manual is 2.
	 */
	public enum ProxySetting {
		NoProxy, Automatic, Manual;

		public static ProxySetting getProxySetting(int proxyIndex) {
			// The index maps straight into values(). A stored index outside 0..2 throws
			// ArrayIndexOutOfBoundsException.
			return values()[proxyIndex];
		}
	}
	
	/**
	 * @return The proxy setting in use, default is NoProxy.
	 */
	public static ProxySetting getProxySetting() {
		return ProxySetting.getProxySetting(prefs.getInt(strProxySetting, 0));
	}

	/**
	 * Sets the proxy setting to use.
	 * 
	 * @param setting
	 */
	public static void setProxySetting(ProxySetting setting) {
		prefs.putInt(strProxySetting, setting.ordinal());
		// ServerAPI is reset only after the new ordinal is stored, so anything it rebuilds reads
		// the new setting.
		ServerAPI.reset();
	}

	/**
	 * Proxy username, if proxy required.
	 * 
	 * @return The proxy username, default is "".
	 */
	public static String getUsername() {
		return prefs.get(strProxyUsername, "");
	}

	/**
	 * Set the username for proxying
	 * 
	 * @param uname
	 */
	public static void setUsername(String uname) {
		prefs.put(strProxyUsername, uname);
	}

	/**
	 * Proxy password, if proxy required.
	 * 
	 * @return The proxy password, default is "".
	 */
	public static String getPassword() {
		String encodedPassword = prefs.get(strProxyPass, "");
		// An empty stored value skips decoding and is returned as "". If decoding fails, the
		// stored Base64 text is returned unchanged.
		if (!encodedPassword.equals("")) {
			try {
				encodedPassword = new String(Base64.decode(encodedPassword));
			} catch (IOException e) {
			}
		}
		return encodedPassword;
	}

	/**
	 * Set the password for proxying. The passwords are encoded using Base64
	 * encoding.
	 * 
	 * @param pass
	 */
	public static void setPassword(String pass) {
		// Both getBytes here and new String in getPassword use the platform default charset.
		prefs.put(strProxyPass, Base64.encodeBytes(pass.getBytes()));
	}

	/**
	 * Proxy host to use, if proxy required.
	 * 
	 * @return The proxy host name, default is ""
	 */
	public static String getProxyHost() {
		return prefs.get(strProxyHost, "");
	}

	/**
	 * Set the proxy host, if proxying required.
	 * 
	 * @param host
	 */
	public static void setProxyHost(String host) {
		prefs.put(strProxyHost, host);
	}

	/**
	 * Proxy port to use, if proxy required.
	 * 
	 * @return The proxy port, default is 0.
	 */
	public static int getProxyPort() {
		return prefs.getInt(strProxyPort, 0);
	}

	/**
	 * Set the proxy port, if proxy required.
	 * 
	 * @param port
	 */
	public static void setProxyPort(int port) {
		prefs.putInt(strProxyPort, port);
	}
}
