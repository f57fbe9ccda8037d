/*
 * Writes a byte array to a file path, replacing what was there, and turns strings into UTF-8
 * bytes; a failed write is printed, not thrown.
 */
package com.mycompany.gobool;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    public static void saveData(String path, byte[] data) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
            fileOutputStream.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static byte[] string2bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
