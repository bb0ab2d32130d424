/*
 * Holds shared constants; CmdState tracks whether a command has not started, is running or has
 * finished.
 */
package com.elrador.util;

public class Constants
{
    public enum CmdState
    {
        IN_PROCESS,
        DONE, 
        NOT_STARTED        
    }
}
