/*
 * Static helpers for the request and response side of a JSON HTTP API. They read a response stream
 * into text, parse it into a map with JSONReader, and build query strings, form entities and URIs
 * from parameter maps. Parsing a response also updates a shared clock offset from any
 * "server_time" field, and translateServerTime and translateLocalTime use that offset to convert
 * between server and local millisecond times. The typed getters read values out of parsed maps and
 * fall back to a caller-supplied default when the map or key is absent.
 */
package com.elrador.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class APIHelper {
    /**
     * Server clock minus local clock in milliseconds, shared by every caller; it starts at 0, so
     * both translate methods return their input unchanged until a response carrying server_time is
     * parsed.
     */
    protected static long timeDifference = 0;

    protected static Log log = LogFactory.getLog(APIHelper.class);

    /**
     * Reads the whole stream with the platform default charset and joins lines with "\n", dropping
     * the final terminator, so "a\r\nb\n" becomes "a\nb". An IOException is swallowed and the text
     * read up to that point is returned.
     */
    public static String getResponseText(InputStream resInputStream) {
        BufferedReader reader = null;
        StringBuffer buffer = new StringBuffer();
        try {
            reader = new BufferedReader(new InputStreamReader(resInputStream));
            String line = null;
            // The flag puts the separator before every line except the first, so the result has no
            // leading or trailing newline.
            boolean first = true;
            while ((line = reader.readLine()) != null) {
                if (first) {
                    first = false;
                } else {
                    buffer.append("\n");
                }
                buffer.append(line);
            }
            reader.close();
        } catch (IOException ioe) {
        }
        return buffer.toString();
    }

    @SuppressWarnings("unchecked")
    public static Map getResponseMap(String text) {
        JSONReader jsonReader = new JSONReader();
        Map responseMap = (Map) jsonReader.read(text);
        if (responseMap != null && responseMap.containsKey("server_time")) {
            // Must run before the removal below, because saveServerTime reads server_time from
            // this same map.
            saveServerTime(responseMap);
            responseMap.remove("server_time");
        }
        return responseMap;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getResponseMap(InputStream resInputStream) {
        // Reads the stream to text with getResponseText, then parses it with the String overload,
        // so the server_time handling applies here too.
        return getResponseMap(getResponseText(resInputStream));
    }

    @SuppressWarnings("unchecked")
    public static long getServerTime(Map metadata) {
        if (metadata.containsKey("server_time")) {
            return (Long) metadata.get("server_time") * 1000;
        }
        return System.currentTimeMillis();
    }

    public static void saveServerTime(Map metadata) {
        long serverTime = getServerTime(metadata);
        long localTime = System.currentTimeMillis();
        // Example: server 10,000,000 ms and local 9,997,000 ms give an offset of 3,000; with a
        // stored offset of 0 the gap of 3,000 exceeds 1,000, so it is stored. A later offset of
        // 3,400 differs by only 400 and is ignored.
        long offset = serverTime - localTime;
        // Only adjust time if local time offset is significantly different from
        // saved offset
        if (Math.abs(offset - timeDifference) > 1000) {
            timeDifference = offset;
        }
    }

    public static long translateServerTime(long serverTime) {
        // Converts a server timestamp in milliseconds to local time; with an offset of 3,000,
        // server time 10,000 becomes local 7,000. translateLocalTime is the inverse.
        return serverTime - timeDifference;
    }

    @SuppressWarnings("unchecked")
    public static String formatParams(Map<String, Object> params) {
        if (null == params) {
            return "";
        }
        String result = "";
        String prefix = "";
        Iterator kIter = params.keySet().iterator();
        while (kIter.hasNext()) {
            Object param = kIter.next();
            Object paramV = params.get(param);
            try {
                if (paramV instanceof List) {
                    String key = URLEncoder.encode(param + "[]", "UTF-8");
                    Iterator vIter = ((List) paramV).iterator();
                    while (vIter.hasNext()) {
                        Object value = vIter.next();
                        String encodedVal = URLEncoder.encode(value.toString(),
                                "UTF-8");
                        result += prefix + key + "=" + encodedVal;
                        prefix = "&";
                    }
                } else {
                    result += prefix
                            + URLEncoder.encode(param.toString(), "UTF-8")
                            + "=" + URLEncoder.encode(paramV.toString(), "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
            }
            // Set after every key, so each following pair is joined with "&".
            prefix = "&";
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static HttpEntity convertParamsToEntity(Map<String, Object> params) {
        if (null == params) {
            return null;
        }
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        Iterator kIter = params.keySet().iterator();
        while (kIter.hasNext()) {
            Object param = kIter.next();
            Object paramV = params.get(param);
            if (paramV instanceof List) {
                String key = param + "[]";
                Iterator vIter = ((List) paramV).iterator();
                while (vIter.hasNext()) {
                    Object value = vIter.next();
                    NameValuePair nvp = new BasicNameValuePair(key, value.toString());
                    nvps.add(nvp);
                }
            } else {
                NameValuePair nvp = new BasicNameValuePair(param.toString(), paramV.toString());
                nvps.add(nvp);
            }
        }
        UrlEncodedFormEntity entity = null;
        try {
            entity = new UrlEncodedFormEntity(nvps, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.error("Could not encode entity", e);
        }
        return entity;
    }

    @SuppressWarnings("unchecked")
    public static URI createURI(URL url, Map<String, Object> params) {
        try {
            String uriS = url.toString();
            if (params != null && !params.isEmpty()) {
                uriS += "?" + formatParams(params);
            }
            return new URI(uriS);
        } catch (URISyntaxException e) {
            log.error("Cannot create URI", e);
            return null;
        }
    }

    /**
     * Returns the nested map stored under key. The test is containsKey, so a key present with a
     * null value returns null rather than defaultVal, and a value that is not a Map throws
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map<String, Object> metadata,
            String key, Map<String, Object> defaultVal) {
        if (metadata != null && metadata.containsKey(key)) {
            metadata = (Map<String, Object>) metadata.get(key);
        } else {
            return defaultVal;
        }
        return metadata;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> getList(Map<String, Object> metadata,
            String key, List<T> defaultVal) {
        if (metadata != null && metadata.containsKey(key)) {
            return (List<T>) metadata.get(key);
        }
        return defaultVal;
    }

    @SuppressWarnings("unchecked")
    public static String getValue(Map map, String key, String defaultVal) {
        if (map != null && map.containsKey(key)) {
            return (String) map.get(key);
        }
        return defaultVal;
    }

    @SuppressWarnings("unchecked")
    public static long getLongValue(Map map, String key, long defaultVal) {
        if (null == map) {
            return defaultVal;
        }
        return getLongValueOf(map.get(key), defaultVal);
    }

    /**
     * Accepts Integer, Long or a decimal String ("42" gives 42). A non-numeric string throws
     * NumberFormatException, and any other type, such as Double, returns defaultVal.
     */
    public static long getLongValueOf(Object val, long defaultVal) {
        if (null == val) {
            return defaultVal;
        }
        if (val instanceof Integer) {
            return ((Integer) val).longValue();
        }
        if (val instanceof Long) {
            return (Long) val;
        }
        if (val instanceof String) {
            return Long.valueOf((String)val);
        }
        return defaultVal;
    }

    @SuppressWarnings("unchecked")
    public static int getIntValue(Map map, String key, int defaultVal) {
        if (map == null || map.get(key) == null) {
            return defaultVal;
        }
        Object val = map.get(key);
        if (null == val) {
            return defaultVal;
        }
        if (val instanceof Integer) {
            return (Integer) val;
        }
        if (val instanceof Long) {
            return ((Long) val).intValue();
        }
        if (val instanceof String) {
            return Integer.valueOf((String)val);
        }
        return defaultVal;
    }

    @SuppressWarnings("unchecked")
    public static boolean getBooleanValue(Map map, String key,
            boolean defaultVal) {
        if (map == null || map.get(key) == null) {
            return defaultVal;
        }
        return (Boolean) map.get(key);
    }

    /**
     * Inverse of translateServerTime: local 7,000 with an offset of 3,000 becomes server time
     * 10,000.
     */
    public static long translateLocalTime(long time) {
        return time + timeDifference;
    }

    @SuppressWarnings("unchecked")
    public static void copySignature(Map<String, Object> from,
            Map<String, Object> to) {
        if (from.containsKey("api_key")) {
            to.put("api_key", from.get("api_key"));
        }
        if (from.containsKey("token")) {
            to.put("token", from.get("token"));
        }
        if (from.containsKey("api_sig")) {
            to.put("api_sig", from.get("api_sig"));
        }
    }
}
