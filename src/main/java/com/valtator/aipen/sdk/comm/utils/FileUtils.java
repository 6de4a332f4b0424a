package com.valtator.aipen.sdk.comm.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Where the SDK keeps its files, and making them.
 */
public class FileUtils {

    /**
     * Camera frames saved by NQPenSDK.saveBmp.
     */
    public static final String CACHE_DIR_IMAGE =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/valtator/aipen/image";

    public static boolean createDir(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Makes the file and its folders if missing. Returns the file, or null when it cannot be made.
     */
    public static File createNewFile(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                createDir(parent);
            }
            if (!file.exists() && !file.createNewFile()) {
                return null;
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
