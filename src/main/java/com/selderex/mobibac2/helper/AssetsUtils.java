package com.selderex.mobibac2.helper;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Helpers on the application's assets.
 */
public class AssetsUtils {

    /**
     * Lists the files of an assets folder.
     * @param dir the folder, relative to the assets root, e.g. "sql"
     * @param assetManager the application's assets
     * @return the bare file names, shorter names first and then in alphabetical order, so that
     * names differing only by a number run in numeric order ("upgrade-x-4.sql" before
     * "upgrade-x-10.sql")
     * @throws IOException if the folder cannot be listed
     */
    public static String[] list(String dir, AssetManager assetManager) throws IOException {
        String[] names = assetManager.list(dir);
        Arrays.sort(names, Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder()));
        return names;
    }
}
