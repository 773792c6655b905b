/*
 * Converts an internal resource description into the public DlfResource form.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.impl;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.DlfResource;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfInnerResource;

public class DlfResourceUtil {

    /**
     * Maps the catalog UUID to catalogInstanceId but carries database and table by name, not UUID.
     * A null argument throws NullPointerException.
     */
    public static DlfResource fromInnerResource(DlfInnerResource innerResource) {
        // convert DlfInnerResource to DlfResource
        return DlfResource.builder()
                .catalogInstanceId(innerResource.getCatalogUuid())
                .databaseName(innerResource.getDatabaseName())
                .tableName(innerResource.getTableName()).build();
    }
}
