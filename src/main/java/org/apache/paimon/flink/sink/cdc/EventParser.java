package org.apache.paimon.flink.sink.cdc;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import org.apache.paimon.annotation.Experimental;
import org.apache.paimon.schema.Schema;

/** Interface for parsing CDC event records to {@link CdcRecord} and {@link CdcSchema}. */
@Experimental
public interface EventParser<T> {

    void setRawEvent(T rawEvent);

    /**
     * Parsers that cannot tell the table from the event keep this default, so callers must not
     * rely on it.
     */
    default String parseTableName() {
        throw new UnsupportedOperationException("Table name is not supported in this parser.");
    }

    CdcSchema parseSchemaChange();

    List<CdcRecord> parseRecords();

    /**
     * Empty means the event does not define a new table.
     */
    default Optional<Schema> parseNewTable() {
        return Optional.empty();
    }

    /** A factory to create {@link EventParser}. */
    interface Factory<T> extends Serializable {

        /**
         * The factory is serializable so it can be shipped to tasks; each task creates its own
         * parser there.
         */
        EventParser<T> create();
    }
}
