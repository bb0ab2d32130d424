/*
 * Stand-in for JShortcut's JShellLink (not served by Maven Central; it writes Windows .lnk files through a DLL).
 * save() writes the shortcut "<folder>/<name>.lnk", whose content is the path it points to.
 */
package net.jimmc.jshortcut;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class JShellLink {
    private final String folder;
    private final String name;
    private String path;

    public JShellLink(String folder, String name) {
        this.folder = folder;
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void save() {
        File dir = new File(folder);
        dir.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(new File(dir, name + ".lnk"));
            try {
                out.write(path.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not write the shortcut " + name, e);
        }
    }
}
