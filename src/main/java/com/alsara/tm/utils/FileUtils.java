/*
 * Stream copy helper that reports success as an int code instead of throwing.
 */
package com.alsara.tm.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Copies src over dst. Returns 0 on success and 1 on failure.
     */
    public static int copyFile(File src, File dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int read;
            // Reads in 8192-byte chunks until read returns -1 at end of file; for example, a
            // 20000-byte file is written as 8192, 8192 and 3616 bytes.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return 0;
        } catch (IOException e) {
            return 1;
        }
    }
}
