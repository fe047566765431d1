package com.cyvitro.girlsecret.utils;

/**
 * Name used by the cache code for the MD5 hex digest; the digest itself is {@link MD5Util#MD5}.
 */
public class MD5 {

    public static String md5Hex(String s) {
        // Delegates, so both names return the same 32-character lower-case hex.
        return MD5Util.MD5(s);
    }
}
