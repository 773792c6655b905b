/*
 * Turns schema change events into Paimon schema changes and commits them to one table through a
 * catalog. For each event it re-reads the table's current schema and diffs it against the event's
 * new schema. The diff becomes a list of column additions, type updates and position moves. Type
 * updates are then screened, and the whole list is committed in one alterTable call. Only
 * add-column and modify-column-type events are accepted; any other event throws before anything is
 * read or changed. The lazily loaded catalog is the only state kept between events.
 */
package org.apache.paimon.flink.sink.cdc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.flink.table.connector.sink.evolution.AlterTableAddColumnEvent;
import org.apache.flink.table.connector.sink.evolution.AlterTableModifyColumnTypeEvent;
import org.apache.flink.table.connector.sink.evolution.SchemaChangeEvent;
import org.apache.flink.table.connector.sink.evolution.SchemaChangeListener;
import org.apache.flink.table.data.ColumnSpec;
import org.apache.flink.table.data.SchemaSpec;
import org.apache.paimon.catalog.Catalog;
import org.apache.paimon.catalog.CatalogLoader;
import org.apache.paimon.catalog.Identifier;
import org.apache.paimon.flink.LogicalTypeConversion;
import org.apache.paimon.flink.action.cdc.TypeMapping;
import org.apache.paimon.flink.sink.TypeNormalizationUtils;
import org.apache.paimon.schema.SchemaChange;
import org.apache.paimon.schema.TableSchema;
import org.apache.paimon.table.FileStoreTable;
import org.apache.paimon.types.DataField;
import org.apache.paimon.types.DataType;
import org.apache.paimon.utils.Preconditions;

/** Listens to schema change events and commits the changes to Paimon table. */
public class PaimonSchemaChangeListener implements SchemaChangeListener {

    private static final long serialVersionUID = 2L;

    private final CatalogLoader catalogLoader;
    private final Identifier identifier;
    private final boolean enableTypeNormalization;

    /**
     * Transient, so it is null after the listener is deserialized; onTableChanged loads it on the
     * first event and reuses it after that.
     */
    private transient Catalog catalog;

    public PaimonSchemaChangeListener(
            CatalogLoader catalogLoader,
            Identifier identifier,
            boolean enableTypeNormalization) {
        this.catalogLoader =
                Preconditions.checkNotNull(
                        catalogLoader,
                        "Currently VVR CTAS/CDAS cannot support Paimon temporary tables. "
                                + "Please use Paimon catalog tables instead.");
        this.identifier = identifier;
        this.enableTypeNormalization = enableTypeNormalization;
    }

    @Override
    public void onTableChanged(SchemaChangeEvent event) {
        if (catalog == null) {
            catalog = catalogLoader.load();
        }

        TableSchema schema;
        try {
            // The schema is read anew on every event, so the diff is taken against what is
            // committed now, including changes made by earlier events.
            schema = ((FileStoreTable) catalog.getTable(identifier)).schema();
        } catch (Catalog.TableNotExistException e) {
            throw new RuntimeException("Table does not exist. This is unexpected.", e);
        }
        List<SchemaChange> schemaChanges;
        if (event instanceof AlterTableAddColumnEvent) {
            AlterTableAddColumnEvent addColumnEvent = (AlterTableAddColumnEvent) event;
            schemaChanges = extractSchemaChanges(schema, addColumnEvent.getNewSchema());
        } else if (event instanceof AlterTableModifyColumnTypeEvent) {
            AlterTableModifyColumnTypeEvent modifyColumnTypeEvent =
                    (AlterTableModifyColumnTypeEvent) event;
            schemaChanges = extractSchemaChanges(schema, modifyColumnTypeEvent.getNewSchema());
        } else {
            throw new UnsupportedOperationException(
                    "Currently VVR Paimon connector only supports adding columns and modifying column types. "
                            + "Unsupported schema change event: "
                            + event.toString());
        }
        // Runs before alterTable so an unconvertible type change fails the whole event and nothing
        // is committed, and a narrowing one is dropped from the list.
        verifyColumnTypeChanges(schema, schemaChanges);
        try {
            // The list goes to the catalog as it stands after verification and may be empty; false
            // makes a missing table an error.
            catalog.alterTable(identifier, schemaChanges, false);
        } catch (Exception e) {
            throw new RuntimeException("Failed to commit schema changes", e);
        }
    }

    private List<SchemaChange> extractSchemaChanges(
            TableSchema currentSchema, SchemaSpec newSchema) {
        // Normalizing first means both the type comparison and the types of added columns use the
        // normalized schema.
        if (enableTypeNormalization) {
            newSchema = TypeNormalizationUtils.getNormalizedSchemaSpec(newSchema);
        }

        // Maps each existing field name to its type, so every incoming column is looked up by
        // name.
        Map<String, DataType> oldFields = new HashMap<>();
        for (DataField field : currentSchema.fields()) {
            oldFields.put(field.name(), field.type());
        }

        List<SchemaChange> changes = new ArrayList<>();
        for (ColumnSpec column : newSchema.getColumns()) {
            // Existing columns are compared ignoring nullability and nested field ids (the event's
            // types number their fields anew), so a nullability-only difference yields no change.
            // Columns absent from the new schema produce no change either.
            if (oldFields.containsKey(column.getName())) {
                DataType oldType = oldFields.get(column.getName());
                DataType newType =
                        LogicalTypeConversion.toDataType(column.getDataType().getLogicalType());
                if (!oldType.copy(true).equalsIgnoreFieldId(newType.copy(true))) {
                    changes.add(SchemaChange.updateColumnType(column.getName(), newType));
                }
            } else {
                // A new column is added with its converted type and no position of its own; its
                // place comes from the moves built below, which are appended after all adds and
                // type updates, so the column exists when a move names it.
                changes.add(
                        SchemaChange.addColumn(
                                column.getName(),
                                LogicalTypeConversion.toDataType(
                                        column.getDataType().getLogicalType())));
            }
        }
        // Positions are rewritten when the new schema has fewer columns, or when any current field
        // name differs from the new name at the same index. For example, current [a, b] and new
        // [a, b, c] match at indexes 0 and 1, so c just gets appended and no moves are added.
        boolean shouldChangePositions = false;
        if (currentSchema.fields().size() <= newSchema.getColumns().size()) {
            for (int i = 0; i < currentSchema.fields().size(); i++) {
                if (!currentSchema.fieldNames().get(i).equals(newSchema.getColumnNames().get(i))) {
                    shouldChangePositions = true;
                    break;
                }
            }
        } else {
            shouldChangePositions = true;
        }

        if (shouldChangePositions) {
            List<String> newColumnNames = newSchema.getColumnNames();
            // A Move.first is added only when the leading column differs; later columns are all
            // placed relative to their predecessor.
            if (!currentSchema.fieldNames().get(0).equals(newColumnNames.get(0))) {
                changes.add(
                        SchemaChange.updateColumnPosition(
                                SchemaChange.Move.first(newColumnNames.get(0))));
            }

            // Chains every column after the one before it in the new order, including columns
            // already in place. For example, current [a, b, c] and new [a, x, b, c] differ at
            // index 1. Since a stays first, this adds x after a, b after x, and c after b, which
            // rebuilds the new order exactly.
            for (int i = 1; i < newColumnNames.size(); i++) {
                changes.add(
                        SchemaChange.updateColumnPosition(
                                SchemaChange.Move.after(
                                        newColumnNames.get(i), newColumnNames.get(i - 1))));
            }
        }

        return changes;
    }

    /**
     * Rejects type changes on top-level columns that canConvert reports as EXCEPTION and drops
     * those it reports as IGNORE (narrowing types); conversions are let through.
     */
    private void verifyColumnTypeChanges(
            TableSchema currentSchema, List<SchemaChange> schemaChanges) {
        // An explicit iterator is used so that ignored changes can be removed from the list while
        // it is being scanned.
        for (Iterator<SchemaChange> it = schemaChanges.iterator(); it.hasNext(); ) {
            SchemaChange schemaChange = it.next();
            if (schemaChange instanceof SchemaChange.UpdateColumnType) {
                SchemaChange.UpdateColumnType updateColumnType =
                        (SchemaChange.UpdateColumnType) schemaChange;
                Preconditions.checkArgument(
                        updateColumnType.fieldNames().length == 1,
                        "Currently Paimon CDC does not support updating nested columns.");
                String fieldName = updateColumnType.fieldNames()[0];
                // The index is taken in the pre-alteration schema. Type updates come only from
                // columns that name an existing field in that schema, so the state check is
                // expected to hold.
                int idx = currentSchema.fieldNames().indexOf(fieldName);
                Preconditions.checkState(
                        idx >= 0,
                        "Field name " + fieldName + " does not exist in table. This is unexpected.");
                DataType oldType = currentSchema.fields().get(idx).type();
                DataType newType = updateColumnType.newDataType();
                // The old and new types are judged under the default type mapping. The result
                // decides whether the whole event fails, the change is dropped, or it is kept.
                UpdatedDataFieldsProcessFunctionBase.ConvertAction action =
                        UpdatedDataFieldsProcessFunction.canConvert(
                                oldType, newType, TypeMapping.defaultMapping());
                if (action == UpdatedDataFieldsProcessFunctionBase.ConvertAction.EXCEPTION) {
                    throw new UnsupportedOperationException(
                            String.format(
                                    "Cannot convert field %s from type %s to %s",
                                    fieldName, oldType, newType));
                } else if (action == UpdatedDataFieldsProcessFunctionBase.ConvertAction.IGNORE) {
                    it.remove();
                }
            }
        }
    }
}
