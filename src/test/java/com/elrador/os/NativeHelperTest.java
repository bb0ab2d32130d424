package com.elrador.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrador.app.TestApplication;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;

import java.io.File;
import java.net.InetAddress;

import org.junit.Test;

/** The drive and the machine, through the native stand-ins. */
public class NativeHelperTest {
    @Test
    public void driveMountsOnTheChosenLetterAndUnmounts() throws Exception {
        TestApplication.create("/debug", "localhost:1");
        MiscSettings.setDriveToMount("X");
        NativeHelper.mountDrive();
        assertEquals("X:", AppSettings.getMountedDrive());
        NativeHelper.unmountDrive();
    }

    @Test
    public void machineValuesAreThisMachines() throws Exception {
        String home = System.getProperty("user.home");
        assertEquals(new File(home).getUsableSpace(), NativeHelper.getDiskSpace(home), 100L * 1024 * 1024);
        assertEquals(InetAddress.getLocalHost().getHostName(), NativeHelper.getComputerName());
        assertEquals(ProcessHandle.current().pid(), NativeHelper.getProcessID());
        assertTrue(NativeHelper.isProcessRunning(NativeHelper.getProcessID(), "java"));
    }
}
