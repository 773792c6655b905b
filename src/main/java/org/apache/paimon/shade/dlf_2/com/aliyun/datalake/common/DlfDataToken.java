/*
 * Represents a data-access credential: the inherited key, secret, security token and timestamps,
 * plus a resource and a user name, serialisable and mapped to capitalised JSON property names.
 * fromJson reads a JSON response field by field into a Builder and takes the user name from the
 * identifier rather than the JSON. The Builder fills one instance and validates it in build. Every
 * token the Builder returns therefore has a non-blank identifier, access key id and secret, and a
 * last-updated time.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.exception.InvalidCredentialsException;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.impl.DateUtil;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.impl.IdentifierUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DlfDataToken extends DlfToken implements Serializable {
    private static final Logger LOG = LoggerFactory.getLogger(DlfDataToken.class);
    private static final long serialVersionUID = -7743871571313189418L;
    @JsonProperty("DlfResource")
    private DlfResource dlfResource;
    @JsonProperty("UserName")
    private String userName;

    public DlfResource getDlfResource() {
        return this.dlfResource;
    }

    public String getUserName() {
        return this.userName;
    }

    @Override
    public String toString() {
        // The secret and security token are left out of this text form.
        return "DlfDataToken{" +
                "dlfResource=" + dlfResource +
                ", userName='" + userName + '\'' +
                ", accessKeyId='" + accessKeyId + '\'' +
                ", expiration=" + expiration +
                ", lastUpdated=" + lastUpdated +
                ", identifier='" + identifier + '\'' +
                '}';
    }

    /**
     * Missing JSON fields are simply not set, but build then rejects a token that lacks an access
     * key id or secret. Any failure, whether malformed JSON, a bad date, a nested resource error
     * or a validation error, is logged and rethrown as InvalidCredentialsException wrapping the
     * cause.
     */
    public static DlfDataToken fromJson(String tokenJson, String identifier) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(tokenJson);
            DlfDataToken.Builder builder = DlfDataToken.builder();
            builder.identifier(identifier);
            // The user name is derived from the identifier, so it is set even though the JSON is
            // never read for a user name.
            String userName = IdentifierUtil.getDataTokenUserNameFromIdentifier(identifier);
            builder.userName(userName);
            if (root.has("AccessKeyId")) {
                builder.accessKeyId(root.get("AccessKeyId").asText());
            }

            if (root.has("AccessKeySecret")) {
                builder.accessKeySecret(root.get("AccessKeySecret").asText());
            }

            if (root.has("SecurityToken")) {
                builder.securityToken(root.get("SecurityToken").asText());
            }

            if (root.has("Expiration")) {
                builder.expiration(DateUtil.strToDate(root.get("Expiration").asText()));
            }

            if (root.has("LastUpdated")) {
                builder.lastUpdated(DateUtil.strToDate(root.get("LastUpdated").asText()));
            }

            if (root.has("DlfResource")) {
                // The nested node is serialised back to text and parsed again by
                // DlfResource.fromJson.
                builder.dlfResource(DlfResource.fromJson(root.get("DlfResource").toString()));
            }

            return builder.build();
        } catch (Exception exception) {
            LOG.error("Error parsing token json ", exception);
            throw new InvalidCredentialsException("Error parsing token json ", exception);
        }
    }


    public static DlfDataToken.Builder builder() {
        return new DlfDataToken.Builder();
    }


    /**
     * Mutates a single token instance, so each setter overwrites any earlier value and repeated
     * build calls return the same object.
     */
    public static final class Builder {
        private DlfDataToken token = new DlfDataToken();

        public DlfDataToken.Builder accessKeyId(final String accessKeyId) {
            token.accessKeyId = accessKeyId;
            return this;
        }

        public DlfDataToken.Builder accessKeySecret(final String accessKeySecret) {
            token.accessKeySecret = accessKeySecret;
            return this;
        }

        public DlfDataToken.Builder securityToken(final String securityToken) {
            token.securityToken = securityToken;
            return this;
        }

        public DlfDataToken.Builder expiration(final Date expiration) {
            token.expiration = expiration;
            return this;
        }

        public DlfDataToken.Builder lastUpdated(final Date lastUpdated) {
            token.lastUpdated = lastUpdated;
            return this;
        }

        public DlfDataToken.Builder userName(final String userName) {
            token.userName = userName;
            return this;
        }

        public DlfDataToken.Builder dlfResource(final DlfResource dlfResource) {
            token.dlfResource = dlfResource;
            return this;
        }

        public DlfDataToken.Builder identifier(final String identifier) {
            token.identifier = identifier;
            return this;
        }

        /**
         * Validation happens only here, so the security token, expiration, user name and resource
         * may stay null. A missing last-updated time is set to the current time when build runs.
         */
        public DlfDataToken build() {
            if (StringUtils.isBlank(token.getIdentifier())) {
                throw new InvalidCredentialsException("identifier should not be null or empty.");
            }
            if (StringUtils.isBlank(token.getAccessKeyId())) {
                throw new InvalidCredentialsException("Access key id should not be null or empty.");
            }

            if (StringUtils.isBlank(token.getAccessKeySecret())) {
                throw new InvalidCredentialsException("Secret access key should not be null or empty.");
            }

            if (token.getLastUpdated() == null) {
                token.lastUpdated = new Date();
            }

            return this.token;
        }
    }

}
