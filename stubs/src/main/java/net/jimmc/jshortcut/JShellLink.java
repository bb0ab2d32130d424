/*
 * Stand-in for JShortcut's JShellLink (not served by Maven Central; it writes Windows .lnk files through a DLL).
 * save() writes the shortcut "<folder>/<name>.lnk", whose content is the path it points to. A shortcut in a folder on
 * the program's virtual drive goes through the drive, as Windows would send it to the drive's driver.
 */
package net.jimmc.jshortcut;

import com.elrador.DriveExample;
import com.elrador.configuration.AppSettings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
        byte[] content = path.getBytes(StandardCharsets.UTF_8);
        String drive = AppSettings.getMountedDrive();
        if (drive != null && folder.startsWith(drive)) {
            String onDrive = folder.substring(drive.length()).replace('\\', '/') + "/" + name + ".lnk";
            if (!Integer.valueOf(200).equals(DriveExample.write(onDrive, content).get("status"))) {
                throw new RuntimeException("Could not write the shortcut " + onDrive);
            }
            return;
        }
        new File(folder).mkdirs();
        try {
            Files.write(new File(folder, name + ".lnk").toPath(), content);
        } catch (IOException e) {
            throw new RuntimeException("Could not write the shortcut " + name, e);
        }
    }
}
