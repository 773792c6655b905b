/*
 * Builds, by visiting a Paimon data type, a FieldWriter that copies one value from a DataGetters
 * source (a row or an array) at a given ordinal into one slot of a Hive ColumnVector, and returns
 * a byte estimate for that value. Scalar types share stateless constant lambdas, and decimal and
 * timestamp writers capture their precision and scale. Array, map, multiset and row writers build
 * their child writers once, when the writer is created. At write time they reserve child slots
 * with addChildren, grow the child vectors, and write each element through writeNullable, so child
 * writers never see nulls. The only instance state is the flag that chooses how local-zoned
 * timestamps are written.
 */
package org.apache.paimon.format.orc.writer;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.paimon.data.DataGetters;
import org.apache.paimon.data.Decimal;
import org.apache.paimon.data.InternalArray;
import org.apache.paimon.data.InternalMap;
import org.apache.paimon.data.InternalRow;
import org.apache.paimon.data.Timestamp;
import org.apache.paimon.shade.org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.paimon.shade.org.apache.hadoop.hive.ql.exec.vector.BytesColumnVector;
import org.apache.paimon.shade.org.apache.hadoop.hive.ql.exec.vector.ColumnVector;
import org.apache.paimon.shade.org.apache.hadoop.hive.ql.exec.vector.DecimalColumnVector;
import org.apache.paimon.shade.org.apache.hadoop.hive.ql.exec.vector.DoubleColumnVector;
import org.apache.paimon.shade.org.apache.hadoop.hive.ql.exec.vector.ListColumnVector;
import org.apache.paimon.shade.org.apache.hadoop.hive.ql.exec.vector.LongColumnVector;
import org.apache.paimon.shade.org.apache.hadoop.hive.ql.exec.vector.MapColumnVector;
import org.apache.paimon.shade.org.apache.hadoop.hive.ql.exec.vector.MultiValuedColumnVector;
import org.apache.paimon.shade.org.apache.hadoop.hive.ql.exec.vector.StructColumnVector;
import org.apache.paimon.shade.org.apache.hadoop.hive.ql.exec.vector.TimestampColumnVector;
import org.apache.paimon.types.ArrayType;
import org.apache.paimon.types.BigIntType;
import org.apache.paimon.types.BinaryType;
import org.apache.paimon.types.BooleanType;
import org.apache.paimon.types.CharType;
import org.apache.paimon.types.DataTypeVisitor;
import org.apache.paimon.types.DateType;
import org.apache.paimon.types.DecimalType;
import org.apache.paimon.types.DoubleType;
import org.apache.paimon.types.FloatType;
import org.apache.paimon.types.IntType;
import org.apache.paimon.types.LocalZonedTimestampType;
import org.apache.paimon.types.MapType;
import org.apache.paimon.types.MultisetType;
import org.apache.paimon.types.RowType;
import org.apache.paimon.types.SmallIntType;
import org.apache.paimon.types.TimeType;
import org.apache.paimon.types.TimestampType;
import org.apache.paimon.types.TinyIntType;
import org.apache.paimon.types.VarBinaryType;
import org.apache.paimon.types.VarCharType;
import org.apache.paimon.types.VariantType;

/**
 * Creates the {@link FieldWriter} of a Paimon type. Each writer returns the bytes of the value it
 * wrote: the type's width, or the length of a string or binary, summed over nested values.
 */
public class FieldWriterFactory implements DataTypeVisitor<FieldWriter> {

    /**
     * Shared by CHAR and VARCHAR. The reported size is the length of the encoded byte array, so a
     * string of multi-byte characters counts more than its character count.
     */
    private static final FieldWriter STRING_WRITER =
            (rowId, column, getters, ordinal) ->
                    setBytes(column, rowId, getters.getString(ordinal).toBytes());

    /**
     * Shared by BINARY and VARBINARY. The size is the full length of the array that getBinary
     * returns.
     */
    private static final FieldWriter BYTES_WRITER =
            (rowId, column, getters, ordinal) ->
                    setBytes(column, rowId, getters.getBinary(ordinal));

    /**
     * ORC booleans live in a LongColumnVector as 1 or 0, and each one is counted as a single byte.
     */
    private static final FieldWriter BOOLEAN_WRITER =
            (rowId, column, getters, ordinal) -> {
                ((LongColumnVector) column).vector[rowId] = getters.getBoolean(ordinal) ? 1 : 0;
                return 1;
            };

    /**
     * The integral writers all widen into the long vector's 8-byte slot. The size they report
     * follows the Paimon type's width (1, 2, 4 or 8), not the width of the slot.
     */
    private static final FieldWriter TINYINT_WRITER =
            (rowId, column, getters, ordinal) -> {
                ((LongColumnVector) column).vector[rowId] = getters.getByte(ordinal);
                return Byte.BYTES;
            };

    private static final FieldWriter SMALLINT_WRITER =
            (rowId, column, getters, ordinal) -> {
                ((LongColumnVector) column).vector[rowId] = getters.getShort(ordinal);
                return Short.BYTES;
            };

    private static final FieldWriter INT_WRITER =
            (rowId, column, getters, ordinal) -> {
                ((LongColumnVector) column).vector[rowId] = getters.getInt(ordinal);
                return Integer.BYTES;
            };

    private static final FieldWriter BIGINT_WRITER =
            (rowId, column, getters, ordinal) -> {
                ((LongColumnVector) column).vector[rowId] = getters.getLong(ordinal);
                return Long.BYTES;
            };

    /**
     * The float is widened into the double vector but is still counted as 4 bytes.
     */
    private static final FieldWriter FLOAT_WRITER =
            (rowId, column, getters, ordinal) -> {
                ((DoubleColumnVector) column).vector[rowId] = getters.getFloat(ordinal);
                return Float.BYTES;
            };

    private static final FieldWriter DOUBLE_WRITER =
            (rowId, column, getters, ordinal) -> {
                ((DoubleColumnVector) column).vector[rowId] = getters.getDouble(ordinal);
                return Double.BYTES;
            };

    /**
     * When true, local-zoned timestamps take the same wall-clock path as TimestampType. When
     * false, they are written from their instant.
     */
    private final boolean legacyTimestampLtzType;

    public FieldWriterFactory(boolean legacyTimestampLtzType) {
        this.legacyTimestampLtzType = legacyTimestampLtzType;
    }

    @Override
    public FieldWriter visit(CharType charType) {
        return STRING_WRITER;
    }

    @Override
    public FieldWriter visit(VarCharType varCharType) {
        return STRING_WRITER;
    }

    @Override
    public FieldWriter visit(BooleanType booleanType) {
        return BOOLEAN_WRITER;
    }

    @Override
    public FieldWriter visit(BinaryType binaryType) {
        return BYTES_WRITER;
    }

    @Override
    public FieldWriter visit(VarBinaryType varBinaryType) {
        return BYTES_WRITER;
    }

    @Override
    public FieldWriter visit(TinyIntType tinyIntType) {
        return TINYINT_WRITER;
    }

    @Override
    public FieldWriter visit(SmallIntType smallIntType) {
        return SMALLINT_WRITER;
    }

    @Override
    public FieldWriter visit(IntType intType) {
        return INT_WRITER;
    }

    @Override
    public FieldWriter visit(BigIntType bigIntType) {
        return BIGINT_WRITER;
    }

    @Override
    public FieldWriter visit(FloatType floatType) {
        return FLOAT_WRITER;
    }

    @Override
    public FieldWriter visit(DoubleType doubleType) {
        return DOUBLE_WRITER;
    }

    /** Days since epoch. */
    @Override
    public FieldWriter visit(DateType dateType) {
        // Uses the same path as INT: getInt, widened into the long vector and counted as 4 bytes.
        return INT_WRITER;
    }

    /** Milliseconds of the day. */
    @Override
    public FieldWriter visit(TimeType timeType) {
        // Also goes through getInt and the long vector, counted as 4 bytes.
        return INT_WRITER;
    }

    @Override
    public FieldWriter visit(TimestampType timestampType) {
        // Plain timestamps are always written as wall-clock time, whatever the legacy flag is.
        return timestampWriter(timestampType.getPrecision(), true);
    }

    /** The legacy type stores an instant as ORC's timestamp, by its UTC wall-clock time. */
    @Override
    public FieldWriter visit(LocalZonedTimestampType localZonedTimestampType) {
        // With the flag false, the value goes through the instant path instead.
        return timestampWriter(localZonedTimestampType.getPrecision(), legacyTimestampLtzType);
    }

    @Override
    public FieldWriter visit(VariantType variantType) {
        // This throws when the writer is built, so a schema with a variant field fails in
        // RowDataVectorizer's constructor before any row is written.
        throw new UnsupportedOperationException("Unsupported type: " + variantType);
    }

    @Override
    public FieldWriter visit(DecimalType decimalType) {
        // Precision and scale are read once here. getDecimal then reads every value with them.
        int precision = decimalType.getPrecision();
        int scale = decimalType.getScale();
        return (rowId, column, getters, ordinal) -> {
            Decimal decimal = getters.getDecimal(ordinal, precision, scale);
            ((DecimalColumnVector) column).set(rowId, HiveDecimal.create(decimal.toBigDecimal()));
            // The size depends only on the declared precision, never on the value: 8 bytes when
            // Decimal.isCompact accepts the precision, else 16.
            return Decimal.isCompact(precision) ? 8 : 16;
        };
    }

    @Override
    public FieldWriter visit(ArrayType arrayType) {
        // The element writer is built once here, so an unsupported element type fails now rather
        // than on the first row.
        FieldWriter elementWriter = arrayType.getElementType().accept(this);
        return (rowId, column, getters, ordinal) -> {
            ListColumnVector list = (ListColumnVector) column;
            InternalArray array = getters.getArray(ordinal);
            // This records this row's offset and length in the list vector before any element is
            // written.
            int offset = addChildren(list, rowId, array.size());
            // Must follow addChildren, because childCount has just grown and the slots from offset
            // to offset + size - 1 may lie past the child's current capacity. Passing true keeps
            // elements that earlier rows already wrote.
            list.child.ensureSize(list.childCount, true);
            // An empty array still gets an offset and a length of 0, writes nothing and returns 0.
            return writeElements(elementWriter, list.child, array, offset);
        };
    }

    @Override
    public FieldWriter visit(MapType mapType) {
        // Key and value writers are both built here, once, before any row is written.
        return mapWriter(mapType.getKeyType().accept(this), mapType.getValueType().accept(this));
    }

    /** A multiset is a map from its elements to their counts. */
    @Override
    public FieldWriter visit(MultisetType multisetType) {
        // Each element maps to its count, written with INT_WRITER, so every entry adds 4 bytes on
        // the value side.
        return mapWriter(multisetType.getElementType().accept(this), INT_WRITER);
    }

    @Override
    public FieldWriter visit(RowType rowType) {
        // Writers are built in field order, so writer i matches struct child vector i.
        List<FieldWriter> fieldWriters =
                rowType.getFields().stream()
                        .map(field -> field.type().accept(this))
                        .collect(Collectors.toList());
        return (rowId, column, getters, ordinal) -> {
            ColumnVector[] fields = ((StructColumnVector) column).fields;
            // The field count is passed because getRow needs it to read a nested row.
            InternalRow row = getters.getRow(ordinal, fieldWriters.size());
            int size = 0;
            for (int i = 0; i < fieldWriters.size(); i++) {
                // Each field is null-checked on its own. A null field adds 0 and leaves the other
                // fields untouched.
                size += writeNullable(fieldWriters.get(i), rowId, fields[i], row, i);
            }
            return size;
        };
    }

    /**
     * ORC's timestamp type holds a wall-clock time, written as a local {@link java.sql.Timestamp};
     * its timestamp with local time zone holds the instant.
     */
    private static FieldWriter timestampWriter(int precision, boolean wallClock) {
        // The precision decides how getTimestamp reads the stored value.
        return (rowId, column, getters, ordinal) -> {
            Timestamp timestamp = getters.getTimestamp(ordinal, precision);
            ((TimestampColumnVector) column)
                    .set(
                            rowId,
                            wallClock
                                    ? timestamp.toSQLTimestamp()
                                    : java.sql.Timestamp.from(timestamp.toInstant()));
            // Every timestamp is counted as a fixed 12 bytes, whatever its precision or path.
            return 12;
        };
    }

    private static FieldWriter mapWriter(FieldWriter keyWriter, FieldWriter valueWriter) {
        return (rowId, column, getters, ordinal) -> {
            MapColumnVector vector = (MapColumnVector) column;
            InternalMap map = getters.getMap(ordinal);
            // A single reservation serves both keys and values, so key i and value i share slot
            // offset + i. For example, a 2-entry map added when childCount is 5 uses slots 5 and 6
            // in both vectors.
            int offset = addChildren(vector, rowId, map.size());
            // Both child vectors must grow to the new childCount before writing, and true keeps
            // the entries of earlier rows.
            vector.keys.ensureSize(vector.childCount, true);
            vector.values.ensureSize(vector.childCount, true);
            // The size is the sum over keys plus the sum over values, with null keys or values
            // adding 0.
            return writeElements(keyWriter, vector.keys, map.keyArray(), offset)
                    + writeElements(valueWriter, vector.values, map.valueArray(), offset);
        };
    }

    /** Reserves {@code count} child rows for row {@code rowId}; returns the first one. */
    private static int addChildren(MultiValuedColumnVector vector, int rowId, int count) {
        // Children are appended after every child reserved so far. For example, starting at 0, a
        // row with 3 elements gets offset 0 and length 3 and childCount becomes 3, then the next
        // row with 2 gets offset 3 and length 2 and childCount becomes 5. The child vector is not
        // grown here, so callers call ensureSize afterwards.
        int offset = vector.childCount;
        vector.offsets[rowId] = offset;
        vector.lengths[rowId] = count;
        vector.childCount += count;
        return offset;
    }

    private static int writeElements(
            FieldWriter writer, ColumnVector column, InternalArray array, int offset) {
        int size = 0;
        // Element i goes to child slot offset + i. Its null flag is read from the array itself.
        for (int i = 0; i < array.size(); i++) {
            size += writeNullable(writer, offset + i, column, array, i);
        }
        return size;
    }

    private static int writeNullable(
            FieldWriter writer, int rowId, ColumnVector column, DataGetters getters, int ordinal) {
        // Clearing noNulls is needed as well as setting isNull: the Hive vector consults isNull
        // only when noNulls is false.
        if (getters.isNullAt(ordinal)) {
            column.noNulls = false;
            column.isNull[rowId] = true;
            // A null counts 0 bytes, and the slot's data is left as it was.
            return 0;
        }
        return writer.write(rowId, column, getters, ordinal);
    }

    private static int setBytes(ColumnVector column, int rowId, byte[] bytes) {
        ((BytesColumnVector) column).setVal(rowId, bytes);
        // The size is the byte length handed to the column.
        return bytes.length;
    }
}
