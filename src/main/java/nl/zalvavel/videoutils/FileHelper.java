package nl.zalvavel.videoutils;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileHelper {

    private static final String TAG = FileHelper.class.getSimpleName();

    /**
     * Deletes the plain files directly inside dir, then dir itself. Subdirectories are not
     * descended into, so a directory that holds one fails to delete and only gets logged.
     */
    public static void deleteDir(File dir) {
        if (dir.exists()) {
            dir.listFiles(new FileFilter() {
                public boolean accept(File f) {
                    if (f.isFile()) {
                        f.delete();
                    }
                    // Returning false keeps the filtered array empty; the filter is only used to
                    // visit each entry.
                    return false;
                }
            });
            if (!dir.delete()) {
                Log.e(TAG, "Could not delete dir " + dir);
            }
        }
    }

    /**
     * Copies a file to a destination file.
     *
     * @param sourceFile      - file to copy
     * @param destinationFile - copy file target
     * @throws IOException if any IO exception occurs
     */
    public static void copyFile(File sourceFile, File destinationFile) throws IOException {
        // A null or missing source returns without touching the destination or throwing.
        if (sourceFile == null || !sourceFile.exists()) return;

        if (!destinationFile.exists()) {
            destinationFile.createNewFile();
        }

        FileInputStream fis = new FileInputStream(sourceFile);
        try {
            copyFile(fis, destinationFile);
        } finally {
            fis.close();
        }
    }

    /**
     * Copies a stream to a destination file.
     *
     * @param is              - stream to copy
     * @param destinationFile - copy file target
     * @throws IOException if any IO exception occurs
     */
    public static void copyFile(InputStream is, File destinationFile) throws IOException {
        BufferedOutputStream os = new BufferedOutputStream(
                new FileOutputStream(destinationFile));
        byte[] buffer = new byte[1024];
        int length;

        try {
            // Stops on a read of 0 as well as on -1 at end of stream.
            while ((length = is.read(buffer)) > 0)
                os.write(buffer, 0, length);
        } finally {

            // Flushing and closing in finally keeps bytes already written when a read fails, then
            // the exception still propagates.
            os.flush();
            os.close();
        }
    }
}
