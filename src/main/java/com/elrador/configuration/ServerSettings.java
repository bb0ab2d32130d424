package com.elrador.configuration;

import com.elrador.exceptions.RemoteServerException;
import com.elrador.remote.Authentication;
import com.elrador.remote.ServerAPI;
import com.elrador.util.APIHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings received from the server.
 * 
 */
public class ServerSettings {
	/**
	 * 300 minutes (5 hours) for the farm list. CACHE_TIME below is 120 minutes (2 hours) for
	 * per-farm info.
	 */
	private static final long FARM_LIST_CACHE_TIME = 300 * 60 * 1000L; 
	private static final long CACHE_TIME = 120 * 60 * 1000L; 
	private static final Object SYNC_LOCK = new Object();
	/**
	 * -1 means never synced, which forces a sync on the first periodic call.
	 */
	private static long lastFarmListSyncTime = -1;
	private static long lastSyncTime = -1;
	private static String[] farms = null;
	/**
	 * Held in memory only and never written to preferences. It stays empty until syncFromServer
	 * gets a response.
	 */
	private static Map<String, Object> settings = new HashMap<String, Object>();

	/**
	 * Get the value of the server setting with the given key if it exists,
	 * otherwise return the given default value.
	 * 
	 * @param key
	 * @param defaultValue
	 */
	private static Object getWithDefault(String key, Object defaultValue) {
		Object value = settings.get(key);
		if (value != null) {
			return value;
		}
		return defaultValue;
	}

	/**
	 * Get the api host for the specific action. If no host is associated by
	 * that name, the user's domain is returned.
	 * 
	 * @param action
	 */
	public synchronized static String getHost(String action) {
		// Key is "api.<action>.host". Falls back to the authenticated domain when no host is
		// stored for the action.
		return (String) getWithDefault("api." + action + ".host", Authentication.getInstance().domain);
	}

	/**
	 * Add the host for the given action.
	 * 
	 * @param action
	 * @param host
	 */
	private static void setHost(String action, String host) {
		if (action != null) {
			if (host != null) {
				settings.put("api." + action + ".host", host);
			} else {
				// A null host removes the entry, so getHost falls back to the domain. This is how
				// a failed api host is dropped.
				settings.remove("api." + action + ".host");
			}
		}
	}

	public synchronized static String getPushServerHost() {
		return (String) getWithDefault("push_server.host", null);
	}

	private static void setPushServerHost(String host) {
		if (host != null) {
			settings.put("push_server.host", host);
		}
	}

	public synchronized static int getPushServerPort() {
		// The stored Integer is unboxed. Returns -1 when no port has been received.
		return (Integer) getWithDefault("push_server.port", -1);
	}

	private static void setPushServerPort(int port) {
		settings.put("push_server.port", port);
	}

	public synchronized static String getPushServerSecretKey() {
		return (String) getWithDefault("push_server.secret_key", null);
	}

	private static void setPushServerSecretKey(String secretKey) {
		if (secretKey != null) {
			settings.put("push_server.secret_key", secretKey);
		}
	}

	/**
	 * Query the server for a list of all the farms. If the farms couldn't be
	 * listed, the previous list is kept.
	 */
	private static void syncFarmList() {
		Map<String, Object> response = null;
		try {
			// On IOException the response is null, so the previous farm list and sync time are
			// kept.
			response = ServerAPI.getInstance().getServerFarms();
		} catch (IOException e) {
			response = null;
		}
		if (response != null) {
			List<String> fs = APIHelper.getList(response, "farms", null);
			if (fs != null) {
				// Farms are replaced only when the response has a "farms" list. An empty list
				// gives an empty array.
				farms = new String[fs.size()];
				for (int i = 0; i < farms.length; i++) {
					farms[i] = fs.get(i);
				}
				synchronized (SYNC_LOCK) {
					lastFarmListSyncTime = System.currentTimeMillis();
				}
			}
		}
	}

	public static void syncFromServer() {
		// used to make sure that we only reset the last sync time if something
		// actually happened
		boolean synced = false;
		// With no farm list nothing is queried and lastSyncTime stays unchanged, so the next
		// periodic call tries again.
		if (farms != null) {
			Map<String, Object> response = null;
			// for each farm, query the farm for a list of the actions that it
			// has the api host
			for (String farm : farms) {
				response = null;
				try {
					response = ServerAPI.getInstance().getServerInfo(farm);
				} catch (IOException e) {
					response = null;
				}
				if (response != null) {
					String apiHost = APIHelper.getValue(response, "api_host", null);
					List<String> actions = APIHelper.getList(response, "actions", null);
					if ((actions != null) && !actions.isEmpty()) {
						// we found an api host set, ensure that the host is
						// valid before adding the api hosts to the list
						if ((apiHost != null) && !ServerAPI.getInstance().pingNoThrow(apiHost)) {
							apiHost = null;
						}
						synchronized (ServerSettings.class) {
							for (String action : actions) {
								setHost(action, apiHost);
							}
							// Only a farm that returned actions counts as synced. Push server
							// details alone do not update lastSyncTime.
							synced = true;
						}
					}
					// set the push server host
					synchronized (ServerSettings.class) {
						String pushHost = APIHelper.getValue(response, "host", null);
						// Each push value is overwritten only when present, so the last farm that
						// supplies it wins.
						if (pushHost != null) {
							setPushServerHost(pushHost);
						}
						int port = APIHelper.getIntValue(response, "port", -1);
						if (port != -1) {
							setPushServerPort(port);
						}
						String secretKey = APIHelper.getValue(response, "secret_key", null);
						if (secretKey != null) {
							setPushServerSecretKey(secretKey);
						}
					}
				}
			}
		}
		if (synced) {
			synchronized (SYNC_LOCK) {
				lastSyncTime = System.currentTimeMillis();
			}
		}
	}

	public static void syncFromServerPeriodic() throws RemoteServerException {
		synchronized (SYNC_LOCK) {
			// The farm list is refreshed before the farm info, so syncFromServer queries the
			// current list. The nested locking on SYNC_LOCK is reentrant.
			if ((lastFarmListSyncTime < 0) || ((System.currentTimeMillis() - lastFarmListSyncTime) > FARM_LIST_CACHE_TIME)) {
				syncFarmList();
			}
			if ((lastSyncTime < 0) || ((System.currentTimeMillis() - lastSyncTime) > CACHE_TIME)) {
				syncFromServer();
			}
		}
	}
}
