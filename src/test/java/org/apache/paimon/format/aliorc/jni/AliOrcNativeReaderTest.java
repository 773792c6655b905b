/*
 * Writes an uncompressed ORC file through a Paimon table, finds it on disk and opens it with
 * AliOrcNativeReader. The test checks that the reader reports the schema it was given and, after
 * reading the whole file, the number of rows written. The schema string is built from ALL_TYPES
 * after the refinement the ORC format applies.
 */
package org.apache.paimon.format.aliorc.jni;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.paimon.data.InternalRow;
import org.apache.paimon.format.FormatTablesTest;
import org.apache.paimon.format.orc.OrcFileFormat;
import org.apache.paimon.format.orc.OrcTypeUtil;
import org.apache.paimon.fs.Path;
import org.apache.paimon.fs.SeekableInputStream;
import org.apache.paimon.fs.local.LocalFileIO;
import org.apache.paimon.types.RowType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AliOrcNativeReaderTest {

    @TempDir java.nio.file.Path dir;

    @Test
    void readsAnOrcFilePaimonWrote() throws Exception {
        List<InternalRow> rows = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            rows.add(FormatTablesTest.allTypesRow(i));
        }
        Map<String, String> options = new HashMap<>();
        options.put("file.format", "orc");
        options.put("file.compression", "none");
        // The round trip writes the seven rows and checks them with Paimon's own reader before the
        // native reader is tried.
        FormatTablesTest.assertRoundTrip(dir, FormatTablesTest.ALL_TYPES, options, rows);
        java.nio.file.Path file;
        try (Stream<java.nio.file.Path> files = Files.walk(dir)) {
            // Takes the first ORC file found under the directory, since all rows were committed
            // together.
            file = files.filter(p -> p.toString().endsWith(".orc")).findFirst().get();
        }
        long size = Files.size(file);
        // refineDataType adjusts the row type for ORC before conversion, and the assertion below
        // requires the result to equal the file's schema.
        RowType orcType = (RowType) OrcFileFormat.refineDataType(FormatTablesTest.ALL_TYPES);
        String schema = OrcTypeUtil.convertToOrcSchema(orcType).toString();
        try (SeekableInputStream in = LocalFileIO.create().newInputStream(new Path(file.toUri()))) {
            AliOrcNativeReader reader = new AliOrcNativeReader(in, size, schema, 100);
            assertEquals(schema, reader.fileSchema());
            // No rows are counted before a batch is read.
            assertEquals(0, reader.getRowNumber());
            // The range from 0 to the file size covers the whole file.
            reader.readBatch(0, size);
            // All seven written rows must be counted.
            assertEquals(rows.size(), reader.getRowNumber());
            reader.close();
        }
    }
}
