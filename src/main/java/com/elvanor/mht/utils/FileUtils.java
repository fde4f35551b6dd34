/*
 * Static helpers for saving images: check that external storage is mounted, create a file's
 * missing parent folders, and ask the media scanner to index a saved file.
 */
package com.elvanor.mht.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;

public class FileUtils {

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void createFileDir(File file) {
        // The file needs a parent path; mkdirs creates every missing folder above it.
        file.getParentFile().mkdirs();
    }

    public static void addImageToGallery(Context context, File image) {
        MediaScannerConnection.scanFile(context, new String[]{image.getAbsolutePath()}, null, null);
    }
}
