/*
 * Wraps native reading code as a NativeReader: the constructor hands the stream, file size, schema
 * and batch size to native create, and the other methods then work on that native state.
 */
package org.apache.paimon.format.aliorc.jni;

import java.io.IOException;

import org.apache.paimon.arrow.reader.NativeReader;
import org.apache.paimon.fs.SeekableInputStream;
import org.apache.paimon.utils.JNIUtils;

/** AliORC reader. */
public class AliOrcNativeReader extends NativeReader {
    static {
        // Runs once when the class loads, before any native method here can be linked.
        JNIUtils.load("libpaimon_jni"); // Load dynamic lib
    }

    public AliOrcNativeReader(
            SeekableInputStream inputStream,
            long fileSize,
            String fileSchema,
            int batchingSizeBytes) {
        this.create(inputStream, fileSize, fileSchema, batchingSizeBytes);
    }

    public native void create(
            SeekableInputStream inputStream, long fileSize, String schema, int batchingSizeBytes);

    public native String fileSchema();

    @Override
    public native void readBatch(long offset, long length) throws IOException;

    public native long getRowNumber();

    @Override
    public native void close();
}
