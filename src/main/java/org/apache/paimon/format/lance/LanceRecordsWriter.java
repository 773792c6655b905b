/*
 * Writes Paimon rows into a Lance file through Arrow batches. Rows are copied into the current
 * batch by per-field Arrow writers; when the batch reaches batchSize rows, or on close, it is
 * handed to the Lance writer and then freed. The running position is the sum of the buffer sizes
 * of the batches written, which is what the target size check compares against.
 */
package org.apache.paimon.format.lance;

import java.io.IOException;

import com.lancedb.lance.file.LanceFileWriter;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.paimon.arrow.ArrowUtils;
import org.apache.paimon.arrow.writer.ArrowFieldWriter;
import org.apache.paimon.data.InternalRow;
import org.apache.paimon.format.FormatWriter;
import org.apache.paimon.types.RowType;

/** Collects rows into Arrow batches and hands each full batch to a Lance file writer. */
public class LanceRecordsWriter implements FormatWriter, WrittenPosition {

    private final RowType rowType;
    private final int batchSize;
    /**
     * Owns all Arrow memory of this writer; freed in close or when opening the file fails.
     */
    private final RootAllocator allocator = new RootAllocator();
    private final LanceFileWriter fileWriter;
    // A new batch for every flush: Lance may still hold the buffers of the last one.
    private VectorSchemaRoot batch;
    private ArrowFieldWriter[] fieldWriters;
    /**
     * Rows in the current batch; also the index where the next row is written.
     */
    private int rowCount;
    /**
     * Grows only at flush, so rows still in an unflushed batch do not count.
     */
    private long position;

    public LanceRecordsWriter(RowType rowType, int batchSize, String path) throws IOException {
        this.rowType = rowType;
        this.batchSize = batchSize;
        try {
            this.fileWriter = LanceFileWriter.open(path, allocator, null);
        } catch (IOException | RuntimeException e) {
            allocator.close();
            throw e;
        }
    }

    @Override
    public void addElement(InternalRow row) throws IOException {
        // Created lazily, so after a flush no batch exists until the next row arrives.
        if (batch == null) {
            batch = ArrowUtils.createVectorSchemaRoot(rowType, allocator);
            fieldWriters = ArrowUtils.createArrowFieldWriters(batch, rowType);
        }
        for (int i = 0; i < fieldWriters.length; i++) {
            fieldWriters[i].write(rowCount, row, i);
        }
        // Example: with batchSize 3, the third row makes rowCount 3 and flushes; the fourth row
        // opens a new batch.
        if (++rowCount >= batchSize) {
            flush();
        }
    }

    private void flush() throws IOException {
        // Nothing to write when no row arrived since the last flush, e.g. on close right after a
        // full batch.
        if (batch == null) {
            return;
        }
        try {
            batch.setRowCount(rowCount);
            fileWriter.write(batch);
            for (FieldVector vector : batch.getFieldVectors()) {
                // Counts Arrow buffer bytes, not bytes of the Lance file on disk.
                position += vector.getBufferSize();
            }
        } finally {
            // The batch is freed and the count reset even when the write fails.
            batch.close();
            batch = null;
            rowCount = 0;
        }
    }

    /** Bytes of Arrow data handed to Lance so far. */
    @Override
    public Long getPosition() throws IOException {
        return position;
    }

    @Override
    public boolean reachTargetSize(boolean suggestedCheck, long targetSize) throws IOException {
        // Example: with targetSize 128 MB, the writer reports full only when the caller asks for
        // the check and at least that many Arrow bytes have been flushed.
        return suggestedCheck && getPosition() >= targetSize;
    }

    @Override
    public void close() throws IOException {
        try {
            // Flushes the partial last batch first, so no rows are left out of the file.
            flush();
            fileWriter.close();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            allocator.close();
        }
    }
}
