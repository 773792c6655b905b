package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.GetDataTokenByNameResponseBody;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.GetDataTokenResponseBody;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.ResultModel;

/**
 * The token service: temporary credentials for a user on a catalog, database or table. A null
 * duration leaves it to the service.
 */
public interface DataTokenApi {

    /**
     * Names the resource; the answer also carries the uuids of its database and table.
     */
    ResultModel<GetDataTokenByNameResponseBody> getDataTokenByName(String userName, String catalogId,
            String databaseName, String tableName, Long durationSeconds) throws Exception;

    /**
     * Names the resource by uuids, for the user the client was built for.
     */
    ResultModel<GetDataTokenResponseBody.GetDataTokenResponseBodyCredentials> getDataToken(String catalogUuid,
            String databaseUuid, String tableUuid, Long durationSeconds) throws Exception;
}
