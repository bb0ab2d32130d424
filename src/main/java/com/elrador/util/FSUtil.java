/*
 * Reports whether an extended-attribute key is local, meaning it starts with "fs." or "fs_"; the
 * key must not be null.
 */
package com.elrador.util;

public class FSUtil
{
    public static boolean isLocalExtAttr(String key)
    {
        boolean ret = false;

        if (key.startsWith("fs.") || key.startsWith("fs_"))
        {
            ret = true;
        }
        return ret;
    }
}
