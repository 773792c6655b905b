/*
 * Builds an OdpsSupplier from the options, then picks the schema-aware or schema-less sync target
 * by SCHEMA_ENABLED. Both targets get the same supplier and the raw option map.
 */
package org.apache.paimon.maxcompute;

import java.util.Map;

import org.apache.paimon.catalog.MetadataSyncTarget;
import org.apache.paimon.options.ConfigOption;
import org.apache.paimon.options.ConfigOptions;
import org.apache.paimon.options.Options;

/** Creates the MaxCompute sync target that the catalog options ask for. */
public class MaxComputeSyncTargetFactory {

    public static final ConfigOption<Boolean> SCHEMA_ENABLED =
            ConfigOptions.key("maxcompute.schema-enabled")
                    .booleanType()
                    .defaultValue(false)
                    .withDescription(
                            "Whether the MaxCompute project has schemas: each database is then "
                                    + "a schema, else all tables are in the default schema.");

    public MetadataSyncTarget create(Map<String, String> options) {
        // The supplier is built first, so a missing endpoint or project fails before any target is
        // chosen.
        OdpsSupplier odpsSupplier = new OdpsSupplier(options);
        // An absent key falls back to the default, false, which selects the target without
        // schemas.
        return Options.fromMap(options).get(SCHEMA_ENABLED)
                ? new MaxComputeSchemaSyncTarget(odpsSupplier, options)
                : new MaxComputeNoSchemaSyncTarget(odpsSupplier, options);
    }
}
