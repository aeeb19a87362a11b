/*
 * Tells callers whether they can write to external storage right now.
 */
package com.evsalix.mpokoratombejuly;

import android.os.Environment;

public final class StorageHelper {

    private StorageHelper() {
    }

    /**
     * True while external storage is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
