/*
 * Stand-in for the DLF metadata service, in process. It answers database and table lookups from
 * the DLF metastore stand-in (ProxyMetaStoreClient) over the metastore the settings name: the Hive
 * settings among them, javax.jdo.option.ConnectionURL above all (unset, the JVM's in-memory one).
 * That metastore has no catalogs, so every catalog id reads the same databases. A missing object
 * is answered with the service's code NoSuchObject; a metastore that fails raises TeaException.
 * The token and auth stand-ins answer through it too.
 * It serves no catalog, function, partition or optimize calls (nothing makes them).
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.dlfnext;

import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.AlreadyExistsException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.paimon.shaded.dlf.com.aliyun.datalake.metastore.hive2.ProxyMetaStoreClient;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfMetaApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.CatalogApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.DatabaseApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.FunctionApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.OptimizeApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.PartitionApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.TableApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.Database;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.ResultModel;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.Table;
import org.apache.paimon.shade.dlf_2.com.aliyun.tea.TeaException;
import org.apache.paimon.shade.dlf_2.com.aliyun.teaopenapi.Client;
import org.apache.thrift.TException;

public class DlfNextMetaApi extends DlfMetaApi {
    private static final Map<String, IMetaStoreClient> METASTORES = new ConcurrentHashMap<>();

    interface Lookup<T> {
        T get(IMetaStoreClient metastore) throws TException;
    }

    /**
     * Runs a lookup on the metastore the settings name, opened once per JVM, as one answer.
     */
    static <T> ResultModel<T> answer(Properties settings, Lookup<T> lookup) {
        String requestId = UUID.randomUUID().toString();
        try {
            return new ResultModel<>(true, "OK", "", requestId, lookup.get(metastore(settings)));
        } catch (NoSuchObjectException e) {
            return new ResultModel<>(false, "NoSuchObject", e.getMessage(), requestId, null);
        } catch (AlreadyExistsException e) {
            return new ResultModel<>(false, "AlreadyExists", e.getMessage(), requestId, null);
        } catch (TException e) {
            throw new TeaException(e.getMessage(), e);
        }
    }

    private static IMetaStoreClient metastore(Properties settings) {
        return METASTORES.computeIfAbsent(settings.getProperty("javax.jdo.option.ConnectionURL", ""), url -> {
            HiveConf conf = new HiveConf();
            settings.stringPropertyNames().forEach(key -> conf.set(key, settings.getProperty(key)));
            try {
                return new ProxyMetaStoreClient(conf);
            } catch (TException e) {
                throw new TeaException("Cannot open the metastore " + url, e);
            }
        });
    }

    @Override
    public void initApi() {
        client = new Client(config.getEndpoint());
        metastore(config);
    }

    @Override
    public DatabaseApi getDatabaseApi() {
        return (catalogId, databaseName) ->
                answer(config, metastore -> new Database(metastore.getDatabase(databaseName).getParameters()));
    }

    @Override
    public TableApi getTableApi() {
        return (catalogId, databaseName, tableName) ->
                answer(config, metastore -> new Table(metastore.getTable(databaseName, tableName).getParameters()));
    }

    @Override
    public FunctionApi getFunctionApi() {
        return null;
    }

    @Override
    public PartitionApi getPartitionApi() {
        return null;
    }

    @Override
    public CatalogApi getCatalogApi() {
        return null;
    }

    @Override
    public OptimizeApi getOptimizeApi() {
        return null;
    }
}
