/*
 * Tries the system library path first and, only on UnsatisfiedLinkError, extracts a bundled copy
 * to a temp file and loads that. The method is synchronized, so concurrent callers never extract
 * at the same time.
 */
package org.apache.paimon.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Loads native libraries. */
public class JNIUtils {

    /**
     * Loads the library {@code name} (e.g. "libpaimon_jni") from java.library.path, else from the
     * class path resource of its file name (e.g. "/libpaimon_jni.so").
     */
    public static synchronized void load(String name) {
        String lib = name.startsWith("lib") ? name.substring(3) : name;
        try {
            System.loadLibrary(lib);
        } catch (UnsatisfiedLinkError e) {
            String file = System.mapLibraryName(lib);
            try (InputStream in = JNIUtils.class.getResourceAsStream("/" + file)) {
                if (in == null) {
                    // With no bundled copy, the original UnsatisfiedLinkError from loadLibrary is
                    // rethrown unchanged.
                    throw e;
                }
                // The suffix is taken from the mapped name, e.g. ".so", so the temp copy keeps the
                // platform's library extension.
                File copy = File.createTempFile(lib, file.substring(file.lastIndexOf('.')));
                copy.deleteOnExit();
                // REPLACE_EXISTING is needed because createTempFile has already made the empty
                // file.
                Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.load(copy.getAbsolutePath());
            } catch (IOException ioe) {
                throw new UncheckedIOException(ioe);
            }
        }
    }
}
