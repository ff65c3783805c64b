/*
 * Builds the app's folder paths once, when the class first loads, so App must already exist by
 * then. The temp and downloads folders sit in the private data directory, books sits inside
 * downloads, and a second temp folder sits in external files storage. createDirectories creates
 * all four, including any missing parents, and leaves existing folders alone.
 */
package ir.zalredor.lookobook.utils;

import ir.zalredor.lookobook.App;

import java.io.File;

public class AppPaths {

    private static final String internalDir = App.getInstance().getApplicationContext().getApplicationInfo().dataDir + "/";
    private static final String externalDir = App.getInstance().getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + "/";

    public static final String tempDir = internalDir + "temp/";
    public static final String downloadsDir = internalDir + "downloads/";

    public static final String booksDir = downloadsDir + "books/";

    public static final String externalTempDir = externalDir + "temp/";

    public static void createDirectories() {
        new File(AppPaths.tempDir).mkdirs();
        new File(AppPaths.externalTempDir).mkdirs();
        new File(AppPaths.downloadsDir).mkdirs();
        new File(AppPaths.booksDir).mkdirs();
    }

}
