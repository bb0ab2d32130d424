/*
 * Defines the common description of a media source: install check, root, scan roots, exclusions,
 * blacklist, icons and media type. It also keeps a registry that hands out one shared instance per
 * program kind. Each Type constant builds its own program object, and getInstance creates it on
 * first request and stores it in a map. The static helpers walk every Type in declaration order,
 * creating instances as they go.
 */
package com.elrador.programs;

import com.elrador.media.MediaType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public abstract class MediaProgram {
  /**
   * Each constant overrides getInstance to construct its subclass. Calling it directly yields a
   * fresh object outside the shared map.
   */
  public enum Type {
    iTunes {
      MediaProgram getInstance() {
        return new ITunes();
      }
    },
    iPhoto {
      MediaProgram getInstance() {
        return new IPhoto();
      }
    },
    Picasa {
      MediaProgram getInstance() {
        return new Picasa();
      }
    },
    WindowsPhotoGallery {
      MediaProgram getInstance() {
        return new WindowsPhotoGallery();
      }
    },
    Documents {
      MediaProgram getInstance() {
        return new Documents();
      }
    },
    Desktop {
      MediaProgram getInstance() {
        return new Desktop();
      }
    };

    abstract MediaProgram getInstance();
  }

  protected static HashMap<Type, MediaProgram> _instances = new HashMap<Type, MediaProgram>();

  /**
   * Synchronized so two threads can't both create an instance for one type. The first call stores
   * the object, and every later call returns that same one.
   */
  public static synchronized MediaProgram getInstance(Type type) {
    if (_instances.get(type) == null) {
      _instances.put(type, type.getInstance());
    }
    return _instances.get(type);
  }

  public static List<MediaProgram> getAllPrograms() {
    List<MediaProgram> programs = new ArrayList<MediaProgram>();
    for (Type programType : Type.values()) {
      programs.add(getInstance(programType));
    }
    return programs;
  }

  public static boolean hasAnyMedia() {
    for (Type programType : Type.values()) {
      MediaProgram program = getInstance(programType);
      if (program.hasMedia()) {
        return true;
      }
    }
    return false;
  }

  public static boolean areAnyInstalled() {
    for (Type programType : Type.values()) {
      MediaProgram program = getInstance(programType);
      if (program.isInstalled()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only music and photo programs count here, so the always-installed Documents and Desktop
   * entries can't make this true.
   */
  public static boolean areAnyMediaInstalled() {
    for (Type programType : Type.values()) {
      MediaProgram program = getInstance(programType);
      if (program instanceof MusicProgram || program instanceof PhotoProgram) {
        if (program.isInstalled()) {
          return true;
        }
      }
    }
    return false;
  }

  public abstract boolean isInstalled();

  public static boolean isInstalled(Type programType) {
    return getInstance(programType).isInstalled();
  }

  public abstract boolean hasMedia();

  public abstract String getIconPath();  // relative

  public abstract String getProgramName();

  public abstract File getRoot();

  public abstract Set<File> getExclusions();

  public abstract String getRootIconPath();  // relative

  public abstract boolean doScan();

  public abstract Set<File> getScanRoots();

  public abstract Set<File> getBlacklist();

  public abstract MediaType getMediaType();
}
