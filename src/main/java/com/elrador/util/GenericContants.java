package com.elrador.util;

/**
 * Constants shared across the application.
 */
public class GenericContants {
    /** Whether iTunes copies files into its own library folder when they are added. */
    public enum ITunesCopySettings {
        /**
         * NOT_FOUND means the setting could not be found out, as when the check is interrupted.
         */
        COPY,
        NOT_COPY,
        NOT_FOUND
    }
}
