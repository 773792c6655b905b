/*
 * Builds and parses the string identifiers used as token cache keys. A user name, optionally
 * joined with resource UUIDs by colons, is passed through Base64Util, and the reverse methods
 * decode it and recover the user name. Every method rejects blank input with
 * IllegalArgumentException.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.impl;

import org.apache.commons.lang3.StringUtils;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfInnerResource;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfResourceType;

public class IdentifierUtil {


    public static String getMetaTokenIdentifier(String userName){
        if (StringUtils.isBlank(userName)) {
            throw new IllegalArgumentException("userName is null");
        }

        return Base64Util.encodeBase64WithoutPadding(userName);
    }

    public static String getMetaTokenUserNameFromIdentifier(String identifier){
        if (StringUtils.isBlank(identifier)) {
            throw new IllegalArgumentException("identifier is null");
        }

        return Base64Util.decodeBase64(identifier);
    }

    /**
     * After decoding, the user name is the text before the first colon. For example, "u1:c1:d1"
     * yields "u1".
     */
    public static String getDataTokenUserNameFromIdentifier(String identifier){
        if (StringUtils.isBlank(identifier)) {
            throw new IllegalArgumentException("identifier is null");
        }
        String identifierDecoded = Base64Util.decodeBase64(identifier);
        String[] splits = identifierDecoded.split(":");
        if(splits==null || splits.length==0)
        {
            throw new IllegalArgumentException("identifier is invalid");
        }
        return splits[0];
    }



    /**
     * The number of UUIDs appended depends on the resource type. With user u1, catalog c1,
     * database d1 and table t1, a TABLE gives "u1:c1:d1:t1" before encoding, a DATABASE gives
     * "u1:c1:d1", and a CATALOG gives "u1:c1".
     */
    public static String getDataTokenIdentifier(String userName, DlfInnerResource dlfInnerResource) {

        if (StringUtils.isBlank(userName)) {
            throw new IllegalArgumentException("userName is null");
        }
        if (dlfInnerResource == null) {
            throw new IllegalArgumentException("dlfResource is null");
        }

        StringBuilder sb = new StringBuilder();
        sb.append(userName);
        DlfResourceType resourceType = dlfInnerResource.getResourceType();
        if (resourceType == DlfResourceType.CATALOG) {
            sb.append(":").append(dlfInnerResource.getCatalogUuid());
            return Base64Util.encodeBase64WithoutPadding(sb.toString());
        } else if (resourceType == DlfResourceType.DATABASE) {
            sb.append(":").append(dlfInnerResource.getCatalogUuid());
            sb.append(":").append(dlfInnerResource.getDatabaseUuid());
            return Base64Util.encodeBase64WithoutPadding(sb.toString());
        } else if (resourceType == DlfResourceType.TABLE) {
            sb.append(":").append(dlfInnerResource.getCatalogUuid());
            sb.append(":").append(dlfInnerResource.getDatabaseUuid());
            sb.append(":").append(dlfInnerResource.getTableUuid());
            return Base64Util.encodeBase64WithoutPadding(sb.toString());
        } else {
            return Base64Util.encodeBase64WithoutPadding(sb.toString());
        }
    }
}
