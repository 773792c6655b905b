// Stand-in for the stream engine's SchemaChangeListener (the engine is served by no registry): the
// engine calls it with each schema change of a sink's table.
package org.apache.flink.table.connector.sink.evolution;

import java.io.Serializable;

public interface SchemaChangeListener extends Serializable {

    void onTableChanged(SchemaChangeEvent event);
}
