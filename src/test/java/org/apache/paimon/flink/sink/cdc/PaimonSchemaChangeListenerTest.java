/*
 * Tests PaimonSchemaChangeListener against a file system catalog. Each test starts from a fresh
 * table with id BIGINT NOT NULL as primary key and a INT. It sends Flink schema change events that
 * carry the full desired schema, then reloads the table to check the committed Paimon schema,
 * whose id counts the commits. The helpers build these full schemas from name and type pairs. A
 * new listener is created for every event, so only the catalog, not listener state, carries
 * changes from one event to the next.
 */
package org.apache.paimon.flink.sink.cdc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.connector.sink.evolution.AlterTableAddColumnEvent;
import org.apache.flink.table.connector.sink.evolution.AlterTableModifyColumnTypeEvent;
import org.apache.flink.table.connector.sink.evolution.SchemaChangeEvent;
import org.apache.flink.table.data.ColumnSpec;
import org.apache.flink.table.data.SchemaSpec;
import org.apache.flink.table.types.DataType;
import org.apache.paimon.catalog.Catalog;
import org.apache.paimon.catalog.CatalogLoader;
import org.apache.paimon.catalog.FileSystemCatalogLoader;
import org.apache.paimon.catalog.Identifier;
import org.apache.paimon.fs.Path;
import org.apache.paimon.fs.local.LocalFileIO;
import org.apache.paimon.options.Options;
import org.apache.paimon.schema.Schema;
import org.apache.paimon.schema.TableSchema;
import org.apache.paimon.table.FileStoreTable;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PaimonSchemaChangeListenerTest {

    @TempDir File dir;

    private final Identifier identifier = Identifier.create("db", "t");
    /**
     * Shared by every listener and by schema(), so both work on the same table directory.
     */
    private CatalogLoader loader;

    /**
     * Runs before each test in a new temp directory, so the table always starts at schema id 0.
     */
    @BeforeEach
    void createTable() throws Exception {
        loader =
                new FileSystemCatalogLoader(
                        LocalFileIO.create(), new Path(dir.toURI()), new Options());
        Catalog catalog = loader.load();
        catalog.createDatabase("db", false);
        catalog.createTable(
                identifier,
                Schema.newBuilder()
                        .column("id", org.apache.paimon.types.DataTypes.BIGINT().notNull())
                        .column("a", org.apache.paimon.types.DataTypes.INT())
                        .primaryKey("id")
                        .build(),
                false);
    }

    @Test
    void addColumnAddsAndMovesColumns() {
        // Adds column r, a row with one field x, which commits schema id 1.
        listener(false).onTableChanged(new AlterTableAddColumnEvent(withR(DataTypes.INT())));
        // r is unchanged, although its nested field ids differ from the table's.
        SchemaSpec newSchema =
                schema("id", DataTypes.BIGINT().notNull(), "b", DataTypes.STRING(), "a",
                        DataTypes.INT(), "r", DataTypes.ROW(DataTypes.FIELD("x", DataTypes.INT())));
        // The target schema places the new column b between id and a, so the listener must both
        // add b and move it there.
        listener(false).onTableChanged(new AlterTableAddColumnEvent(newSchema));
        assertEquals("[id, b, a, r]", schema().fieldNames().toString());
        // Two commits after creation: one for r, and one for b together with its move.
        assertEquals(2, schema().id());
        // Index 1 holds b after the move, and the Flink STRING type arrives as Paimon STRING.
        assertEquals("STRING", schema().fields().get(1).type().toString());
    }

    @Test
    void modifyTypeChangesTypeUnlessItNormalizesToTheTableType() {
        // Widening a from INT to BIGINT is committed.
        listener(false).onTableChanged(modifyA(DataTypes.BIGINT()));
        assertEquals("BIGINT", schema().fields().get(1).type().toString());

        // With normalization on, INT is taken as matching the table's BIGINT, so the type stays
        // unchanged.
        listener(true).onTableChanged(modifyA(DataTypes.INT()));
        assertEquals("BIGINT", schema().fields().get(1).type().toString());
        // A narrower type is skipped, not committed.
        listener(false).onTableChanged(modifyA(DataTypes.INT()));
        assertEquals("BIGINT", schema().fields().get(1).type().toString());
    }

    @Test
    void unsupportedChangesFailWithNothingCommitted() {
        // Brings the schema to id 1, so the final check shows that none of the failing events
        // below commits anything.
        listener(false).onTableChanged(new AlterTableAddColumnEvent(withR(DataTypes.INT())));
        // An anonymous event type that the listener does not handle.
        SchemaChangeEvent other = new SchemaChangeEvent() {};
        assertThrows(
                UnsupportedOperationException.class, () -> listener(false).onTableChanged(other));
        assertThrows(
                UnsupportedOperationException.class,
                () -> listener(false).onTableChanged(modifyA(DataTypes.BOOLEAN())));
        // Targets the nested field r.x rather than a top-level column.
        SchemaChangeEvent nested = new AlterTableModifyColumnTypeEvent(withR(DataTypes.STRING()));
        assertThrows(
                UnsupportedOperationException.class, () -> listener(false).onTableChanged(nested));
        // Still 1, because each rejected event throws before anything is written.
        assertEquals(1, schema().id());

        NullPointerException e =
                assertThrows(
                        NullPointerException.class,
                        () -> new PaimonSchemaChangeListener(null, identifier, false));
        assertEquals(
                "Currently VVR CTAS/CDAS cannot support Paimon temporary tables. "
                        + "Please use Paimon catalog tables instead.",
                e.getMessage());
    }

    /**
     * normalize goes straight to the listener's constructor and is switched on only where
     * normalized types are compared.
     */
    private PaimonSchemaChangeListener listener(boolean normalize) {
        return new PaimonSchemaChangeListener(loader, identifier, normalize);
    }

    private static SchemaSpec withR(DataType x) {
        return schema(
                "id", DataTypes.BIGINT().notNull(), "a", DataTypes.INT(),
                "r", DataTypes.ROW(DataTypes.FIELD("x", x)));
    }

    private static AlterTableModifyColumnTypeEvent modifyA(
            DataType type) {
        return new AlterTableModifyColumnTypeEvent(
                schema("id", DataTypes.BIGINT().notNull(), "a", type));
    }

    /**
     * Takes alternating column names and Flink types. An odd argument count runs past the end of
     * the array, and a value in the wrong position fails its cast.
     */
    private static SchemaSpec schema(Object... namesAndTypes) {
        List<ColumnSpec> columns = new ArrayList<>();
        for (int i = 0; i < namesAndTypes.length; i += 2) {
            columns.add(
                    new ColumnSpec(
                            (String) namesAndTypes[i],
                            (DataType) namesAndTypes[i + 1]));
        }
        return new SchemaSpec(columns);
    }

    /**
     * Loads the table anew through the catalog on every call, so it returns the latest committed
     * schema. The checked not-exist exception is wrapped so the method can be used inside
     * assertions.
     */
    private TableSchema schema() {
        try {
            return ((FileStoreTable) loader.load().getTable(identifier)).schema();
        } catch (Catalog.TableNotExistException e) {
            throw new RuntimeException(e);
        }
    }
}
