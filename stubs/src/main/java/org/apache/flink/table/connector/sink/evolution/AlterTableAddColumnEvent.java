// Stand-in for the stream engine's AlterTableAddColumnEvent (the engine is served by no registry):
// columns were added; it carries the table's whole new schema.
package org.apache.flink.table.connector.sink.evolution;

import org.apache.flink.table.data.SchemaSpec;

public class AlterTableAddColumnEvent implements SchemaChangeEvent {

    private static final long serialVersionUID = 1L;

    private final SchemaSpec newSchema;

    public AlterTableAddColumnEvent(SchemaSpec newSchema) {
        this.newSchema = newSchema;
    }

    public SchemaSpec getNewSchema() {
        return newSchema;
    }
}
