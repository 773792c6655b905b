package org.apache.paimon.format.orc.writer;

import org.apache.paimon.data.DataGetters;
import org.apache.paimon.shade.org.apache.hadoop.hive.ql.exec.vector.ColumnVector;

/** The writer to write a Paimon field. */
public interface FieldWriter {

    /**
     * Write the value of a field to {@link ColumnVector}.
     *
     * @param rowId the row number of the output ColumnVector to write
     * @param column the output ColumnVector to write
     * @param getters the input data
     * @param ordinal the field number of the input data to read
     */
    int write(int rowId, ColumnVector column, DataGetters getters, int ordinal);
}
