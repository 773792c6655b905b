package org.apache.paimon.format.orc.writer;

import java.io.IOException;
import java.io.Serializable;

import org.apache.paimon.shade.org.apache.hadoop.hive.ql.exec.vector.VectorizedRowBatch;
import org.apache.paimon.shade.org.apache.orc.TypeDescription;
import org.apache.paimon.utils.Preconditions;

/** The base class of the vectorizer. */
public abstract class Vectorizer<T> implements Serializable {
    /**
     * Final, so the ORC schema stays fixed for this vectorizer's lifetime.
     */
    private final TypeDescription schema;

    public Vectorizer(TypeDescription schema) {
        // A null schema is rejected here, so getSchema never returns null.
        Preconditions.checkNotNull(schema);
        this.schema = schema;
    }

    /**
     * Returns the same schema instance passed to the constructor.
     */
    public TypeDescription getSchema() {
        return this.schema;
    }

    /**
     * Takes an element of user data type T and stores them in a column of the {@link
     * VectorizedRowBatch}.
     *
     * @param element The user record of data type T.
     * @param batch The Hive VectorizedRowBatch holding the columns.
     * @throws IOException thrown if the record cannot be added.
     */
    public abstract long vectorize(T element, VectorizedRowBatch batch) throws IOException;
}
