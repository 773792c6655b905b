/*
 * Serves each call from the static DlfTokenLocalCache while the cached token has enough time left.
 * Otherwise it reloads the JSON from the fixed url and replaces the cache entry. A null user name
 * skips the cache lookup and reads the token without a user identifier.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.credential;

import java.io.InputStream;
import java.net.URL;
import java.util.Optional;
import java.util.Scanner;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.DlfMetaToken;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.DlfTokenLocalCache;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.exception.InvalidCredentialsException;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.impl.FileUtil;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.impl.IdentifierUtil;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfAuthContext;

/**
 * Reads the meta token JSON (the temporary credentials of the machine's role) from a URL, an
 * http(s) address or a file. The token is made the context's user's and kept in
 * DlfTokenLocalCache until it expires or has less left than the context's minimum duration.
 */
public class EcsStsCredentialsProvider implements DlfCredentialsProvider<DlfMetaToken> {
    private final String url;

    public EcsStsCredentialsProvider(String url) {
        this.url = url;
    }

    @Override
    public DlfMetaToken getCredentials(DlfAuthContext context) {
        String userName = context.getUserName();
        // Without a user name there is nothing to look up, so every such call reloads.
        Optional<DlfMetaToken> cached = userName == null ? Optional.empty() : DlfTokenLocalCache.getMetaToken(userName);
        // A minimum of 300 seconds makes 300000 ms, so a token with 240 s left fails 240000 >
        // 300000 and is reloaded. A token with no expiration is always reused.
        long minMillis = context.getMinDurationSeconds() == null ? 0 : context.getMinDurationSeconds() * 1000;
        if (cached.isPresent() && (cached.get().getExpiration() == null
                || cached.get().getExpiration().getTime() - System.currentTimeMillis() > minMillis)) {
            return cached.get();
        }
        String json = url.startsWith("http") ? read() : FileUtil.readFile(url.replaceFirst("^file://", ""));
        DlfMetaToken token = userName == null ? DlfMetaToken.fromJson(json)
                : DlfMetaToken.fromJson(json, IdentifierUtil.getMetaTokenIdentifier(userName));
        // Stored under the token's own user name, so a later call finds it only when that name
        // equals the context's.
        DlfTokenLocalCache.updateMetaToken(token.getUserName(), token);
        return token;
    }

    private String read() {
        try (InputStream in = new URL(url).openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole stream one token. An empty body makes next() throw,
            // which the catch turns into InvalidCredentialsException like any other read failure.
            return scanner.useDelimiter("\\A").next();
        } catch (Exception e) {
            throw new InvalidCredentialsException("Read credentials from " + url + " failed", e);
        }
    }
}
