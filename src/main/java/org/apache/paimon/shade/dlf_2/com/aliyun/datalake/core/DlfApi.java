/*
 * Base for the service API wrappers. It stores a config, and subclasses build their client in
 * initApi.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core;

import java.util.Objects;

import org.apache.paimon.shade.dlf_2.com.aliyun.teaopenapi.Client;

public abstract  class DlfApi {

    protected DlfInnerConfig config;

    protected Client client;

    /**
     * The config is assigned before initApi so that the subclass can read it there. Any failure is
     * rethrown with the original exception as its cause.
     */
    public void initClient(DlfInnerConfig config) throws Exception {
        try {
            this.config = config;
            initApi();
        } catch (Exception e) {
            throw new Exception("Initialize DlfMetaStoreClient failed: " + e.getMessage(), e);
        }
    }
    public abstract void initApi() throws Exception;

    /**
     * Returns null until a subclass has set client.
     */
    public  String getEndpoint(){
        if(Objects.nonNull(this.client)){
            return this.client._endpoint;
        }
        return null;
    }
}
