/*
 * The answer of getDataTokenByName, with public fields that the getters mirror. Its credentials
 * type only subclasses the one in GetDataTokenResponseBody, so both token answers share the same
 * four credential fields.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model;

/**
 * The credentials with the uuids of the named database and table (null when not named).
 */
public class GetDataTokenByNameResponseBody {
    public String databaseUuid;
    public String tableUuid;
    public GetDataTokenByNameResponseBodyCredentials credentials;

    public String getDatabaseUuid() {
        return databaseUuid;
    }

    public String getTableUuid() {
        return tableUuid;
    }

    public GetDataTokenByNameResponseBodyCredentials getCredentials() {
        return credentials;
    }

    /**
     * An empty subclass, so code that takes the base credentials type accepts these as well.
     */
    public static class GetDataTokenByNameResponseBodyCredentials
            extends GetDataTokenResponseBody.GetDataTokenResponseBodyCredentials {
    }
}
