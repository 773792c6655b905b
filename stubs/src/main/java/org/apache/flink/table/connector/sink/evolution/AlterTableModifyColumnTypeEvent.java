// Stand-in for the stream engine's AlterTableModifyColumnTypeEvent (the engine is served by no
// registry): column types were modified; it carries the table's whole new schema.
package org.apache.flink.table.connector.sink.evolution;

import org.apache.flink.table.data.SchemaSpec;

public class AlterTableModifyColumnTypeEvent implements SchemaChangeEvent {

    private static final long serialVersionUID = 1L;

    private final SchemaSpec newSchema;

    public AlterTableModifyColumnTypeEvent(SchemaSpec newSchema) {
        this.newSchema = newSchema;
    }

    public SchemaSpec getNewSchema() {
        return newSchema;
    }
}
