package org.apache.paimon.maxcompute;

import java.util.Map;

/**
 * Entry-point for Paimon MaxCompute external table which disables MaxCompute schema. The external
 * table will always be created in the default schema of current project.
 *
 * <p>For MaxCompute project which enables MaxCompute schema, please use {@link
 * MaxComputeSchemaSyncTarget}.
 */
public class MaxComputeNoSchemaSyncTarget extends AbstractMaxComputeSyncTarget {

    private static final long serialVersionUID = 1L;

    public MaxComputeNoSchemaSyncTarget(OdpsSupplier odpsSupplier, Map<String, String> options) {
        super(odpsSupplier, options);
    }

    @Override
    public void createDatabase(String name) {
        // Tables are put directly in the current default namespace. Don't create database here.
    }

    @Override
    public void dropDatabase(String name) {
        // Tables are put directly in the current default namespace. Don't drop database here.
    }

    @Override
    public void repairDatabase(String databaseName) {}

    @Override
    protected void setOdpsCurrentSchema(String databaseName) {
        // The database name is ignored. Every database resolves to the project's default
        // namespace, so tables with the same name in different databases map to the same
        // MaxCompute table.
        odps().setCurrentSchema(null);
    }
}
