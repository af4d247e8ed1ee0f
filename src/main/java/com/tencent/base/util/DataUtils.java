/*
 * Small helpers: byte arrays in parcels, quiet closing, and Java serialisation to and from byte
 * arrays.
 */
package com.tencent.base.util;

import android.os.Parcel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DataUtils {

    /**
     * Keeps null: readParcelBytes gives it back.
     */
    public static void writeParcelBytes(Parcel p, byte[] b) {
        p.writeByteArray(b);
    }

    public static byte[] readParcelBytes(Parcel p) {
        return p.createByteArray();
    }

    public static void closeDataObject(Closeable c) {
        if (c != null) {
            try {
                // Close failures are swallowed, so this can be called from finally blocks.
                c.close();
            } catch (Exception e) {
                // quiet close
            }
        }
    }

    public static byte[] toBytes(Object o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        // Closing before toByteArray flushes the object stream's buffered bytes; reading the array
        // first could give a truncated result.
        out.close();
        return bytes.toByteArray();
    }

    public static Object fromBytes(byte[] b) throws IOException, ClassNotFoundException {
        // The constructor reads the stream header, so bytes that are not a serialised object throw
        // here. The stream is closed even if readObject fails.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
