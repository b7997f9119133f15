package util;

import com.siemens.mp.io.File;

public class FileListing {
    static final String[] NONE = new String[0];

    // the entries of a folder, folders with a trailing '\'; never null
    public static String[] list(String path) {
        try {
            String[] entries = File.list(path);
            if (entries != null) return entries;
        } catch (Exception e) {}
        // A missing folder or any error gives the shared empty array.
        return NONE;
    }
}
