/*
 * Factory keyed by the identifier "parquet" that builds a fresh AliParquetFileFormat from the
 * supplied format context on each create call, keeping no state between calls.
 */
package org.apache.paimon.format.parquet;

import org.apache.paimon.format.FileFormatFactory;

/** AliParquet {@link FileFormatFactory} for "parquet". */
public class AliParquetFileFormatFactory implements FileFormatFactory {

    public static final String IDENTIFIER = "parquet";

    @Override
    public String identifier() {
        return IDENTIFIER;
    }

    @Override
    public AliParquetFileFormat create(FormatContext formatContext) {
        return new AliParquetFileFormat(formatContext);
    }
}
