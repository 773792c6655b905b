/*
 * A Hive catalog whose metastore client is the shaded ProxyMetaStoreClient, passed to HiveCatalog
 * by class name together with the context's options.
 */
package org.apache.paimon.dlf;

import org.apache.paimon.catalog.CatalogContext;
import org.apache.paimon.fs.FileIO;
import org.apache.paimon.hive.HiveCatalog;
import org.apache.paimon.shaded.dlf.com.aliyun.datalake.metastore.hive2.ProxyMetaStoreClient;
import org.apache.hadoop.hive.conf.HiveConf;

public class DlfCatalog extends HiveCatalog {

    /**
     * Kept so subclasses can reach the full context; DlfSyncCatalogSource hands it on to its
     * loader.
     */
    protected final CatalogContext context;

    DlfCatalog(
            FileIO fileIO,
            HiveConf hiveConf,
            CatalogContext context,
            String warehouse) {
        super(
                fileIO,
                hiveConf,
                ProxyMetaStoreClient.class.getName(),
                context.options(),
                warehouse);
        this.context = context;
    }
}
