/*
 * Converts between byte arrays and the app's char, boolean and int data. Char conversions keep one
 * byte per char, and matrices are laid out row by row. Booleans are packed eight per byte with the
 * lowest bit first, and ints are stored big-endian, four bytes each. The boolean and int readers
 * must be told the element count or infer it from the array length, and each is the inverse of the
 * matching writer.
 */
package com.elvalia.crossstitch.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ByteArrays {

    public static char[][] toCharMatrix(byte[] data, int rows, int cols) {
        char[][] result = new char[rows][cols];
        for (int j = 0; j < rows; j++) {
            for (int i = 0; i < cols; i++) {
                result[j][i] = (char) data[j * cols + i];
            }
        }
        return result;
    }

    /**
     * The cell's row-major index picks the byte and bit: in a 5-column matrix, cell (1,2) is index
     * 7, which is bit 7 of byte 0.
     */
    public static boolean[][] toBooleanMatrix(byte[] data, int rows, int cols) {
        boolean[][] result = new boolean[rows][cols];
        for (int j = 0; j < rows; j++) {
            for (int i = 0; i < cols; i++) {
                int pos = j * cols + i;
                int bytePos = pos / Byte.SIZE;
                int bitPos = pos % Byte.SIZE;
                result[j][i] = ((data[bytePos] >> bitPos) & 1) == 1;
            }
        }
        return result;
    }

    public static char[] toCharArray(byte[] data) {
        char[] result = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (char)data[i];
        }
        return result;
    }

    /**
     * Needs at least one row, and takes every row to be as long as row 0. Only the low 8 bits of
     * each char survive.
     */
    public static byte[] charMatrixToBytes(char[][] data) {
        byte[] result = new byte[data.length * data[0].length];
        for (int j = 0; j < data.length; j++) {
            for (int i = 0; i < data[0].length; i++) {
                result[j * data[0].length + i] = (byte)data[j][i];
            }
        }
        return result;
    }

    public static byte[] booleanMatrixToBytes(boolean[][] data) {
        int count = data.length * data[0].length;
        // Rounds up to whole bytes, so 10 cells need 2 bytes, with the 6 spare bits left 0.
        byte[] result = new byte[(count + 7) / 8];
        for (int j = 0; j < data.length; j++) {
            for (int i = 0; i < data[0].length; i++) {
                if (data[j][i]) {
                    int pos = j * data[0].length + i;
                    int bytePos = pos / Byte.SIZE;
                    int bitPos = pos % Byte.SIZE;
                    result[bytePos] |= 1 << bitPos;
                }
            }
        }
        return result;
    }

    public static byte[] booleanArrayToBytes(boolean[] data) {
        byte[] result = new byte[(data.length + 7) / 8];
        for (int i = 0; i < data.length; i++) {
            if (data[i]) {
                result[i / Byte.SIZE] |= 1 << (i % Byte.SIZE);
            }
        }
        return result;
    }

    public static byte[] charArrayToBytes(char[] data) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte)data[i];
        }
        return result;
    }

    /**
     * Most significant byte first, so 0x01020304 becomes 01 02 03 04, the same layout
     * DataOutputStream.writeInt gives integerListToBytes.
     */
    public static byte[] intArrayToBytes(int[] src) {
        byte[] dst = new byte[src.length * 4];
        for (int i = 0; i < src.length; i++) {
            dst[i * 4 + 3] = (byte) (src[i] & 0xff);
            dst[i * 4 + 2] = (byte) ((src[i] >> 8) & 0xff);
            dst[i * 4 + 1] = (byte) ((src[i] >> 16) & 0xff);
            dst[i * 4] = (byte) ((src[i] >> 24) & 0xff);
        }
        return dst;
    }

    public static byte[] integerListToBytes(List<Integer> src) {
        // A null list gives null rather than an empty array.
        if (src == null) return null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream objectOutputStream = new DataOutputStream(outputStream);
        for (int i = 0; i < (src.size()); i++) {
            try {
                objectOutputStream.writeInt(src.get(i));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        byte[] dst = outputStream.toByteArray();
        FileUtils.closeOutputQuietly(outputStream);
        FileUtils.closeOutputQuietly(objectOutputStream);
        return dst;
    }

    public static int[] bytesToIntArray(byte[] src) {
        // Trailing bytes past the last multiple of 4 are dropped. The masks stop sign extension of
        // negative bytes from spilling into the higher bits.
        int[] dst = new int[src.length / 4];
        for (int i = 0; i < dst.length; i++) {
            dst[i] |= ((src[i * 4] << 24) & 0xff000000) | ((src[i * 4 + 1] << 16) & 0xff0000)
                    | ((src[i * 4 + 2] << 8) & 0xff00) | ((src[i * 4 + 3]) & 0xff);
        }
        return dst;
    }

    /**
     * The size is passed in because packing loses the exact count. src needs at least (size+7)/8
     * bytes.
     */
    public static boolean[] bytesToBooleanArray(byte[] src, int size) {
        boolean[] dst = new boolean[size];
        for (int i = 0; i < dst.length; i++) {
            dst[i] = ((src[i / Byte.SIZE] >> (i % Byte.SIZE)) & 1) == 1;
        }
        return dst;
    }

    public static List<Integer> bytesToIntegerList(byte[] src) {
        if (src == null) return null;
        List<Integer> dst = new ArrayList<>();
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(src);
            DataInputStream objectInputStream = new DataInputStream(byteArrayInputStream);
            // available() on an in-memory stream is the number of unread bytes, so 1 to 3 trailing
            // bytes are ignored. Any other failure is swallowed, and whatever was read so far is
            // returned.
            int count = objectInputStream.available() / 4;
            for (int i = 0; i < count; i++) {
                try {
                    dst.add(objectInputStream.readInt());
                } catch (EOFException e) {
                    break;
                }
            }
            FileUtils.closeInputQuietly(objectInputStream);
            FileUtils.closeInputQuietly(byteArrayInputStream);
        } catch (Throwable ignore) {
        }
        return dst;
    }

}
