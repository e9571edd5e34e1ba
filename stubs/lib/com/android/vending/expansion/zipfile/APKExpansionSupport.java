/*
 * Replacement for the APK expansion zip library's entry point, which no registry serves: it opens
 * the app's main and patch expansion files of the given versions from the app's OBB folder.
 */
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;

import android.content.Context;

public class APKExpansionSupport {

    /**
     * @return the main and patch files found, the patch entries over the main ones; null when
     *         neither file exists
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        ZipResourceFile zip = null;
        // Unlike the library, which skips a version of 0 and requires mounted external storage,
        // this looks up both names in getObbDir.
        String[] names = { "main." + mainVersion, "patch." + patchVersion };
        for (String name : names) {
            File obb = new File(ctx.getObbDir(), name + "." + ctx.getPackageName() + ".obb");
            if (obb.isFile()) {
                if (zip == null) {
                    zip = new ZipResourceFile();
                }
                zip.addPatchFile(obb);
            }
        }
        return zip;
    }
}
