/*
 * Exposes the "lance" file format to Paimon. Reader and writer factories are created with the
 * context's batch sizes: reads cover only the projected row type, and writes use the full row
 * type. Before writing, validateDataFields walks every field, including nested array elements and
 * row fields, and rejects types the format does not support.
 */
package org.apache.paimon.format.lance;

import java.util.List;

import org.apache.paimon.format.FileFormat;
import org.apache.paimon.format.FileFormatFactory.FormatContext;
import org.apache.paimon.format.FormatReaderFactory;
import org.apache.paimon.format.FormatWriterFactory;
import org.apache.paimon.predicate.Predicate;
import org.apache.paimon.types.ArrayType;
import org.apache.paimon.types.DataField;
import org.apache.paimon.types.DataType;
import org.apache.paimon.types.RowType;

/** Lance {@link FileFormat} for "lance": Lance files written and read through Apache Arrow. */
public class LanceFileFormat extends FileFormat {

    private final FormatContext formatContext;

    public LanceFileFormat(FormatContext formatContext) {
        super(LanceFileFormatFactory.IDENTIFIER);
        this.formatContext = formatContext;
    }

    @Override
    public FormatReaderFactory createReaderFactory(
            RowType dataSchemaRowType, RowType projectedRowType, List<Predicate> filters) {
        // Only the projected row type reaches the reader; the data schema and filters are not
        // used, so filtering happens above the format.
        return new LanceReaderFactory(projectedRowType, formatContext.readBatchSize());
    }

    @Override
    public FormatWriterFactory createWriterFactory(RowType type) {
        return new LanceWriterFactory(type, formatContext.writeBatchSize());
    }

    @Override
    public void validateDataFields(RowType rowType) {
        for (DataField field : rowType.getFields()) {
            validate(field.name(), field.type());
        }
    }

    /**
     * Recursive walk that builds a dotted path for nested row fields. Example: field "a" of type
     * ROW<b MAP<...>> fails with field 'a.b'; ARRAY<MAP<...>> fails under the array field's own
     * name, since arrays add no path segment.
     */
    private static void validate(String name, DataType type) {
        switch (type.getTypeRoot()) {
            case MAP:
            case MULTISET:
            case VARIANT:
                throw new UnsupportedOperationException(
                        "The lance file format does not support type "
                                + type
                                + " of field '"
                                + name
                                + "'.");
            case ARRAY:
                validate(name, ((ArrayType) type).getElementType());
                break;
            case ROW:
                for (DataField field : ((RowType) type).getFields()) {
                    validate(name + "." + field.name(), field.type());
                }
                break;
            // All other types, including scalars, pass.
            default:
        }
    }
}
