/*
 * Round-trips rows covering every column type through tables in Parquet and ORC format.
 * assertRoundTrip creates a fresh table from a row type and options, writes and commits the rows
 * in one batch, and reads them back. It compares both sides as binary rows, so equality does not
 * depend on how the values were held. ALL_TYPES and allTypesRow supply the shared data and are
 * also used by the native ORC reader test.
 */
package org.apache.paimon.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.paimon.CoreOptions;
import org.apache.paimon.catalog.Catalog;
import org.apache.paimon.catalog.CatalogContext;
import org.apache.paimon.catalog.CatalogFactory;
import org.apache.paimon.catalog.Identifier;
import org.apache.paimon.data.BinaryString;
import org.apache.paimon.data.Decimal;
import org.apache.paimon.data.GenericArray;
import org.apache.paimon.data.GenericMap;
import org.apache.paimon.data.GenericRow;
import org.apache.paimon.data.InternalRow;
import org.apache.paimon.data.Timestamp;
import org.apache.paimon.data.serializer.InternalRowSerializer;
import org.apache.paimon.format.parquet.AliParquetFileFormat;
import org.apache.paimon.fs.Path;
import org.apache.paimon.reader.RecordReader;
import org.apache.paimon.schema.Schema;
import org.apache.paimon.table.Table;
import org.apache.paimon.table.sink.BatchTableCommit;
import org.apache.paimon.table.sink.BatchTableWrite;
import org.apache.paimon.table.sink.BatchWriteBuilder;
import org.apache.paimon.table.source.ReadBuilder;
import org.apache.paimon.types.DataTypes;
import org.apache.paimon.types.RowType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FormatTablesTest {

    @TempDir java.nio.file.Path dir;

    /** Writes the rows into a new table with the options and checks that they read back. */
    public static void assertRoundTrip(
            java.nio.file.Path dir,
            RowType type,
            Map<String, String> options,
            List<InternalRow> rows)
            throws Exception {
        // Other callers pass the same directory, so the catalog and database may already exist.
        Catalog catalog =
                CatalogFactory.createCatalog(CatalogContext.create(new Path(dir.toUri())));
        catalog.createDatabase("db", true);
        // The nanoTime suffix gives each call its own table, since createTable is asked to fail
        // when the name already exists.
        Identifier id = Identifier.create("db", "t" + System.nanoTime());
        Schema.Builder schema = Schema.newBuilder().options(options);
        // The columns copy the row type's names and types in order, with no primary key.
        type.getFields().forEach(field -> schema.column(field.name(), field.type()));
        catalog.createTable(id, schema.build(), false);
        Table table = catalog.getTable(id);
        BatchWriteBuilder builder = table.newBatchWriteBuilder();
        try (BatchTableWrite write = builder.newWrite();
                BatchTableCommit commit = builder.newCommit()) {
            for (InternalRow row : rows) {
                write.write(row);
            }
            // Everything goes into a single commit, so one snapshot holds all the rows.
            commit.commit(write.prepareCommit());
        }
        InternalRowSerializer serializer = new InternalRowSerializer(type);
        List<InternalRow> expected = new ArrayList<>();
        List<InternalRow> actual = new ArrayList<>();
        // Converting both sides through the same serializer makes a GenericRow and the row the
        // reader returns compare by bytes. Each result is copied so that later conversions cannot
        // affect entries already stored.
        rows.forEach(row -> expected.add(serializer.toBinaryRow(row).copy()));
        ReadBuilder read = table.newReadBuilder();
        try (RecordReader<InternalRow> reader =
                read.newRead().createReader(read.newScan().plan())) {
            reader.forEachRemaining(row -> actual.add(serializer.toBinaryRow(row).copy()));
        }
        // List equality also requires the read order to match the write order.
        assertEquals(expected, actual);
    }

    @Test
    void parquetTableRoundTrip() throws Exception {
        // With no options at all, the resolved file format must be AliParquetFileFormat.
        assertInstanceOf(
                AliParquetFileFormat.class,
                FileFormat.fileFormat(new CoreOptions(new HashMap<>())));
        Map<String, String> options = new HashMap<>();
        options.put("file.format", "parquet");
        assertRoundTrip(dir, ALL_TYPES, options, Arrays.asList(allTypesRow(1), allTypesRow(2)));
    }

    /**
     * Twenty-two columns, including array, map, multiset and nested row types and several
     * timestamp precisions.
     */
    public static final RowType ALL_TYPES =
            RowType.of(
                    DataTypes.BOOLEAN(), DataTypes.TINYINT(), DataTypes.SMALLINT(), DataTypes.INT(),
                    DataTypes.BIGINT(), DataTypes.FLOAT(), DataTypes.DOUBLE(),
                    DataTypes.DECIMAL(10, 2), DataTypes.DECIMAL(38, 10), DataTypes.CHAR(3),
                    DataTypes.STRING(), DataTypes.BINARY(2), DataTypes.BYTES(), DataTypes.DATE(),
                    DataTypes.TIME(), DataTypes.TIMESTAMP(3), DataTypes.TIMESTAMP(9),
                    DataTypes.TIMESTAMP_WITH_LOCAL_TIME_ZONE(6), DataTypes.ARRAY(DataTypes.INT()),
                    DataTypes.MAP(DataTypes.STRING(), DataTypes.INT()),
                    DataTypes.MULTISET(DataTypes.STRING()),
                    DataTypes.ROW(DataTypes.INT(), DataTypes.STRING()));

    /**
     * Values follow ALL_TYPES in order and vary with i. For i = 1, the BIGINT is 1L << 41 because
     * + binds before <<, the DATE is 19001 days and the TIME is 3,600,001 milliseconds.
     */
    public static GenericRow allTypesRow(int i) {
        Map<Object, Object> map = new HashMap<>();
        map.put(BinaryString.fromString("k" + i), i);
        // A null map value checks that nulls survive inside maps.
        map.put(BinaryString.fromString("n"), null);
        Map<Object, Object> multiset = new HashMap<>();
        // A multiset is given as a map from element to its count, here 2.
        multiset.put(BinaryString.fromString("m"), 2);
        // The second decimal has 27 integer digits and scale 10, which fits precision 38. The
        // 456000 nanoseconds of the local-time-zone timestamp fit its 6-digit precision.
        return GenericRow.of(
                i % 2 == 0, (byte) i, (short) -i, i, 1L << 40 + i, 1.5f * i, -2.5 * i,
                Decimal.fromBigDecimal(new BigDecimal(i + ".25"), 10, 2),
                Decimal.fromBigDecimal(new BigDecimal("123456789012345678901234567." + i), 38, 10),
                BinaryString.fromString("ab" + i), BinaryString.fromString("text " + i),
                new byte[] {1, (byte) i}, "xyz".getBytes(StandardCharsets.UTF_8), 19000 + i,
                3_600_000 + i, Timestamp.fromEpochMillis(-1234L + i),
                Timestamp.fromEpochMillis(1700000000123L, 456789 + i),
                Timestamp.fromEpochMillis(1700000000123L, 456000),
                new GenericArray(new Object[] {i, null, 3}), new GenericMap(map),
                new GenericMap(multiset), GenericRow.of(null, BinaryString.fromString("r" + i)));
    }

    @Test
    void orcTableRoundTripOverColumnTypes() throws Exception {
        List<InternalRow> rows = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            rows.add(allTypesRow(i));
        }
        // A GenericRow built from only a field count leaves every field null.
        rows.add(new GenericRow(ALL_TYPES.getFieldCount()));
        // ORC's timestamp holds a wall-clock time: write and read it away from UTC
        TimeZone zone = TimeZone.getDefault();
        // The previous zone is restored in finally, so later tests run in the original default
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            // The same rows must round-trip under both settings of the ORC timestamp-ltz legacy
            // option.
            for (String legacy : new String[] {"false", "true"}) {
                Map<String, String> options = new HashMap<>();
                options.put("file.format", "orc");
                // A batch size of 2 splits the six rows into three batches, with row 4 and the
                // all-null row sharing the last one.
                options.put("write.batch-size", "2");
                options.put("orc.timestamp-ltz.legacy.type", legacy);
                assertRoundTrip(dir, ALL_TYPES, options, rows);
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
