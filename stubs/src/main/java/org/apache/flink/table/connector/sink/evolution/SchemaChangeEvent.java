// Stand-in for the stream engine's SchemaChangeEvent (the engine is served by no registry): a
// change of a table's schema.
package org.apache.flink.table.connector.sink.evolution;

import java.io.Serializable;

public interface SchemaChangeEvent extends Serializable {}
