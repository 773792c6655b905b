/*
 * Creates Lance writers for a fixed row type and batch size. Lance opens its own file by path, so
 * only the FileIO-and-path variant works, and the stream variant always throws.
 */
package org.apache.paimon.format.lance;

import java.io.IOException;

import org.apache.paimon.format.FormatWriter;
import org.apache.paimon.format.FormatWriterFactory;
import org.apache.paimon.format.SupportsDirectWrite;
import org.apache.paimon.fs.FileIO;
import org.apache.paimon.fs.Path;
import org.apache.paimon.fs.PositionOutputStream;
import org.apache.paimon.types.RowType;

/** Creates {@link LanceRecordsWriter}s; Lance writes a file by its path, not through a stream. */
public class LanceWriterFactory implements FormatWriterFactory, SupportsDirectWrite {

    private final RowType rowType;
    private final int batchSize;

    public LanceWriterFactory(RowType rowType, int batchSize) {
        this.rowType = rowType;
        this.batchSize = batchSize;
    }

    @Override
    public FormatWriter create(PositionOutputStream out, String compression) {
        // Always throws: a Lance writer cannot write to a given stream.
        throw new UnsupportedOperationException("Lance files are written by path.");
    }

    @Override
    public FormatWriter create(FileIO fileIO, Path path, String compression) throws IOException {
        // The FileIO and compression are not used; Lance opens the path itself.
        return new LanceRecordsWriter(rowType, batchSize, path.toString());
    }
}
