/*
 * Hands each file to a new LanceRecordsReader with the projected row type and read batch size
 * fixed when the factory was built.
 */
package org.apache.paimon.format.lance;

import java.io.IOException;

import org.apache.paimon.data.InternalRow;
import org.apache.paimon.format.FormatReaderFactory;
import org.apache.paimon.reader.FileRecordReader;
import org.apache.paimon.types.RowType;

/** Creates {@link LanceRecordsReader}s that read the projected fields of a Lance file. */
public class LanceReaderFactory implements FormatReaderFactory {

    private final RowType projectedRowType;
    private final int batchSize;

    public LanceReaderFactory(RowType projectedRowType, int batchSize) {
        this.projectedRowType = projectedRowType;
        this.batchSize = batchSize;
    }

    @Override
    public FileRecordReader<InternalRow> createReader(Context context) throws IOException {
        // A new reader per file; only the context's file path is used.
        return new LanceRecordsReader(context.filePath(), projectedRowType, batchSize);
    }
}
