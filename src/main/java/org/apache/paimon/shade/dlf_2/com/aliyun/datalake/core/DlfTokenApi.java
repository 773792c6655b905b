/*
 * Base for the token service APIs. It chooses an implementation class from configuration,
 * instantiates it by reflection and initializes its client. Meta token retrieval is unsupported
 * unless a subclass overrides it.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core;

import com.google.common.cache.CacheBuilder;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.DataTokenApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.MetaTokenApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.dlfnext.DlfTokenApiV2;

public abstract class DlfTokenApi extends DlfApi{

    /**
     * The dlf.token.api.impl property selects the class, with DlfTokenApiV2 as the default.
     * newInstance needs a public no-arg constructor. A class that is not a DlfTokenApi fails with
     * ClassCastException when it is assigned.
     */
    public static DlfTokenApi get(DlfInnerConfig config) throws Exception {
        String dlfTokenApiImpl = config.getProperty("dlf.token.api.impl", DlfTokenApiV2.class.getName());
        Class<DlfTokenApi> tokenApiClass = (Class<DlfTokenApi>) Class.forName(dlfTokenApiImpl);
        DlfTokenApi dlfTokenApi = tokenApiClass.newInstance();
        dlfTokenApi.initClient(config);
        return dlfTokenApi;
    }

    @Override
    public abstract void initApi();

    public abstract DataTokenApi getDataTokenApi() ;

    public MetaTokenApi getMetaTokenApi() {
        throw new UnsupportedOperationException("aliyun dlf sdk not support get meta token from server");
    }

    /**
     * Holds a Guava cache of up to 100 APIs keyed by config. Key matching depends on
     * DlfInnerConfig's equals and hashCode.
     */
    public static abstract class  Cache {
        com.google.common.cache.Cache<DlfInnerConfig, DlfTokenApi> cache = CacheBuilder.newBuilder().maximumSize(100).build();

        public abstract DlfTokenApi get(DlfInnerConfig config) throws Exception;
    }
}
