/*
 * Reads a Lance file as Paimon rows. The constructor opens the file and starts an Arrow stream of
 * the projected columns; each readBatch loads the next Arrow batch, converts it to rows, and
 * returns an iterator that tracks row positions in the file. close releases the stream, the file
 * and then the allocator.
 */
package org.apache.paimon.format.lance;

import java.io.IOException;
import java.util.Iterator;

import javax.annotation.Nullable;

import com.lancedb.lance.file.LanceFileReader;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.ipc.ArrowReader;
import org.apache.paimon.arrow.reader.ArrowBatchReader;
import org.apache.paimon.data.InternalRow;
import org.apache.paimon.fs.Path;
import org.apache.paimon.reader.FileRecordIterator;
import org.apache.paimon.reader.FileRecordReader;
import org.apache.paimon.types.RowType;

/** Reads the projected fields of a Lance file, one Arrow batch at a time. */
public class LanceRecordsReader implements FileRecordReader<InternalRow> {

    private final Path path;
    /**
     * Owns all Arrow memory of this reader; it is closed last in close.
     */
    private final RootAllocator allocator = new RootAllocator();
    private final ArrowBatchReader batchReader;
    private LanceFileReader fileReader;
    private ArrowReader arrowReader;
    /**
     * Position in the file of the next batch's first row; advanced by each batch's row count.
     */
    private long nextPosition;

    public LanceRecordsReader(Path path, RowType projectedRowType, int batchSize)
            throws IOException {
        this.path = path;
        this.batchReader = new ArrowBatchReader(projectedRowType, true);
        try {
            this.fileReader = LanceFileReader.open(path.toString(), allocator);
            this.arrowReader =
                    fileReader.readAll(projectedRowType.getFieldNames(), null, batchSize);
        } catch (IOException | RuntimeException e) {
            // close skips fields still null, so a failure during open still releases whatever was
            // opened and the allocator.
            close();
            throw e;
        }
    }

    @Nullable
    @Override
    public FileRecordIterator<InternalRow> readBatch() throws IOException {
        // Returns null once the stream has no more batches, which marks the end of the file.
        if (!arrowReader.loadNextBatch()) {
            return null;
        }
        Iterator<InternalRow> rows =
                batchReader.readBatch(arrowReader.getVectorSchemaRoot()).iterator();
        // Example: with batches of 100 rows, the second batch starts at 100, and nextPosition
        // moves to 200.
        long firstPosition = nextPosition;
        nextPosition += arrowReader.getVectorSchemaRoot().getRowCount();
        return new FileRecordIterator<InternalRow>() {
            // Starts one before the batch, so after the first next() the returned position is the
            // first row's, e.g. 100.
            private long returned = firstPosition - 1;

            @Override
            public long returnedPosition() {
                return returned;
            }

            @Override
            public Path filePath() {
                return path;
            }

            @Nullable
            @Override
            public InternalRow next() {
                // Signals the end of the batch with null, leaving the position at the last row
                // returned.
                if (!rows.hasNext()) {
                    return null;
                }
                returned++;
                return rows.next();
            }

            @Override
            public void releaseBatch() {}
        };
    }

    @Override
    public void close() throws IOException {
        try {
            // Nulling each closed field means a second close skips them.
            if (arrowReader != null) {
                arrowReader.close();
                arrowReader = null;
            }
            if (fileReader != null) {
                fileReader.close();
                fileReader = null;
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            // Runs even when closing the stream or file fails.
            allocator.close();
        }
    }
}
