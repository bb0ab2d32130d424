/*
 * Mounts the drive through NativeHelper on letter X under a /debug TestApplication, checks that
 * AppSettings reports it as X:, then unmounts it.
 */
package com.elrador.os;

import static org.junit.Assert.assertEquals;

import com.elrador.app.TestApplication;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;

import org.junit.Test;

/** The drive, mounted through the native helper. */
public class NativeHelperTest {
    @Test
    public void driveMountsOnTheChosenLetterAndUnmounts() throws Exception {
        TestApplication.create("/debug", "localhost:1");
        MiscSettings.setDriveToMount("X");
        NativeHelper.mountDrive();
        assertEquals("X:", AppSettings.getMountedDrive());
        NativeHelper.unmountDrive();
    }
}
