package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request;

/**
 * Sets the principal's accesses on each resource named to the accesses given for it.
 */
public class UpdatePermissionsRequest extends PermissionsRequest<UpdatePermissionsRequest> {
}
