/*
 * Recursively converts a Paimon DataType to a MaxCompute TypeInfo by its type root. Scalars map
 * one to one. CHAR and VARCHAR keep their length up to fixed limits and become STRING beyond them.
 * ARRAY, MAP and ROW recurse into their parts. Any other root throws, and so does any composite
 * holding an unsupported type at any depth. Nullability is not carried into the result.
 */
package org.apache.paimon.maxcompute;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.paimon.maxcompute.shade.com.aliyun.odps.type.TypeInfo;
import org.apache.paimon.maxcompute.shade.com.aliyun.odps.type.TypeInfoFactory;
import org.apache.paimon.types.ArrayType;
import org.apache.paimon.types.CharType;
import org.apache.paimon.types.DataField;
import org.apache.paimon.types.DataType;
import org.apache.paimon.types.DecimalType;
import org.apache.paimon.types.MapType;
import org.apache.paimon.types.RowType;
import org.apache.paimon.types.VarCharType;

/** Maps Paimon types to MaxCompute types. */
public class MaxComputeTypeUtils {

    /**
     * Both limits are inclusive: CHAR(255) stays a char type, while CHAR(256) becomes STRING.
     */
    private static final int MAX_CHAR_LENGTH = 255;
    private static final int MAX_VARCHAR_LENGTH = 65535;

    /** Longer CHAR and VARCHAR become STRING; types MaxCompute cannot hold are rejected. */
    public static TypeInfo dataTypeToTypeInfo(DataType type) {
        switch (type.getTypeRoot()) {
            case BOOLEAN:
                return TypeInfoFactory.BOOLEAN;
            case TINYINT:
                return TypeInfoFactory.TINYINT;
            case SMALLINT:
                return TypeInfoFactory.SMALLINT;
            case INTEGER:
                return TypeInfoFactory.INT;
            case BIGINT:
                return TypeInfoFactory.BIGINT;
            case FLOAT:
                return TypeInfoFactory.FLOAT;
            case DOUBLE:
                return TypeInfoFactory.DOUBLE;
            case DECIMAL:
                DecimalType decimal = (DecimalType) type;
                // Precision and scale are passed through unchanged.
                return TypeInfoFactory.getDecimalTypeInfo(
                        decimal.getPrecision(), decimal.getScale());
            case CHAR:
                int charLength = ((CharType) type).getLength();
                return charLength <= MAX_CHAR_LENGTH
                        ? TypeInfoFactory.getCharTypeInfo(charLength)
                        : TypeInfoFactory.STRING;
            case VARCHAR:
                int length = ((VarCharType) type).getLength();
                // VARCHAR(65535) stays a varchar type, while VARCHAR(65536) becomes STRING.
                return length <= MAX_VARCHAR_LENGTH
                        ? TypeInfoFactory.getVarcharTypeInfo(length)
                        : TypeInfoFactory.STRING;
            case BINARY:
            case VARBINARY:
                // Fixed and variable binary both map to one BINARY type, and their declared length
                // is dropped.
                return TypeInfoFactory.BINARY;
            case DATE:
                return TypeInfoFactory.DATE;
            // A timestamp without time zone maps to TIMESTAMP_NTZ, while a local-zoned one maps to
            // TIMESTAMP.
            case TIMESTAMP_WITHOUT_TIME_ZONE:
                return TypeInfoFactory.TIMESTAMP_NTZ;
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                return TypeInfoFactory.TIMESTAMP;
            case ARRAY:
                // A failure in the element type escapes from here. For example, ARRAY<TIME> throws
                // because TIME reaches the default branch.
                return TypeInfoFactory.getArrayTypeInfo(
                        dataTypeToTypeInfo(((ArrayType) type).getElementType()));
            case MAP:
                MapType map = (MapType) type;
                return TypeInfoFactory.getMapTypeInfo(
                        dataTypeToTypeInfo(map.getKeyType()),
                        dataTypeToTypeInfo(map.getValueType()));
            case ROW:
                List<DataField> fields = ((RowType) type).getFields();
                // Names and types come from two passes over the same field list, so their
                // positions line up.
                return TypeInfoFactory.getStructTypeInfo(
                        fields.stream().map(DataField::name).collect(Collectors.toList()),
                        fields.stream()
                                .map(f -> dataTypeToTypeInfo(f.type()))
                                .collect(Collectors.toList()));
            // Any root not listed above, such as TIME or MULTISET, ends here.
            default:
                throw new UnsupportedOperationException(
                        "Paimon MaxCompute currently does not support the type " + type + ".");
        }
    }
}
