/*
 * Round-trips rows of every supported Paimon type through tables whose file.format option is
 * lance, using a local filesystem catalog rooted in a JUnit temp directory. Each test builds a
 * table with create, feeds it rows from row through write, and compares read against expected.
 * Both sides turn rows into BinaryRow through an InternalRowSerializer of the projected type, so
 * list equality compares serialized bytes rather than object identity. read sorts by the first
 * projected field, so every projection used here keeps id at position 0 and passes rows to
 * expected in ascending id. The last test calls validateDataFields directly and then through
 * createTable.
 */
package org.apache.paimon.format.lance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.paimon.catalog.Catalog;
import org.apache.paimon.catalog.CatalogContext;
import org.apache.paimon.catalog.CatalogFactory;
import org.apache.paimon.catalog.Identifier;
import org.apache.paimon.data.BinaryRow;
import org.apache.paimon.data.BinaryString;
import org.apache.paimon.data.Decimal;
import org.apache.paimon.data.GenericArray;
import org.apache.paimon.data.GenericRow;
import org.apache.paimon.data.InternalRow;
import org.apache.paimon.data.Timestamp;
import org.apache.paimon.data.serializer.InternalRowSerializer;
import org.apache.paimon.fs.Path;
import org.apache.paimon.io.DataFileMeta;
import org.apache.paimon.schema.Schema;
import org.apache.paimon.table.Table;
import org.apache.paimon.table.sink.BatchTableCommit;
import org.apache.paimon.table.sink.BatchTableWrite;
import org.apache.paimon.table.sink.BatchWriteBuilder;
import org.apache.paimon.table.source.DataSplit;
import org.apache.paimon.table.source.ReadBuilder;
import org.apache.paimon.table.source.Split;
import org.apache.paimon.types.DataType;
import org.apache.paimon.types.DataTypes;
import org.apache.paimon.types.RowType;
import org.apache.paimon.utils.ProjectedRow;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanceFileFormatTest {

    /**
     * Eighteen fields: every primitive family, a string array and a nested row holding a bigint
     * array. The int projections index these positions; for example 9 is s, 14 is ts and 17 is r.
     */
    private static final RowType TYPE =
            RowType.builder()
                    .field("id", DataTypes.INT().notNull())
                    .field("b", DataTypes.BOOLEAN())
                    .field("ti", DataTypes.TINYINT())
                    .field("si", DataTypes.SMALLINT())
                    .field("bi", DataTypes.BIGINT())
                    .field("f", DataTypes.FLOAT())
                    .field("d", DataTypes.DOUBLE())
                    .field("dec", DataTypes.DECIMAL(20, 3))
                    .field("c", DataTypes.CHAR(3))
                    .field("s", DataTypes.STRING())
                    .field("bin", DataTypes.BINARY(2))
                    .field("vb", DataTypes.BYTES())
                    .field("dt", DataTypes.DATE())
                    .field("t", DataTypes.TIME())
                    .field("ts", DataTypes.TIMESTAMP(6))
                    .field("ltz", DataTypes.TIMESTAMP_WITH_LOCAL_TIME_ZONE(3))
                    .field("arr", DataTypes.ARRAY(DataTypes.STRING()))
                    .field("r", DataTypes.ROW(DataTypes.INT(), DataTypes.ARRAY(DataTypes.BIGINT())))
                    .build();

    @TempDir java.nio.file.Path dir;

    /**
     * Derives every column from id, so distinct ids give distinct rows. For id 2 it yields b true,
     * ti 2, si -2, bi 2000, f 0.5, d -0.25, dec 2.125, c "c2z", dt 19002 and t 3600002. id % 10 is
     * one digit for non-negative ids, so c always fits CHAR(3). The 123_000 nanos make ts use
     * sub-millisecond precision, and the array always ends in a null element.
     */
    private static GenericRow row(int id, String s) {
        return GenericRow.of(id, id % 2 == 0, (byte) id, (short) -id, id * 1000L, id / 4f, -id / 8d,
                Decimal.fromBigDecimal(new BigDecimal(id + ".125"), 20, 3), BinaryString.fromString("c" + id % 10 + "z"),
                s == null ? null : BinaryString.fromString(s), new byte[] {(byte) id, 2}, new byte[] {7, (byte) id},
                19000 + id, 3_600_000 + id, Timestamp.fromEpochMillis(1_700_000_000_000L + id, 123_000),
                Timestamp.fromEpochMillis(1_600_000_000_000L - id),
                new GenericArray(new Object[] {BinaryString.fromString(s), null}),
                GenericRow.of(id, new GenericArray(new long[] {id, -id})));
    }

    /**
     * Builder with one column per TYPE field and no options; callers chain primaryKey or options
     * onto it before create builds it.
     */
    private static Schema.Builder schema() {
        Schema.Builder schema = Schema.newBuilder();
        TYPE.getFields().forEach(f -> schema.column(f.name(), f.type()));
        return schema;
    }

    private Catalog catalog() throws Exception {
        // Every call makes a new catalog over the same temp dir; ignoreIfExists true on
        // createDatabase lets several calls in one test share db.
        Catalog catalog = CatalogFactory.createCatalog(CatalogContext.create(new Path(dir.toString())));
        catalog.createDatabase("db", true);
        return catalog;
    }

    private static Table create(Catalog catalog, String name, Schema.Builder schema) throws Exception {
        Identifier id = Identifier.create("db", name);
        // Makes lance the data file format of every table created here; ignoreIfExists false makes
        // a reused table name fail.
        catalog.createTable(id, schema.option("file.format", "lance").build(), false);
        return catalog.getTable(id);
    }

    /**
     * Writes all rows in a single commit. With compact true it also asks for a full compaction of
     * bucket 0 of the empty partition before prepareCommit, so the compacted result is part of the
     * same commit.
     */
    private static void write(Table table, boolean compact, InternalRow... rows) throws Exception {
        BatchWriteBuilder builder = table.newBatchWriteBuilder();
        try (BatchTableWrite write = builder.newWrite(); BatchTableCommit commit = builder.newCommit()) {
            for (InternalRow row : rows) {
                write.write(row);
            }
            if (compact) {
                write.compact(BinaryRow.EMPTY_ROW, 0, true);
            }
            commit.commit(write.prepareCommit());
        }
    }

    /** Rows read back, as binary rows of the read type, sorted by the first field. */
    private static List<BinaryRow> read(Table table, int[] projection) throws Exception {
        ReadBuilder builder = table.newReadBuilder().withProjection(projection);
        InternalRowSerializer serializer = new InternalRowSerializer(builder.readType());
        List<BinaryRow> rows = new ArrayList<>();
        // copy gives each list entry its own bytes, apart from the serializer's output row.
        builder.newRead().createReader(builder.newScan().plan())
                .forEachRemaining(r -> rows.add(serializer.toBinaryRow(r).copy()));
        // Sorting by field 0 makes the order independent of split and file order; field 0 must be
        // the int id.
        rows.sort((a, b) -> Integer.compare(a.getInt(0), b.getInt(0)));
        return rows;
    }

    private static List<BinaryRow> expected(int[] projection, InternalRow... rows) {
        InternalRowSerializer serializer = new InternalRowSerializer(TYPE.project(projection));
        List<BinaryRow> out = new ArrayList<>();
        for (InternalRow row : rows) {
            // ProjectedRow picks the projected fields, so the expected side goes through the same
            // kind of serializer as read. Rows keep argument order, which matches read only when
            // callers pass them in ascending id.
            out.add(serializer.toBinaryRow(ProjectedRow.from(projection).replaceRow(row)).copy());
        }
        return out;
    }

    /**
     * Identity projection 0 to 17, used to compare whole rows.
     */
    private static int[] all() {
        return IntStream.range(0, TYPE.getFieldCount()).toArray();
    }

    @Test
    void primaryKeyAndAppendTablesRoundTrip() throws Exception {
        Catalog catalog = catalog();
        // id comes first for read's sort; r, s and ts follow out of schema order to check that
        // projection reorders columns.
        int[] projection = {0, 17, 9, 14};
        Table append = create(catalog, "append", schema());
        // Two commits leave the append table with more than one file; row 2 has a null string.
        write(append, false, row(1, "a"), row(2, null));
        write(append, false, row(3, "c"));
        assertEquals(expected(all(), row(1, "a"), row(2, null), row(3, "c")), read(append, all()));
        assertEquals(expected(projection, row(1, "a"), row(2, null), row(3, "c")), read(append, projection));

        // A single fixed bucket puts every key in bucket 0, the bucket that write compacts.
        Table pk = create(catalog, "pk", schema().primaryKey("id").option("bucket", "1"));
        write(pk, false, row(1, "a"), row(2, "b"));
        // The second commit updates key 2, adds key 3, then fully compacts, so reading must show
        // the newest value for key 2.
        write(pk, true, row(2, "new"), row(3, null));
        assertEquals(expected(all(), row(1, "a"), row(2, "new"), row(3, null)), read(pk, all()));
        assertEquals(expected(projection, row(1, "a"), row(2, "new"), row(3, null)), read(pk, projection));
        List<Split> splits = pk.newReadBuilder().newScan().plan().splits();
        List<DataFileMeta> files = ((DataSplit) splits.get(0)).dataFiles();
        // After full compaction the bucket's split holds a single file, and its name shows it was
        // written as lance.
        assertEquals(1, files.size(), "full compaction leaves one file");
        assertTrue(files.get(0).fileName().endsWith(".lance"), files.get(0).fileName());
    }

    @Test
    void writerRollsFilesAtTargetSize() throws Exception {
        // A 1 kb target is far below what 2500 rows take, so the writer must roll to new files
        // within one batch.
        Table table = create(catalog(), "rolled", schema().option("target-file-size", "1 kb"));
        InternalRow[] rows = new InternalRow[2500];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = row(i, "s" + i);
        }
        write(table, false, rows);
        // More than one file in the first split shows rolling happened.
        assertTrue(((DataSplit) table.newReadBuilder().newScan().plan().splits().get(0)).dataFiles().size() > 1);
        // Comparing all 2500 rows shows that rows written after a roll are not lost.
        assertTrue(expected(all(), rows).equals(read(table, all())), "rows of later batches read back");
    }

    @Test
    void rejectsTypesLanceCannotHold() throws Exception {
        LanceFileFormat format = new LanceFileFormat(null);
        // The full test row type, nested arrays and rows included, must pass.
        format.validateDataFields(TYPE);
        DataType map = DataTypes.MAP(DataTypes.STRING(), DataTypes.INT());
        // Maps, multisets and variants are refused at top level and also inside an array or a row.
        DataType[] rejected = {map, DataTypes.MULTISET(DataTypes.INT()), DataTypes.VARIANT(),
                DataTypes.ARRAY(map), DataTypes.ROW(DataTypes.FIELD(0, "m", map))};
        for (DataType type : rejected) {
            Exception e = assertThrows(UnsupportedOperationException.class,
                    () -> format.validateDataFields(RowType.of(new DataType[] {type}, new String[] {"x"})));
            // The message must contain 'x, with a leading quote, so it names the refused field.
            assertTrue(e.getMessage().contains("'x"), e.getMessage());
        }
        Catalog catalog = catalog();
        Schema schema = Schema.newBuilder().column("x", map).option("file.format", "lance").build();
        // Through the catalog the same check surfaces wrapped in a RuntimeException whose cause is
        // the UnsupportedOperationException.
        Exception e = assertThrows(RuntimeException.class,
                () -> catalog.createTable(Identifier.create("db", "map"), schema, false));
        assertTrue(e.getCause() instanceof UnsupportedOperationException, String.valueOf(e.getCause()));
    }
}
