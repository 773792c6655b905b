/*
 * Declares the two calls a native reader needs: read a byte range of a file in batches, and close.
 */
package org.apache.paimon.arrow.reader;

import java.io.IOException;

/** The base of native readers: reads a byte range of a file in batches. */
public abstract class NativeReader {

    public abstract void readBatch(long offset, long length) throws IOException;

    public abstract void close();
}
