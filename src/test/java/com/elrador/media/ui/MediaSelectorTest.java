/*
 * Drives the media page end to end against a running program: StandInServer.startProgram launches
 * it with a 1,000,000-byte account, and two folders of six files each are written under the home's
 * media folder. A MediaSelector built on the display thread scans that folder. The test then
 * checks tunes, recalculates space, applies and waits for one of its files on the server. Finally
 * it checks pictures, which must be refused with MediaNoSpaceException and left unwatched.
 */
package com.elrador.media.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elrador.exceptions.MediaNoSpaceException;
import com.elrador.file.RemoteFile;
import com.elrador.media.MediaScannerInfo;
import com.elrador.remote.StandInServer;
import com.elrador.ui.ZumoUI;

import example.drive.ApiServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/** The console's media page: folders found by a scan are linked while they fit in the account, refused when not. */
public class MediaSelectorTest {
    /**
     * Creates home/media/name holding six zero-filled files, file0 to file5, of size bytes each,
     * so a folder totals six times size: 300,000 bytes for tunes and 2,400,000 for pictures.
     */
    static File folder(String name, String extension, int size) throws Exception {
        File folder = new File(new File(System.getProperty("user.home"), "media"), name);
        folder.mkdirs();
        for (int i = 0; i < 6; i++) {
            Files.write(new File(folder, "file" + i + "." + extension).toPath(), new byte[size]);
        }
        return folder;
    }

    @Test
    public void foldersThatFitAreLinkedAndThoseThatDoNotAreRefused() throws Exception {
        ApiServer server = StandInServer.startProgram(1000000);
        File tunes = folder("tunes", "mp3", 50000);
        File pictures = folder("pictures", "jpg", 400000);
        Display display = ZumoUI.getInstance().getDisplay();
        // A one-element array lets the lambda run on the display thread hand the selector back to
        // this thread.
        MediaSelector[] selector = new MediaSelector[1];
        CountDownLatch scanned = new CountDownLatch(1);
        display.syncExec(() -> {
            Shell shell = new Shell(display);
            selector[0] = new MediaSelector(ZumoUI.getInstance(), shell);
            selector[0].construct(shell, SWT.BORDER);
            selector[0].startScan(new MediaScannerInfo() {
                @Override
                public Set<File> scanRoots() {
                    // The parent of tunes is the shared media folder, so this one root covers both
                    // folders.
                    return Set.of(tunes.getParentFile());
                }

                @Override
                public void onScanFinish() {
                    scanned.countDown();
                }
            });
        });
        assertTrue(scanned.await(60, TimeUnit.SECONDS));

        selector[0].setNodeChecked(tunes, true);
        selector[0].recalculateStorageSpace();
        display.syncExec(() -> { }); // after the recalculation it queued
        // This must pass without throwing, since tunes take 300,000 of the 1,000,000 bytes.
        selector[0].canApply();
        selector[0].apply();
        // Waits for the first tunes file under the watched root's remote path, matching the digest
        // of 50,000 zero bytes.
        assertNotNull(StandInServer.awaitServerFile(server, RemoteFile.getWatchedRoot().getRemotePath()
            + "/tunes/file0.mp3", StandInServer.md5(new byte[50000])));

        // Pictures add 2,400,000 bytes to an account with 700,000 left, so canApply is expected to
        // throw.
        selector[0].setNodeChecked(pictures, true);
        selector[0].recalculateStorageSpace();
        display.syncExec(() -> { });
        try {
            selector[0].canApply();
            fail("2.4 MB of pictures do not fit in what is left of 1 MB");
        } catch (MediaNoSpaceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not have enough space"));
        }
        assertFalse(selector[0].isWatched(pictures));
    }
}
