/*
 * Rows pass through the vectorizer into one reused VectorizedRowBatch, sized at construction. When
 * the batch fills, it goes to the ORC writer and is reset. close flushes any partial batch before
 * closing the writer. batchBytes covers the rows still in the open batch, so the size check sees
 * data that has not reached the stream yet.
 */
package org.apache.paimon.format.orc.writer;

import java.io.IOException;

import org.apache.paimon.data.InternalRow;
import org.apache.paimon.format.FormatWriter;
import org.apache.paimon.fs.PositionOutputStream;
import org.apache.paimon.shade.org.apache.hadoop.hive.ql.exec.vector.VectorizedRowBatch;
import org.apache.paimon.shade.org.apache.orc.Writer;

/** A {@link FormatWriter} that vectorizes rows into batches and hands them to an ORC writer. */
public class OrcBulkWriter implements FormatWriter {

    private final Writer writer;
    private final Vectorizer<InternalRow> vectorizer;
    private final VectorizedRowBatch rowBatch;
    private final PositionOutputStream underlyingStream;

    /** Bytes of the rows in {@link #rowBatch}, not yet handed to the ORC writer. */
    private long batchBytes;

    public OrcBulkWriter(
            Vectorizer<InternalRow> vectorizer,
            Writer writer,
            PositionOutputStream underlyingStream,
            int batchSize) {
        this.vectorizer = vectorizer;
        this.writer = writer;
        this.underlyingStream = underlyingStream;
        // The batch is built from the vectorizer's schema, so its columns line up with the
        // vectorizer's field writers.
        this.rowBatch = vectorizer.getSchema().createRowBatch(batchSize);
    }

    @Override
    public void addElement(InternalRow element) throws IOException {
        batchBytes += vectorizer.vectorize(element, rowBatch);
        // vectorize has already advanced rowBatch.size, so a full batch is detected right after
        // the row that fills it.
        if (rowBatch.size == rowBatch.getMaxSize()) {
            flush();
        }
    }

    private void flush() throws IOException {
        // An empty batch is skipped, so close after an exact-full flush adds no empty batch.
        if (rowBatch.size != 0) {
            writer.addRowBatch(rowBatch);
            rowBatch.reset();
            // Zeroed because those rows are now covered by the writer's memory estimate or the
            // stream position.
            batchBytes = 0;
        }
    }

    @Override
    public void close() throws IOException {
        // Order matters: closing the writer first would lose the rows still in the batch.
        flush();
        writer.close();
    }

    @Override
    public boolean reachTargetSize(boolean suggestedCheck, long targetSize) throws IOException {
        // When suggestedCheck is false, it returns false without computing the length.
        return suggestedCheck && length() >= targetSize;
    }

    /** Bytes written so far, plus those the ORC writer and the open batch still hold. */
    private long length() throws IOException {
        return underlyingStream.getPos() + writer.estimateMemory() + batchBytes;
    }
}
