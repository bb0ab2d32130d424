/*
 * Wraps an MD5 accumulator: bytes or UTF-8 strings are fed in through update, and the result is
 * then read as raw bytes or as hex.
 */
package com.elrador.util;

import com.twmacinta.util.MD5;

import java.io.UnsupportedEncodingException;

public class Digest {
	private MD5 md5;

    public Digest() {
        md5 = new MD5();
    }
    
    public void update(byte[] bytes) {
    	md5.Update(bytes);
    }

    public void update(String string) {
    	// Every Java runtime supports UTF-8, so this catch is not expected to run.
    	try { update(string.getBytes("UTF-8")); } catch (UnsupportedEncodingException e) {}
    }

    public byte[] digest() {
    	return md5.Final();
    }

    public String toHexString() {
    	return md5.asHex();
    }
}
