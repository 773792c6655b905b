/*
 * Abstract API group for metadata. Subclasses supply accessors for database, table, function,
 * partition, catalog and optimize operations, on top of the config and client set up through
 * initClient.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.CatalogApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.DatabaseApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.FunctionApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.OptimizeApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.PartitionApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.TableApi;

public abstract class DlfMetaApi extends DlfApi {

    public abstract DatabaseApi getDatabaseApi();

    public abstract TableApi getTableApi();

    public abstract FunctionApi getFunctionApi();

    public abstract PartitionApi getPartitionApi();

    public abstract CatalogApi getCatalogApi();

    public abstract OptimizeApi getOptimizeApi();
}
