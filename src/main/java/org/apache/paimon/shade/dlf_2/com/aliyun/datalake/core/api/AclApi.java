/*
 * Declares the permission calls of the auth service. Each method takes one request object and
 * answers with a ResultModel, whose success flag, code, message and request id carry the outcome
 * and whose data carries the payload. Calls typed Void can only have null data, and no method
 * declares a checked exception.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api;

import java.util.List;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.BatchGrantPermissionsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.BatchRevokePermissionsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.GrantPermissionsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.ListPermissionsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.RevokePermissionsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.UpdatePermissionsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result.GrantRevokeFailureEntry;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result.TokenListPermissionsResult;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.ResultModel;

/**
 * The auth service's grants: each principal's accesses on resources.
 */
public interface AclApi {

    ResultModel<Void> grantPermissions(GrantPermissionsRequest request);

    ResultModel<Void> revokePermissions(RevokePermissionsRequest request);

    /**
     * The two batch calls return a list of GrantRevokeFailureEntry as the payload of one
     * ResultModel for the whole batch, where the single calls return Void.
     */
    ResultModel<List<GrantRevokeFailureEntry>> batchGrantPermissions(BatchGrantPermissionsRequest request);

    ResultModel<List<GrantRevokeFailureEntry>> batchRevokePermissions(BatchRevokePermissionsRequest request);

    /**
     * Like grant and revoke, this carries no payload, so only the result's flag and code tell the
     * outcome.
     */
    ResultModel<Void> updatePermissions(UpdatePermissionsRequest request);

    ResultModel<TokenListPermissionsResult> listPermissions(ListPermissionsRequest request);
}
