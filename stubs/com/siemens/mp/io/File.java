/*
 * Stand-in for the Siemens phone's com.siemens.mp.io.File, not the phone's own class.
 * The flash drive a: is the folder named by the system property siemens.flash
 * (default: the folder "flash" in the working directory).
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class File {
    private final ArrayList<RandomAccessFile> handles = new ArrayList<RandomAccessFile>();

    // a:\bitmap\x.bmp, a:, "", \Images: drive letter optional, backslash separators
    static java.io.File map(String path) {
        String root = System.getProperty("siemens.flash");
        if (path.length() > 1 && path.charAt(1) == ':') path = path.substring(2);
        return new java.io.File(root == null ? "flash" : root, path.replace('\\', '/'));
    }

    public static int exists(String path) throws IOException {
        return map(path).exists() ? 0 : -1;
    }

    public static String[] list(String path) throws IOException {
        java.io.File dir = map(path);
        String[] names = dir.list();
        if (names == null) return null;
        for (int i = 0; i < names.length; i++) {
            if (new java.io.File(dir, names[i]).isDirectory()) names[i] += "\\";
        }
        return names;
    }

    public static int delete(String path) throws IOException {
        return map(path).delete() ? 0 : -1;
    }

    public int open(String path) throws IOException {
        try {
            handles.add(new RandomAccessFile(map(path), "rw"));
            return handles.size() - 1;
        } catch (IOException e) {
            return -1;
        }
    }

    public int close(int handle) throws IOException {
        handles.get(handle).close();
        return 0;
    }

    public int length(int handle) throws IOException {
        return (int) handles.get(handle).length();
    }

    public int read(int handle, byte[] data, int offset, int length) throws IOException {
        return Math.max(0, handles.get(handle).read(data, offset, length));
    }

    public int write(int handle, byte[] data, int offset, int length) throws IOException {
        handles.get(handle).write(data, offset, length);
        return length;
    }

    public int seek(int handle, int position) throws IOException {
        handles.get(handle).seek(position);
        return position;
    }
}
