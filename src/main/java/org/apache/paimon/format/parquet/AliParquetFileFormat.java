/*
 * Adds no behaviour: it inherits everything from ParquetFileFormat, passing the format context
 * straight through.
 */
package org.apache.paimon.format.parquet;

import org.apache.paimon.format.FileFormatFactory.FormatContext;

/** AliParquet file format: Paimon's {@link ParquetFileFormat}, picked for "parquet". */
public class AliParquetFileFormat extends ParquetFileFormat {

    public AliParquetFileFormat(FormatContext formatContext) {
        super(formatContext);
    }
}
