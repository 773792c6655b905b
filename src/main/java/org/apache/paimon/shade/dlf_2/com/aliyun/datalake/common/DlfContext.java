/*
 * Holds one catalog configuration and lazily builds from it the credential providers and API
 * clients used to reach the data lake service. The constructor resolves the endpoint, region and
 * token-API class once, and writes the endpoint and region back into the shared config. Meta-token
 * providers, the principal helper and per-user token clients are created on first use with
 * double-checked locking on this instance, then reused. Each inner client request fetches a fresh
 * meta token. Token clients come from a bounded cache keyed by their config, while meta clients
 * are created new on every call.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.impl.DlfPrincipalUtil;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfAuthContext;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfInnerConfig;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfMetaApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfTokenApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.dlfnext.DlfNextMetaApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.util.PropertiesUtil;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.credential.DlfCredentialsProvider;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.credential.DlfCredentialsProviderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DlfContext {
    private static final Logger LOG = LoggerFactory.getLogger(DlfContext.class);
    private DlfConfig conf;
    private String propertyPrefix;
    /**
     * Holds one token client per user name, filled by getDlfTokenClient.
     */
    private ConcurrentHashMap<String, DlfTokenClient> clientMap;
    /**
     * Volatile so that the double-checked lazy initialisation publishes a fully built provider to
     * other threads.
     */
    private volatile DlfCredentialsProvider<DlfMetaToken> initiatorMetaTokenProvider;
    private volatile DlfCredentialsProvider<DlfMetaToken> cacheMetaTokenProvider;
    private volatile DlfPrincipalUtil dlfPrincipalUtil;
    private final String region;
    private final String endpoint;
    private final String tokenApiImpl;
    /**
     * Bounded to 100 entries, so older entries may be evicted; after that, getOrCreateDlfTokenApi
     * builds a new client for the evicted config.
     */
    private Cache<DlfInnerConfig, DlfTokenApi> cache;

    public DlfContext(DlfConfig conf, String propertyPrefix) {
        cache = CacheBuilder.newBuilder().maximumSize(100L).build();
        this.conf = conf;
        this.propertyPrefix = propertyPrefix;
        this.clientMap = new ConcurrentHashMap<>();
        this.endpoint = PropertiesUtil.getDlfEndpoint(conf);
        this.region = PropertiesUtil.getDlfRegion(conf);
        this.tokenApiImpl = PropertiesUtil.getTokenApiImpl(conf);

        //modify the endpoint
        this.conf.put("dlf.endpoint", endpoint);
        // This mutates the DlfConfig passed in, so anyone else holding that object sees the
        // resolved endpoint and region.
        this.conf.put("dlf.region", region);
    }

    public DlfConfig getConf() {
        return conf;
    }

    public DlfCredentialsProvider<DlfMetaToken> getInitiatorMetaTokenProvider() {
        if (initiatorMetaTokenProvider == null) {
            synchronized (this) {
                if (initiatorMetaTokenProvider == null) {
                    // The initiator properties already have their keys rewritten to plain "dlf."
                    // names, so the provider is created with an empty prefix.
                    Properties initiatorProperties = buildInitiatorProperties();
                    initiatorMetaTokenProvider =
                            DlfCredentialsProviderFactory.createDlfCredentialsProvider(
                                    initiatorProperties, "", DlfMetaToken.class
                            );
                }
            }
        }
        return initiatorMetaTokenProvider;
    }

    /**
     * Builds a separate property set in which each key prefix + "dlf.token.meta.X" becomes
     * "dlf.X". For example, with prefix "p." the key "p.dlf.token.meta.accessKeyId" becomes
     * "dlf.accessKeyId". The token-API implementation and deploy environment are then copied over.
     * The resolved endpoint and region are put last, so they replace any rewritten values with the
     * same name.
     */
    private Properties buildInitiatorProperties() {
        Properties properties = new Properties();
        for (String key : conf.stringPropertyNames()) {
            if (key.startsWith(propertyPrefix + "dlf.token.meta.")) {
                // String.replace rewrites every occurrence of the marker in the key, not only the
                // leading one.
                properties.put(key.replace(propertyPrefix + "dlf.token.meta.", "dlf."), conf.get(key));
            }
        }

        //append the original one using the lower style.
        if (Objects.nonNull(conf.get("dlf.token.api.impl".toLowerCase()))) {
            properties.put("dlf.token.api.impl", conf.get("dlf.token.api.impl".toLowerCase()));
        }

        //append the original one using the default style.
        if (Objects.nonNull(conf.get("dlf.token.api.impl"))) {
            // Put after the lower-case lookup, so when both spellings exist the default-style
            // value wins.
            properties.put("dlf.token.api.impl", conf.get("dlf.token.api.impl"));
        }

        //append the original one using the default style.
        if (Objects.nonNull(conf.get("dlf.deploy.env"))) {
            properties.put("dlf.deploy.env", conf.get("dlf.deploy.env"));
        }

        //modify the endpoint
        properties.put("dlf.endpoint", endpoint);
        properties.put("dlf.region", region);

        return properties;
    }

    public DlfCredentialsProvider<DlfMetaToken> getCacheMetaTokenProvider() {
        if (cacheMetaTokenProvider == null) {
            synchronized (this) {
                if (cacheMetaTokenProvider == null) {
                    // Unlike the initiator provider, this one reads the whole config and resolves
                    // keys through the context's property prefix.
                    cacheMetaTokenProvider =
                            DlfCredentialsProviderFactory.createDlfCredentialsProvider(conf, propertyPrefix, DlfMetaToken.class);
                }
            }
        }
        return cacheMetaTokenProvider;
    }

    /**
     * Fetches a meta token for the caller through the cached provider. It copies the token's user
     * and credentials, plus the resolved endpoint and region, into a new DlfInnerConfig, then
     * returns the token client cached for that config. Failures from the provider or from client
     * creation propagate to the caller.
     */
    public DlfTokenApi getDlfInnerTokenClient(DlfAuthContext context) throws Exception {
        DlfMetaToken token = getCacheMetaTokenProvider().getCredentials(context);

        DlfInnerConfig dlfInnerConfig = new DlfInnerConfig(conf);
        dlfInnerConfig.setUserName(token.getUserName());
        dlfInnerConfig.setAccessKeyId(token.getAccessKeyId());
        dlfInnerConfig.setAccessKeySecret(token.getAccessKeySecret());
        dlfInnerConfig.setSecurityToken(token.getSecurityToken());
        dlfInnerConfig.setEndpoint(endpoint);
        dlfInnerConfig.setRegionId(region);

        return getOrCreateDlfTokenApi(dlfInnerConfig);
    }

    /**
     * Uses the same credential setup as getDlfInnerTokenClient, but creates and initialises a new
     * DlfNextMetaApi on every call, with no caching.
     */
    public DlfMetaApi getDlfInnerMetaClient(DlfAuthContext context) throws Exception {
        DlfMetaToken token = getCacheMetaTokenProvider().getCredentials(context);

        DlfInnerConfig dlfInnerConfig = new DlfInnerConfig(conf);
        dlfInnerConfig.setUserName(token.getUserName());
        dlfInnerConfig.setAccessKeyId(token.getAccessKeyId());
        dlfInnerConfig.setAccessKeySecret(token.getAccessKeySecret());
        dlfInnerConfig.setSecurityToken(token.getSecurityToken());
        dlfInnerConfig.setEndpoint(endpoint);
        dlfInnerConfig.setRegionId(region);

        DlfMetaApi dlfMetaApi = new DlfNextMetaApi();
        dlfMetaApi.initClient(dlfInnerConfig);
        return dlfMetaApi;
    }

    /**
     * Null user names are rejected before the map lookup. On the first request for a user, the
     * code holds the lock and makes sure the local token cache is initialised from the config
     * before it creates and registers that user's client. Later calls return the same instance
     * without locking.
     */
    public DlfTokenClient getDlfTokenClient(String userName) {
        if (userName == null) {
            throw new IllegalArgumentException("userName is null");
        }
        DlfTokenClient client = clientMap.get(userName);
        if (client == null) {
            synchronized (this) {
                client = clientMap.get(userName);
                if (client == null) {
                    DlfTokenLocalCache.initIfNot(conf);
                    client = new DlfTokenClient(userName, this);
                    clientMap.put(userName, client);
                }
            }
        }
        return client;
    }

    public DlfPrincipalUtil getDlfPrincipalUtil() {
        if (dlfPrincipalUtil == null) {
            synchronized (this) {
                if (dlfPrincipalUtil == null) {
                    // Published only once initialised.
                    DlfPrincipalUtil util = new DlfPrincipalUtil();
                    util.init(conf, propertyPrefix);
                    dlfPrincipalUtil = util;
                }
            }
        }
        return dlfPrincipalUtil;
    }

    /**
     * Looks up a client by config. On a miss it checks again under the lock, then loads the class
     * named by the resolved token-API setting and creates it through its no-argument constructor.
     * It initialises the client with the config and caches it. A class that cannot be found or
     * instantiated fails with an exception to the caller.
     */
    public DlfTokenApi getOrCreateDlfTokenApi(DlfInnerConfig config) throws Exception {
        DlfTokenApi client = cache.getIfPresent(config);
        if (client == null) {
            synchronized (this) {
                client = cache.getIfPresent(config);
                if (client == null) {
                    Class<DlfTokenApi> tokenClientClass = (Class<DlfTokenApi>) Class.forName(tokenApiImpl);
                    client = tokenClientClass.newInstance();
                    client.initClient(config);
                    cache.put(config, client);
                }
            }
        }
        return client;
    }
}
