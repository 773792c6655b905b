/*
 * Picks how meta credentials are obtained: either a provider class named in the settings, built by
 * reflection, or a lambda that builds a new DlfMetaToken from the access key settings on every
 * call. Every key read here is the caller's prefix followed by the setting name.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.credential;

import java.util.Properties;

import org.apache.paimon.dlf.DataLakeConfig;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.DlfMetaToken;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.DlfToken;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.exception.InvalidCredentialsException;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfAuthContext;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.metastore.util.StringUtils;

public class DlfCredentialsProviderFactory {

    /**
     * The provider class named by prefix + DataLakeConfig.META_CREDENTIAL_PROVIDER, built with the
     * URL named by prefix + DataLakeConfig.META_CREDENTIAL_PROVIDER_URL. Without one, meta tokens
     * are made from the access keys in the settings.
     */
    @SuppressWarnings("unchecked")
    public static <T extends DlfToken> DlfCredentialsProvider<T> createDlfCredentialsProvider(
            Properties properties, String prefix, Class<T> tokenClass) {
        // This is an exact-case lookup, unlike PropertiesUtil, and a blank class name, spaces
        // included, counts as unset.
        String provider = properties.getProperty(prefix + DataLakeConfig.META_CREDENTIAL_PROVIDER);
        if (StringUtils.isBlank(provider)) {
            // tokenClass.cast checks at call time. Asking for a token class that a DlfMetaToken is
            // not an instance of fails with ClassCastException on each getCredentials, not here.
            return context -> tokenClass.cast(fromSettings(properties, prefix, context));
        }
        try {
            // The class needs a public constructor taking one String; an unset URL setting passes
            // null to it. Errors thrown by that constructor arrive as InvocationTargetException
            // and so also become InvalidCredentialsException.
            return (DlfCredentialsProvider<T>) Class.forName(provider).getConstructor(String.class)
                    .newInstance(properties.getProperty(prefix + DataLakeConfig.META_CREDENTIAL_PROVIDER_URL));
        } catch (ReflectiveOperationException e) {
            throw new InvalidCredentialsException("Cannot create credentials provider " + provider, e);
        }
    }

    /**
     * The keys under "dlf." (where DlfContext renames the "dlf.token.meta." keys), else under
     * "dlf.catalog."; the user is the context's, else "dlf.user.name", else the access key id.
     */
    private static DlfMetaToken fromSettings(Properties properties, String prefix, DlfAuthContext context) {
        String accessKeyId = setting(properties, prefix, "accessKeyId");
        String userName = context.getUserName() != null ? context.getUserName()
                : properties.getProperty(prefix + "dlf.user.name", accessKeyId);
        return DlfMetaToken.builder()
                .userName(userName)
                .accessKeyId(accessKeyId)
                .accessKeySecret(setting(properties, prefix, "accessKeySecret"))
                .securityToken(setting(properties, prefix, "securityToken"))
                .build();
    }

    private static String setting(Properties properties, String prefix, String name) {
        // For name "accessKeyId" and an empty prefix, this reads "dlf.accessKeyId", then
        // "dlf.catalog.accessKeyId", and gives null when neither is set.
        String value = properties.getProperty(prefix + "dlf." + name);
        return value != null ? value : properties.getProperty(prefix + "dlf.catalog." + name);
    }
}
