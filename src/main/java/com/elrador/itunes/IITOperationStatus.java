package com.elrador.itunes;

import com4j.Com4jObject;

/**
 * The progress of an add operation, and the tracks it added.
 */
public interface IITOperationStatus extends Com4jObject {
    /**
     * True while the add operation is still running in iTunes.
     */
    boolean inProgress();

    IITTrackCollection tracks();
}
