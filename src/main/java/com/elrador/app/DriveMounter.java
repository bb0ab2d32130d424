package com.elrador.app;

import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.exceptions.DriveMountException;
import com.elrador.file.Quota;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.remote.Authentication;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Mounts the drive if authenticated
 */
public class DriveMounter implements StartupComponent, ShutdownComponent {
    protected static I18n i18n = I18nFactory.getI18n(DriveMounter.class, "com.elrador.i18n.Messages");
    private static Log log = LogFactory.getLog(DriveMounter.class);

    private static DriveMounter mounter = null;

    private boolean mounted;

    protected DriveMounter() {
        mounted = false;
    }

    public static synchronized DriveMounter getInstance() {
        if (mounter == null)
            mounter = new DriveMounter();
        return mounter;
    }

    public void startup() throws ComponentException {
        // Mount the drive if authenticated during the startup step
        if (Authentication.getInstance().isAuthenticated()) {
            // Windows also needs the driver installed; other platforms mount whenever
            // authenticated.
            if (!Platform.isWindows() || NativeHelper.isDriverInstalled()) {
                Quota quota = Quota.getQuota();
                // Apply a temporarily stored server size to the quota, then clear it
                if (MiscSettings.getTempServerSize() != 0) {
                    quota.setStorageLimit(MiscSettings.getTempServerSize());
                    quota.setStorageLeft(MiscSettings.getTempSpaceLeft());
                    quota.save(false);

                    MiscSettings.setTempServerSize(0);
                    MiscSettings.setTempSpaceLeft(0);
                    MiscSettings.save();
                }

                // Mount the physical drive.
                try {
                    mountDrive();
                } catch (IOException e) {
                    throw new ComponentException(e);
                }
            }
        }
    }

    public void shutdown() throws ComponentException {
        // Unmount the drive during the shutdown step
        try {
            // On Mac, track how many times in a row the drive wasn't mounted
            if (Platform.isMacOS() && Authentication.getInstance().isAuthenticated()) {
                // Read before unmountDrive below, so it reflects whether this session was mounted.
                if (NativeHelper.isDriveMounted()) {
                    AppSettings.setMountFail(0);
                }
                else {
                    // Couldn't mount the drive, try to fix it after 3 times
                    AppSettings.setMountFail(AppSettings.getMountFail() + 1);
                }
            }

            // Skipped when the mount-fail bookkeeping throws nothing; runs on every platform.
            unmountDrive();
        } catch (IOException e) {
            throw new ComponentException(e);
        }
    }

    public synchronized void mountDrive() throws IOException {
        // The flag makes repeat calls no-ops; the method is synchronized so concurrent callers
        // don't mount twice.
        if (mounted) {
            return;
        }

        // Make sure we unmounted, so we don't have an orphaned mount
        try {
            // Errors are ignored so a stale mount cannot block mounting.
            unmountDrive();
        }
        catch (IOException e) {
            // ignore and continue
        }

        log.info("Mounting drive");

        try {
            // If we've failed a few times on mac, reinstall the file system
            if (Platform.isMacOS() && AppSettings.getMountFail() > 3) {
                // Reinstall happens only when the counter updated in shutdown() exceeds 3.
                NativeHelper.reinstallFileSystem();
            }
            NativeHelper.mountDrive();
            // Set only after a successful mount; on failure the flag stays false and no event is
            // sent.
            mounted = true;
        } catch (IOException e) {
            throw new DriveMountException(e.getMessage());
        }

        log.debug("Dispatching status DRIVE_MOUNTED");
        Application.getInstance().dispatchEvent(Application.Event.DRIVE_MOUNTED);
    }

    public boolean isMounted() {
        return mounted;
    }

    public void unmountDrive() throws IOException {
        // With no recorded mounted drive this returns early and leaves the mounted flag as it is.
        if (AppSettings.getMountedDrive() == null) {
            return;
        }

        NativeHelper.unmountDrive();
        mounted = false;

        // Reset the mounted drive letter
        AppSettings.setMountedDrive(null);
        AppSettings.save();

        // Update the drive status
        Application.getInstance().dispatchEvent(Application.Event.DRIVE_UNMOUNTED);
    }
}
