package com.selderex.mobibac2.helper;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

public class FileCache {
    private static final String LOG_TAG = "FileCache";

    /**
     * Retrieves the cache file with the given key if such file exists.
     *
     * @param context used to retrieve the file
     * @param key of the file to retrieve
     * @return the retrieved file if it exists, null otherwise
     */
    public static File getFileForKey(Context context, final String key) {
        // The key is used directly as a file name in the app's private files directory.
        File file = context.getFileStreamPath(key);

        return file.exists() ? file : null;
    }

    /**
     * Stores a file in the cache.
     *
     * @param context used to write the file
     * @param key of the file to create
     * @param data content of the file to create
     */
    public static void setFile(Context context, String key, InputStream data) {
        FileOutputStream outputStream;
        try {
            // MODE_PRIVATE replaces any existing file with this key. Failing to open logs the
            // error and returns without writing.
            outputStream = context.openFileOutput(key, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        try {
            try {
                byte[] buffer = new byte[1024];

                int numberOfReadBytes;
                // The input stream is read to its end but not closed here. Closing it stays with
                // the caller.
                while ((numberOfReadBytes = data.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, numberOfReadBytes);
                }

                outputStream.flush();
            } finally {
                outputStream.close();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Fail to cache file. An exception has occurred.");
            e.printStackTrace();
            // A partly written file is not kept, so no reader takes it for the whole content.
            context.deleteFile(key);
        }
    }

    /**
     * Removes a file from the cache.
     *
     * @param context  used to delete the file
     * @param key of the file to delete
     * @return true if the cache file was successfully deleted, false otherwise
     */
    public static boolean removeFile(Context context, final String key) {
        File file = context.getFileStreamPath(key);

        // An absent file also counts as success, so the result is false only when a delete fails.
        return !file.exists() || context.deleteFile(key);
    }

    /**
     * Retrieves the last modification date for a file.
     *
     * @param context used to retrieve the file
     * @param key of the file to retrieve
     * @return the last modification date in milliseconds. Null if file doesn't exist.
     */
    public static Long getLastModicationDateForFile(Context context, final String key) {
        File file = context.getFileStreamPath(key);
        return file.exists() ? Long.valueOf(file.lastModified()) : null;
    }

    /**
     * Reset cache folder with all files, excluding files given.
     *
     * @param context used to find files
     * @param excludedFiles files names not to delete
     */
    public static void resetFileCacheExcludingFiles(Context context, List<String> excludedFiles) {
        // Keys are compared by exact file name. A failed delete is logged and the loop goes on to
        // the remaining files.
        String[] cacheContent = context.fileList();

        for (String cacheFile : cacheContent) {
            if (!excludedFiles.contains(cacheFile)) {
                boolean success = context.deleteFile(cacheFile);
                if (!success) {
                    Log.w(LOG_TAG, "Cannot remove file '" + cacheFile + "' from cache.");
                }
            }
        }
    }
}
