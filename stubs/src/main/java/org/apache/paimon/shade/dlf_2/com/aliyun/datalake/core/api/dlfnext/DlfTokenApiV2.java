/*
 * Stand-in for the DLF token service, in process, beside the metadata stand-in DlfNextMetaApi and
 * over the same metastore. It issues fresh temporary credentials (key, secret, security token,
 * expiration after the asked duration, one hour by default) to a user on a catalog, a database or
 * a table, named by names or by uuids, and registers them with the STS stand-in RamHelper. A
 * database or table that isn't there is answered with the code NoSuchObject.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.dlfnext;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfTokenApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.DataTokenApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.GetDataTokenByNameResponseBody;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.GetDataTokenResponseBody.GetDataTokenResponseBodyCredentials;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.ResultModel;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.ram.RamHelper;
import org.apache.paimon.shade.dlf_2.com.aliyun.teaopenapi.Client;
import org.apache.thrift.TException;

public class DlfTokenApiV2 extends DlfTokenApi implements DataTokenApi {

    interface Parameters {
        Map<String, String> of(String name) throws TException;
    }

    @Override
    public void initApi() {
        client = new Client(config.getEndpoint());
    }

    @Override
    public DataTokenApi getDataTokenApi() {
        return this;
    }

    @Override
    public ResultModel<GetDataTokenByNameResponseBody> getDataTokenByName(String userName, String catalogId,
            String databaseName, String tableName, Long durationSeconds) {
        return DlfNextMetaApi.answer(config, metastore -> {
            GetDataTokenByNameResponseBody body = new GetDataTokenByNameResponseBody();
            if (databaseName != null) {
                body.databaseUuid = metastore.getDatabase(databaseName).getParameters().get("databaseUuid");
            }
            if (tableName != null) {
                body.tableUuid = metastore.getTable(databaseName, tableName).getParameters().get("tableUuid");
            }
            body.credentials = issue(new GetDataTokenByNameResponseBody.GetDataTokenByNameResponseBodyCredentials(),
                    userName, durationSeconds);
            return body;
        });
    }

    @Override
    public ResultModel<GetDataTokenResponseBodyCredentials> getDataToken(String catalogUuid, String databaseUuid,
            String tableUuid, Long durationSeconds) {
        return DlfNextMetaApi.answer(config, metastore -> {
            if (databaseUuid != null || tableUuid != null) {
                String database = find(metastore.getAllDatabases(),
                        name -> metastore.getDatabase(name).getParameters(), "databaseUuid", databaseUuid);
                if (tableUuid != null) {
                    find(metastore.getAllTables(database),
                            name -> metastore.getTable(database, name).getParameters(), "tableUuid", tableUuid);
                }
            }
            return issue(new GetDataTokenResponseBodyCredentials(), config.getUserName(), durationSeconds);
        });
    }

    private static String find(List<String> names, Parameters parameters, String key, String uuid) throws TException {
        for (String name : names) {
            if (uuid != null && uuid.equals(parameters.of(name).get(key))) {
                return name;
            }
        }
        throw new NoSuchObjectException("No object with " + key + " " + uuid);
    }

    private static <C extends GetDataTokenResponseBodyCredentials> C issue(C credentials, String userName,
            Long durationSeconds) {
        credentials.accessKeyId = "STS." + UUID.randomUUID().toString().replace("-", "");
        credentials.accessKeySecret = UUID.randomUUID().toString().replace("-", "");
        credentials.securityToken = UUID.randomUUID().toString();
        credentials.expiration = Instant.now().truncatedTo(ChronoUnit.SECONDS)
                .plusSeconds(durationSeconds == null ? 3600 : durationSeconds).toString();
        RamHelper.register(credentials.accessKeyId, credentials.accessKeySecret, userName);
        return credentials;
    }
}
