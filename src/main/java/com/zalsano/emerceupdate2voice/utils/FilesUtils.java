package com.zalsano.emerceupdate2voice.utils;

import android.content.Context;

import com.zalsano.emerceupdate2voice.db.SQLiteDataHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Local files: downloaded PDFs are kept per file id as pdf/&lt;id&gt;.pdf under the app's files
 * directory.
 */
public class FilesUtils {

    public static File getPdfFile(Context context, int fileId) {
        File folder = new File(context.getFilesDir(), "pdf");
        folder.mkdirs();
        return new File(folder, fileId + ".pdf");
    }

    /**
     * An empty file counts as missing.
     */
    public static boolean isPdfFileExists(Context context, int fileId) {
        File file = getPdfFile(context, fileId);
        return file.isFile() && file.length() > 0;
    }

    public static boolean deletePdfFile(Context context, int fileId) {
        return getPdfFile(context, fileId).delete();
    }

    /**
     * Copies at most maxBytes bytes of the source over the target.
     */
    public static void copyFile(File source, File target, long maxBytes) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                long left = maxBytes;
                int read;
                while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                    out.write(buffer, 0, read);
                    left -= read;
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public static void recursivelyRemoveFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                recursivelyRemoveFile(child);
            }
        }
        file.delete();
    }

    /**
     * Deletes the app's database file (and its journal).
     */
    public static void removeDBFromFS(Context context) {
        context.deleteDatabase(SQLiteDataHelper.DB_NAME);
    }
}
