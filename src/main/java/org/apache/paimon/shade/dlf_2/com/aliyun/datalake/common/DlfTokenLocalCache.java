/*
 * Holds two process-wide in-memory token caches: data tokens keyed by an identifier built from the
 * user name and resource, and meta tokens keyed by the plain user name. Until initIfNot runs, both
 * caches have maximum size zero, so puts are not kept and every lookup returns empty. initIfNot
 * swaps in sized caches once, and the properties of any later call are ignored.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Optional;
import java.util.Properties;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.impl.IdentifierUtil;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfInnerResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DlfTokenLocalCache {
    /**
     * A Guava cache with maximumSize(0) evicts each entry at once. The field is volatile so that
     * unsynchronized readers see the cache that initIfNot swaps in.
     */
    private static volatile Cache<String, DlfDataToken> cache = CacheBuilder.newBuilder().maximumSize(0).build();
    private static volatile Cache<String, DlfMetaToken> metaCache = CacheBuilder.newBuilder().maximumSize(0).build();
    private static Logger LOG = LoggerFactory.getLogger(DlfTokenLocalCache.class);
    private static volatile boolean inited = false;


    /**
     * Uses double-checked locking on the volatile flag. Both sizes default to 1000. A non-numeric
     * value makes parseInt throw NumberFormatException and leaves inited false. A negative value
     * is rejected by Guava's maximumSize.
     */
    public static void initIfNot(Properties properties) {
        if (!inited) {
            synchronized (DlfTokenLocalCache.class) {
                if (!inited) {
                    int dataTokenCacheSize = Integer.parseInt(properties.getProperty("dlf.data.token.memory.cache.size", "1000"));
                    int metaTokenCacheSize = Integer.parseInt(properties.getProperty("dlf.meta.token.memory.cache.size", "1000"));
                    LOG.info("initializing DlfTokenLocalCache with dataTokenCacheSize: {}, metaTokenCacheSize: {}", dataTokenCacheSize, metaTokenCacheSize);
                    cache = CacheBuilder.newBuilder().maximumSize(dataTokenCacheSize).build();
                    metaCache = CacheBuilder.newBuilder().maximumSize(metaTokenCacheSize).build();
                    inited = true;
                }
            }
        }
    }

    public static Optional<DlfDataToken> getDataToken(String userName, DlfInnerResource dlfInnerResource) {
        // The key comes from IdentifierUtil, which throws IllegalArgumentException for a blank
        // user name or a null resource before the cache is read.
        DlfDataToken dlfToken = cache.getIfPresent(buildDataTokenIdentifier(userName, dlfInnerResource));
        if (dlfToken != null) {
            return Optional.of(dlfToken);
        }
        return Optional.empty();
    }


    public static Optional<DlfMetaToken> getMetaToken(String userName) {
        DlfMetaToken dlfToken = metaCache.getIfPresent(userName);
        if (dlfToken != null) {
            return Optional.of(dlfToken);
        }
        return Optional.empty();
    }


    /**
     * Synchronized on the class, which is the same lock initIfNot holds while it swaps caches, so
     * a put cannot go into a cache that is being replaced.
     */
    public static synchronized void updateDataToken(String userName, DlfInnerResource dlfInnerResource, DlfDataToken dlfToken) {
        cache.put(buildDataTokenIdentifier(userName, dlfInnerResource), dlfToken);
    }

    public static synchronized void updateMetaToken(String userName, DlfMetaToken dlfToken) {
        metaCache.put(userName, dlfToken);
    }

    private static String buildDataTokenIdentifier(String userName, DlfInnerResource dlfInnerResource) {
        return IdentifierUtil.getDataTokenIdentifier(userName, dlfInnerResource);
    }

}
