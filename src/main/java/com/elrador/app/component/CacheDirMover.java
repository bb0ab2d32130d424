package com.elrador.app.component;

import com.elrador.transactions.MoveCacheDirOperation;

/**
 * Moves the cache to the folder the user chose in an earlier run, before the drive is mounted.
 */
public class CacheDirMover implements StartupComponent {
    /**
     * Must stay before DriveMounter in Application's list.
     */
    public void startup() throws ComponentException {
        MoveCacheDirOperation.performStartupOps();
    }
}
