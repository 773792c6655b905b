package org.apache.paimon.maxcompute;

import java.util.Map;

import org.apache.paimon.catalog.Identifier;
import org.apache.paimon.table.FileStoreTable;

/**
 * Entry-point for Paimon MaxCompute external table which enables MaxCompute schema.
 *
 * <p>Each database is mapped to a sub-schema of the current project. The 'default' sub-schema is
 * never created or dropped.
 */
public class MaxComputeSchemaSyncTarget extends AbstractMaxComputeSyncTarget {

    private static final long serialVersionUID = 1L;

    public static final String DEFAULT_SCHEMA = "default";

    public MaxComputeSchemaSyncTarget(OdpsSupplier odpsSupplier, Map<String, String> options) {
        super(odpsSupplier, options);
    }

    @Override
    public void createDatabase(String name) {
        // "default" is compared case-insensitively and is never created, nor dropped in
        // dropDatabase.
        if (!name.equalsIgnoreCase(DEFAULT_SCHEMA)) {
            runOdpsSql(String.format("CREATE SCHEMA %s;", quoteIdentifier(name)));
        }
    }

    @Override
    public void dropDatabase(String name) {
        if (!name.equalsIgnoreCase(DEFAULT_SCHEMA)) {
            runOdpsSql(String.format("DROP SCHEMA %s;", quoteIdentifier(name)));
        }
    }

    /** Quotes a name as a backtick-delimited SQL identifier. */
    private static String quoteIdentifier(String name) {
        // Same quoting as in the base class. Example: a`b becomes `a``b`.
        return "`" + name.replace("`", "``") + "`";
    }

    @Override
    public void repairDatabase(String databaseName) {
        // Creates the schema only when it is missing. An existing schema is left as it is.
        if (!uncheck(() -> odps().schemas().exists(databaseName))) {
            createDatabase(databaseName);
        }
    }

    @Override
    public void repairTable(Identifier identifier, FileStoreTable table) {
        // The schema must exist before the base repair runs, because it switches to this
        // database's schema before creating the table.
        if (!uncheck(() -> odps().schemas().exists(identifier.getDatabaseName()))) {
            createDatabase(identifier.getDatabaseName());
        }
        super.repairTable(identifier, table);
    }

    @Override
    protected void setOdpsCurrentSchema(String databaseName) {
        odps().setCurrentSchema(databaseName);
    }
}
