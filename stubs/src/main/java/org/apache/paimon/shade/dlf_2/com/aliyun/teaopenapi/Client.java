/*
 * Stand-in for the Tea SDK's OpenAPI client: the service stand-ins keep the endpoint they were
 * given in it, where DlfApi reads it.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.teaopenapi;

public class Client {
    public String _endpoint;

    /**
     * Unlike the Tea SDK client, which is built from a Config object, this stub takes only an
     * endpoint and keeps it.
     */
    public Client(String endpoint) {
        this._endpoint = endpoint;
    }
}
