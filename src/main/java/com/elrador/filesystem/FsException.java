/*
 * An IOException that also carries an ErrorCode for the kind of file system failure; each
 * constructor stores the code, with or without a message, for getErrorCode.
 */
package com.elrador.filesystem;

import java.io.IOException;

/**
 * File system related error
 */
public class FsException extends IOException
{
    public enum ErrorCode {
        EIO,
        ETIMEDOUT,
        EINTR,
        EISDIR,
        ENXIO,
        ENOSPACE,
        EACCESS,
        EEXIST,
        ENOENT,
        EAGAIN
    }

    private static final long serialVersionUID = 2327045067020004006L;
    
    private ErrorCode ec;

    public FsException(ErrorCode code) {
        super();
        this.ec = code;
    }

    public FsException(ErrorCode code, String s) {
        super(s);
        this.ec = code;
    }

    public ErrorCode getErrorCode() {
        return ec;
    }
}
