/*
 * Checks two size contracts of the ORC write path. RowDataVectorizer.vectorize returns the number
 * of bytes a row added to the batch. A FormatWriter also counts rows still buffered in memory when
 * deciding whether a target size has been reached. The first test drives the vectorizer on a batch
 * directly; the second writes through the orc format factory to a local file.
 */
package org.apache.paimon.format.orc.writer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.apache.paimon.data.BinaryString;
import org.apache.paimon.data.GenericArray;
import org.apache.paimon.data.GenericMap;
import org.apache.paimon.data.GenericRow;
import org.apache.paimon.format.FileFormat;
import org.apache.paimon.format.FormatWriter;
import org.apache.paimon.format.orc.OrcTypeUtil;
import org.apache.paimon.fs.Path;
import org.apache.paimon.fs.PositionOutputStream;
import org.apache.paimon.fs.local.LocalFileIO;
import org.apache.paimon.options.Options;
import org.apache.paimon.shade.org.apache.hadoop.hive.ql.exec.vector.VectorizedRowBatch;
import org.apache.paimon.types.DataTypes;
import org.apache.paimon.types.RowType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OrcWriterContractTest {

    @Test
    void vectorizeReturnsTheBytesItAdded() throws Exception {
        RowType type =
                RowType.of(
                        DataTypes.INT(), DataTypes.STRING(), DataTypes.STRING(),
                        DataTypes.ARRAY(DataTypes.BIGINT()),
                        DataTypes.MAP(DataTypes.STRING(), DataTypes.DOUBLE()),
                        DataTypes.ROW(DataTypes.SMALLINT(), DataTypes.TIMESTAMP()));
        // Built over the ORC schema converted from the same row type, so batch columns line up
        // with the row's fields.
        RowDataVectorizer vectorizer =
                new RowDataVectorizer(
                        OrcTypeUtil.convertToOrcSchema(type), type.getFields(), false);
        // Capacity 4, enough for the two rows added here.
        VectorizedRowBatch batch = vectorizer.getSchema().createRowBatch(4);
        Map<Object, Object> map = new HashMap<>();
        map.put(BinaryString.fromString("key"), 1.0);
        GenericRow row =
                GenericRow.of(
                        7, BinaryString.fromString("abcde"), null,
                        new GenericArray(new Object[] {1L, null, 3L}), new GenericMap(map),
                        GenericRow.of((short) 1, null));
        // int 4, string 5, null 0, two longs 16, key 3 and double 8, smallint 2 and null 0
        assertEquals(38, vectorizer.vectorize(row, batch));
        // One row added, so the batch size is 1.
        assertEquals(1, batch.size);
        // An all-null six-field row adds zero bytes but still takes row 1, whose int column is
        // marked null.
        assertEquals(0, vectorizer.vectorize(new GenericRow(6), batch));
        assertTrue(batch.cols[0].isNull[1]);
    }

    @Test
    void targetSizeCountsTheRowsNotYetHandedToOrc(@TempDir java.nio.file.Path dir)
            throws Exception {
        RowType type = RowType.of(DataTypes.STRING());
        PositionOutputStream out =
                LocalFileIO.create().newOutputStream(new Path(dir.toUri() + "/f.orc"), false);
        // Writer from the orc identifier with default options, writing uncompressed to the stream.
        FormatWriter writer =
                FileFormat.fromIdentifier("orc", new Options())
                        .createWriterFactory(type)
                        .create(out, "none");
        // Stream position before any row, the base for the size target below.
        long before = out.getPos();
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < 1000; i++) {
            value.append('x');
        }
        // 100 rows of 1000 characters each, about 100000 bytes of string data, which need not have
        // reached the stream yet.
        for (int i = 0; i < 100; i++) {
            writer.addElement(GenericRow.of(BinaryString.fromString(value.toString())));
        }
        // With the first argument true, a target of before plus 100000 must count as reached,
        // which holds only if the buffered rows are counted.
        assertTrue(writer.reachTargetSize(true, before + 100_000));
        // With the first argument false the writer reports false, even for a target of 0.
        assertFalse(writer.reachTargetSize(false, 0));
        // The writer is closed before the stream it writes to.
        writer.close();
        out.close();
    }
}
