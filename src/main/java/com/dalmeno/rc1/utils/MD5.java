/*
 * Checks a file against an expected MD5 hex string. It streams the file in 8 KB chunks, turns the
 * digest into lower-case hex and compares it with the trimmed expected value, ignoring case.
 * Missing inputs, a path that is not a regular file, and any read error all give false.
 */
package com.dalmeno.rc1.utils;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5 {

    /**
     * @return true when the MD5 of the file's bytes is the given hex hash (in either case)
     */
    public static boolean checkMD5(String md5Hex, File file) {
        // A null hash, a null file, or a directory or missing path returns false without opening
        // anything.
        if (md5Hex == null || file == null || !file.isFile())
            return false;
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the file, which stops the loop.
            while ((read = in.read(buffer)) > 0)
                digest.update(buffer, 0, read);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest())
                hex.append(String.format("%02x", b));
            // Trimming drops surrounding whitespace from the expected value, so a trailing newline
            // still matches.
            return hex.toString().equalsIgnoreCase(md5Hex.trim());
        } catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        }
    }
}
