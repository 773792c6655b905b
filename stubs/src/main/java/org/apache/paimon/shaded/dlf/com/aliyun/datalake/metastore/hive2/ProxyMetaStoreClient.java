/*
 * Stand-in for the DLF metastore client, whose service can't be had here. It is Hive's own
 * HiveMetaStoreClient over an embedded metastore in Derby. The database is the Hive setting
 * javax.jdo.option.ConnectionURL (for example jdbc:derby:/path/to/db;create=true); unset, it is
 * one in-memory database shared by the whole JVM. Like the DLF service, it gives each database and
 * table a uuid when it creates it, in the parameters databaseUuid and tableUuid (Hive's own
 * default database gets one when the client starts).
 */
package org.apache.paimon.shaded.dlf.com.aliyun.datalake.metastore.hive2;

import static org.apache.hadoop.hive.metastore.MetaStoreUtils.DEFAULT_DATABASE_NAME;

import java.util.HashMap;
import java.util.UUID;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaHookLoader;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.EnvironmentContext;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.thrift.TException;

/** Hive 2.3 builds its client proxy from the class's own interfaces: IMetaStoreClient is named again. */
public class ProxyMetaStoreClient extends HiveMetaStoreClient implements IMetaStoreClient {

    public static final String DATABASE_UUID = "databaseUuid";
    public static final String TABLE_UUID = "tableUuid";

    public ProxyMetaStoreClient(HiveConf conf, HiveMetaHookLoader hookLoader, Boolean allowEmbedded)
            throws TException {
        // The allowEmbedded argument is ignored and true is always passed, because the settings
        // from embedded() force a local metastore; Hive's own HiveMetaStoreClient, given false
        // with no metastore uris, throws instead of starting one.
        super(embedded(conf), hookLoader, true);
        // Hive makes its default database itself; it gets a uuid as the databases made here do.
        Database db = getDatabase(DEFAULT_DATABASE_NAME);
        if (addUuid(db)) {
            alterDatabase(db.getName(), db);
        }
    }

    public ProxyMetaStoreClient(HiveConf conf) throws TException {
        this(conf, null, true);
    }

    private static HiveConf embedded(HiveConf given) {
        HiveConf conf = new HiveConf(given);
        conf.set("hive.metastore.uris", "");
        String url = conf.get("javax.jdo.option.ConnectionURL", "");
        if (url.isEmpty() || url.contains("databaseName=metastore_db")) {
            // Hive's default is a metastore_db folder in the working directory.
            conf.set("javax.jdo.option.ConnectionURL", "jdbc:derby:memory:dlf-metastore;create=true");
        }
        conf.set("datanucleus.schema.autoCreateAll", "true");
        conf.set("hive.metastore.schema.verification", "false");
        // The default proxy class lives in hive-exec, which is not on the class path.
        conf.set(
                "hive.metastore.expression.proxy",
                "org.apache.hadoop.hive.metastore.DefaultPartitionExpressionProxy");
        return conf;
    }

    @Override
    public void createDatabase(Database db) throws TException {
        addUuid(db);
        super.createDatabase(db);
    }

    /** Gives the database a uuid unless it has one; true when it was given one. */
    private static boolean addUuid(Database db) {
        if (db.getParameters() == null) {
            db.setParameters(new HashMap<>());
        }
        return db.getParameters().putIfAbsent(DATABASE_UUID, UUID.randomUUID().toString()) == null;
    }

    @Override
    public void createTable(Table tbl, EnvironmentContext envContext) throws TException {
        if (tbl.getParameters() == null) {
            tbl.setParameters(new HashMap<>());
        }
        tbl.getParameters()
                .put(DATABASE_UUID, getDatabase(tbl.getDbName()).getParameters().get(DATABASE_UUID));
        tbl.getParameters().putIfAbsent(TABLE_UUID, UUID.randomUUID().toString());
        super.createTable(tbl, envContext);
    }
}
