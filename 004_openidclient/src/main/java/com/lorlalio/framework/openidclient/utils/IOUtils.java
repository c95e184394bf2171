package com.lorlalio.framework.openidclient.utils;

import java.io.Closeable;

public class IOUtils {

    private IOUtils() {
    }

    /**
     * Closes each non-null closeable, ignoring any failure.
     */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    // closed as far as it goes
                }
            }
        }
    }
}
