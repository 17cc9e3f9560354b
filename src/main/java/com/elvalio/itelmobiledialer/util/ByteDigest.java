package com.elvalio.itelmobiledialer.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The switch's password digest: the hex MD5 of the input bytes (nonce, user name and password,
 * in the order the caller appended them).
 */
public final class ByteDigest {

    public static void digest(ByteArray out, ByteArray in) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(in.getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte b : md5) hex.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
            out.append(hex.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void computeDigest(ByteArray out, ByteArray in) {
        digest(out, in);
    }
}
