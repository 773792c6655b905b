/*
 * Declares the auth service's single permission check: one CheckPermissionsRequest in, a
 * CheckPermissionsResult inside a ResultModel out, with no checked exception.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.CheckPermissionsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result.CheckPermissionsResult;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.ResultModel;

/**
 * The auth service's permission check.
 */
public interface CheckPermissionApi {

    ResultModel<CheckPermissionsResult> checkPermissions(CheckPermissionsRequest request);
}
