/*
 * Static helpers for files and hashing: decoding a picture from a path, reading a whole file into
 * memory, copying a file by reading all of the source and then writing it out, deleting a file,
 * and hashing text with MD5.
 */
package com.welbelix.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileHelper {
    /** Decodes the picture at path, or null when there is none. */
    public static Bitmap readImageFrom(String path, Context ctx) {
        return BitmapFactory.decodeFile(path);
    }

    public static byte[] getBytesFromFile(File file) throws IOException {
        // The buffer is sized from file.length() cast to int, so the file has to fit in one array,
        // and readFully either fills it exactly or throws EOFException if the file is shorter than
        // that length when read.
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            // Closing in finally releases the stream whether or not readFully threw.
            in.close();
        }
        return bytes;
    }

    /** Copies src over dst; an error is only printed. */
    public static void copyFile(File src, File dst) {
        try {
            FileOutputStream out = new FileOutputStream(dst);
            try {
                // dst is opened, and so created and emptied, before src is read, so a read failure
                // leaves dst empty; the error is then only printed.
                out.write(getBytesFromFile(src));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    /** MD5 of the UTF-8 bytes of text, in lower-case hex. */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // %032x zero-pads the hex to 32 digits, so a digest that begins with zero bytes keeps
            // its full length, and signum 1 keeps the BigInteger non-negative.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | IOException e) {
            // Every Java platform must provide both MD5 and UTF-8, so this wrap into an unchecked
            // exception is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
