/*
 * Static helpers for wiping local program state, and for Java serialization of objects to and from
 * byte arrays; failures are logged and reported through null or default return values instead of
 * exceptions.
 */
package com.elrador.util;

import com.elrador.configuration.AppSettings;
import com.elrador.configuration.CacheSettings;
import com.elrador.configuration.Settings;
import com.elrador.db.DBServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Useful functions for resetting the program state
 */
public class AppUtil {
  
  protected static Log log = LogFactory.getLog(AppUtil.class);
  
  /**
   * Clears the cache and the database first, then deletes both configuration directories, then
   * clears stored preferences.
   */
  public static void resetState() {
    CacheSettings.clearCache();
    DBServer.getInstance().clearDB();

    FileUtility.delete(AppSettings.getConfigDirectory());
    FileUtility.delete(AppSettings.getLocalConfigDirectory());
    Settings.clearPrefs();
  }

  /**
   * Deserialize an Object
   * @return deserialized object on success. null on error.
   */
  public static Object deserialize(byte[] data) {
    return deserialize(data, null);
  }

  /**
   * Deserialize an Object
   * @return deserialized object on success. default value on error.
   */
  public static <T> T deserialize(byte[] data, T def) {
    if (data == null) {
      return def;
    }
    ObjectInputStream inStream = null;
    try {
      inStream = new ObjectInputStream(new ByteArrayInputStream(data));
      return (T) inStream.readObject();
    } catch (IOException e) {
      log.error("Error while deserializing data", e);
    } catch (ClassNotFoundException e) {
      log.error("Error while deserializing data.", e);
    } finally {
      if (inStream != null) {
        try {
          inStream.close();
        } catch (IOException e) {
          log.error("Error closing object while deserializing.", e);
        }
      }
    }
    return def;
  }

  /**
   * Serialize an object into a byte array.
   * @return serialized data as byte[] on success. null on error.
   */
  public static byte[] serialize(Object object) {
    if (object == null) {
      return null;
    }
    ObjectOutputStream oos = null;
    try {
      ByteArrayOutputStream serialNumBytes = new ByteArrayOutputStream();
      oos = new ObjectOutputStream(serialNumBytes);
      oos.writeObject(object);
      return serialNumBytes.toByteArray();
    } catch (IOException e) {
      log.error("Error while getting serializing data.", e);
    } finally {
      if (oos != null) {
        try {
          oos.close();
        } catch (IOException e) {
          log.error("Error serializing data", e);
        }
      }
    }
    return null;
  }
}
