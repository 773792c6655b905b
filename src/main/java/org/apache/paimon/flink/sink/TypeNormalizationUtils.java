/*
 * Rebuilds a Flink schema spec with each column's type widened to its family's widest type,
 * keeping column names and order.
 */
package org.apache.paimon.flink.sink;

import java.util.ArrayList;
import java.util.List;

import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.data.ColumnSpec;
import org.apache.flink.table.data.SchemaSpec;
import org.apache.flink.table.types.DataType;

/**
 * Normalizes column types to the widest type of their family, so that a change within a family
 * needs no schema change: TINYINT, SMALLINT and INT become BIGINT; FLOAT becomes DOUBLE; CHAR and
 * VARCHAR become STRING; BINARY and VARBINARY become BYTES. Nullability is kept; other types stay.
 */
public class TypeNormalizationUtils {

    public static SchemaSpec getNormalizedSchemaSpec(SchemaSpec schema) {
        List<ColumnSpec> columns = new ArrayList<>();
        for (ColumnSpec column : schema.getColumns()) {
            // Only the name and the normalized type are copied into the new column spec.
            columns.add(new ColumnSpec(column.getName(), normalize(column.getDataType())));
        }
        return new SchemaSpec(columns);
    }

    private static DataType normalize(DataType type) {
        DataType normalized;
        switch (type.getLogicalType().getTypeRoot()) {
            case TINYINT:
            case SMALLINT:
            case INTEGER:
                normalized = DataTypes.BIGINT();
                break;
            case FLOAT:
                normalized = DataTypes.DOUBLE();
                break;
            case CHAR:
            case VARCHAR:
                normalized = DataTypes.STRING();
                break;
            case BINARY:
            case VARBINARY:
                normalized = DataTypes.BYTES();
                break;
            default:
                // Returns the given instance itself, so unlisted types such as DECIMAL or
                // TIMESTAMP keep their precision and nullability.
                return type;
        }
        // DataTypes' factories give nullable types, so NOT NULL is put back where the source had
        // it. Example: SMALLINT NOT NULL becomes BIGINT NOT NULL; VARCHAR(10) becomes nullable
        // STRING.
        return type.getLogicalType().isNullable() ? normalized : normalized.notNull();
    }
}
