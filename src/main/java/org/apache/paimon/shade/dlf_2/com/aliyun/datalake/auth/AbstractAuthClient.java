/*
 * Shared base for DLF authorization clients. It reads endpoint, region and an API implementation
 * class name from Properties, lazily builds one meta-token provider, and turns each token into a
 * cached DlfAuthApi client. Subclasses wrap a remote operation in a DlfCallable and pass it to
 * call, which retries through retryWhenGetException and then either unwraps the ResultModel data
 * or throws an exception built by toException. Both lazy creations lock on the instance.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Properties;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.impl.ErrorUtil;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.DlfMetaToken;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfAuthApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfAuthContext;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfInnerConfig;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.constant.DlfAuthConstant;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.exception.RetryableException;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.ResultModel;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.util.PropertiesUtil;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.credential.DlfCredentialsProvider;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.credential.DlfCredentialsProviderFactory;
import org.apache.paimon.shade.dlf_2.com.aliyun.tea.TeaException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAuthClient implements AuthClient {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractAuthClient.class);

    private final Properties properties;
    private final String propertyPrefix;
    protected final String region;
    protected boolean isV1 = false;
    protected final String endpoint;

    private final String authApiImpl;

    /**
     * Keeps at most 100 initialized clients, evicting by size; reuse depends on DlfInnerConfig's
     * equals and hashCode.
     */
    private Cache<DlfInnerConfig, DlfAuthApi> cache =
            CacheBuilder.newBuilder().maximumSize(100).build();
    /**
     * Volatile so that the double-checked creation in getDlfMetaTokenProvider shows other threads
     * a fully built provider.
     */
    private volatile DlfCredentialsProvider<DlfMetaToken> metaTokenProvider;

    /**
     * The given Properties object is written to, not copied. The resolved endpoint and region are
     * stored back before any token provider is built from it.
     */
    public AbstractAuthClient(Properties config, String propertyPrefix) {
        this.properties = config;
        this.propertyPrefix = propertyPrefix;
        endpoint = PropertiesUtil.getDlfEndpoint(properties);
        isV1 = PropertiesUtil.isV1(properties);
        region = PropertiesUtil.getDlfRegion(properties);
        authApiImpl = PropertiesUtil.getAuthApiImpl(properties);

        // Parse dlf endpoint and region to token provider config
        properties.put("dlf.endpoint", endpoint);
        properties.put("dlf.region", region);
    }

    /**
     * Fetches a meta token on every call and copies the token's user and keys, plus this client's
     * endpoint and region, into a new config used as the cache key.
     */
    protected DlfAuthApi getDlfInnerAuthClient(DlfAuthContext context) throws Exception {
        DlfMetaToken token = getDlfMetaTokenProvider().getCredentials(context);
        DlfInnerConfig dlfInnerConfig = new DlfInnerConfig();
        dlfInnerConfig.setUserName(token.getUserName());
        dlfInnerConfig.setAccessKeyId(token.getAccessKeyId());
        dlfInnerConfig.setAccessKeySecret(token.getAccessKeySecret());
        dlfInnerConfig.setSecurityToken(token.getSecurityToken());
        dlfInnerConfig.setEndpoint(endpoint);
        dlfInnerConfig.setRegionId(region);
        return getOrCreateDlfAuthApi(dlfInnerConfig);
    }

    /**
     * Built at most once per instance, from the constructor's properties and prefix, under the
     * same monitor as getOrCreateDlfAuthApi.
     */
    private DlfCredentialsProvider<DlfMetaToken> getDlfMetaTokenProvider() {
        if (metaTokenProvider == null) {
            synchronized (this) {
                if (metaTokenProvider == null) {
                    metaTokenProvider =
                            DlfCredentialsProviderFactory.createDlfCredentialsProvider(
                                    properties, propertyPrefix, DlfMetaToken.class);
                }
            }
        }
        return metaTokenProvider;
    }

    protected <M, V extends ResultModel<M>> M call(
            DlfCallable<V> callable, DlfAuthConstant.Action action, DlfAuthContext context)
            throws Exception {
        V result;
        try {
            // Starting the count at 1 allows up to four calls before a retryable failure is
            // rethrown.
            result = retryWhenGetException(callable, 1, action, context);
            if (result != null) {
                LOG.debug(
                        "Action:" + action + ", RequestId:" + result.requestId + "Code:" + result.code);
            }
        } catch (Exception ex) {
            LOG.error("Action failed:" + action + ", msg: " + ex.getMessage(), ex);
            // Callers get a plain Exception with only the message text; the original type and
            // stack appear only in the error log.
            throw new Exception(ex.getMessage());
        }
        // A null result and one with success false both go to toException, so data is returned
        // only on explicit success.
        if (result != null && result.success) {
            return result.data;
        } else {
            throw toException(result, action);
        }
    }

    private <V extends ResultModel<?>> V retryWhenGetException(
            DlfCallable<V> callable,
            int numTries,
            DlfAuthConstant.Action action,
            DlfAuthContext context)
            throws Exception {
        try {
            V v = callable.call(context);
            // Only a non-null failed result whose code is in RETRYABLE_ERROR_CODE becomes a
            // RetryableException and takes the retry path; other failures return to call
            // unchanged.
            if (v == null
                    || v.success
                    || !DlfAuthConstant.RETRYABLE_ERROR_CODE.contains(v.code)) {
                return v;
            }
            throw new RetryableException(v.code, v.message, v.requestId);
        } catch (TeaException | RetryableException e) {
            // Attempts run with numTries 1 to 4; when the fourth fails, 4 > 3 and the exception
            // propagates. Other exception types are never retried.
            if (numTries > 3) {
                throw e;
            }
            LOG.info(String.format("Exception got: [%s], now retry.", e.getMessage()));
            if (e instanceof RetryableException
                    && DlfAuthConstant.TOKEN_RELATED_ERROR_CODE.contains(((RetryableException) e).getErrorCode())) {
                LOG.info("Token error occurs, now re-apply the token and re-init the client.");
                // The shared context then carries a minimum duration of 43200 seconds (12 hours)
                // into the next callable.call(context).
                context.setMinDurationSeconds(43200L);
            }
            try {
                // Random wait in [0, 2^numTries) ms: under 2, 4 and 8 ms before the second, third
                // and fourth calls. An interrupt keeps the thread's flag and stops the retries.
                Thread.sleep((long) (Math.random() * Math.pow(2, numTries)));
            } catch (InterruptedException ie) {
                LOG.info("client unavailable of service");
                Thread.currentThread().interrupt();
                throw ie;
            }
            return retryWhenGetException(callable, numTries + 1, action, context);
        }
    }

    public static Exception toException(ResultModel<?> result, DlfAuthConstant.Action action) {
        if (result == null) {
            return new Exception("Empty result returned from catalog.");
        }
        String code = result.code;
        String msg = result.message;
        String requestId = result.requestId;
        String message = ErrorUtil.toMessage(action.name(), code, msg, requestId);
        return new Exception(message);
    }

    /**
     * Double-checked under the instance lock. The class named by authApiImpl is loaded by
     * reflection, built with its no-argument constructor and given initClient before it is cached,
     * so any cached client is already initialized. Load or construction failures propagate.
     */
    public DlfAuthApi getOrCreateDlfAuthApi(DlfInnerConfig config) throws Exception {
        DlfAuthApi dlfAuthApi = cache.getIfPresent(config);
        if (dlfAuthApi == null) {
            synchronized (this) {
                dlfAuthApi = cache.getIfPresent(config);
                if (dlfAuthApi == null) {
                    Class<DlfAuthApi> dlfAuthApiClass =
                            (Class<DlfAuthApi>) Class.forName(authApiImpl);
                    dlfAuthApi = dlfAuthApiClass.newInstance();
                    dlfAuthApi.initClient(config);
                    cache.put(config, dlfAuthApi);
                }
            }
        }
        return dlfAuthApi;
    }

    /**
     * Receives the context on each attempt, so changes made between retries reach the next call.
     */
    protected interface DlfCallable<V> {
        V call(DlfAuthContext context) throws Exception;
    }
}
