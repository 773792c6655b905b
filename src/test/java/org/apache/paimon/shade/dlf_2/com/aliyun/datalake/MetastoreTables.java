/*
 * Creates, through ProxyMetaStoreClient built from the given HiveConf, a database located at dir
 * and an external table t1 with one int column id under dir/t1. The DLF auth tests call it once
 * and rely on t1 existing there.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.paimon.shaded.dlf.com.aliyun.datalake.metastore.hive2.ProxyMetaStoreClient;

/** Test data: a database holding a table t1 (one int column) in the DLF metastore stand-in. */
public class MetastoreTables {

    public static void create(HiveConf hive, String database, Path dir) throws Exception {
        ProxyMetaStoreClient metastore = new ProxyMetaStoreClient(hive);
        // Empty description and parameters; the database location is the directory's URI.
        metastore.createDatabase(new Database(database, "", dir.toUri().toString(), new HashMap<>()));
        StorageDescriptor sd = new StorageDescriptor();
        sd.setCols(Collections.singletonList(new FieldSchema("id", "int", null)));
        sd.setSerdeInfo(new SerDeInfo());
        sd.setLocation(dir.resolve("t1").toUri().toString());
        // Hive Table arguments in order: owner u, zero create time, access time and retention, no
        // partition keys, no parameters, no view texts, and type EXTERNAL_TABLE.
        metastore.createTable(new Table("t1", database, "u", 0, 0, 0, sd, Collections.emptyList(),
                new HashMap<>(), null, null, "EXTERNAL_TABLE"));
    }
}
