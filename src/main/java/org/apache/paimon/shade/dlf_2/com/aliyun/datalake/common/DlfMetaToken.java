/*
 * Models a metadata-access credential (access key id, secret, optional security token, expiry) for
 * one user, plus the identifier that names it. Instances are normally made either by parsing a
 * JSON credential payload in one of the two fromJson methods or by hand through the Builder. Both
 * paths end in Builder.build, which rejects blank identifiers, access key ids and secrets and
 * stamps lastUpdated with the current time when none was given. Every parse or validation failure
 * comes out as an InvalidCredentialsException.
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

/**
 * DlfMeta auth
 */
public class DlfMetaToken extends DlfToken implements Serializable {
    private static final Logger LOG = LoggerFactory.getLogger(DlfMetaToken.class);
    private static final long serialVersionUID = 3829767544744135620L;
    /**
     * Bound to the "UserName" JSON key for Jackson data binding; fromJson below reads the same key
     * by hand instead.
     */
    @JsonProperty("UserName")
    private String userName;

    public DlfMetaToken() {
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Leaves out accessKeySecret and securityToken, so the string shows only the user, key id,
     * times and identifier.
     */
    @Override
    public String toString() {
        return "DlfMetaToken{" +
                "userName='" + userName + '\'' +
                ", accessKeyId='" + accessKeyId + '\'' +
                ", expiration=" + expiration +
                ", lastUpdated=" + lastUpdated +
                ", identifier='" + identifier + '\'' +
                '}';
    }

    /**
     * Parses a credential payload whose user name is either given as "UserName" or derived from
     * "AccessKeyId". Any failure, including a build() rejection, is caught below, logged and
     * rethrown wrapped in a new InvalidCredentialsException.
     */
    public static DlfMetaToken fromJson(String tokenJson) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(tokenJson);
            DlfMetaToken.Builder builder = DlfMetaToken.builder();
            // Only this branch sets the user name and so the identifier. A payload without
            // "AccessKeyId" therefore reaches build() with no identifier and fails there.
            if (root.has("AccessKeyId")) {
                String accessKeyId = root.get("AccessKeyId").asText();
                builder.accessKeyId(accessKeyId);
                // With "UserName" present, the identifier comes from that name through
                // Builder.userName. Without it, the access key id stands in for the user name, and
                // the identifier is derived from the access key id.
                if (root.has("UserName")) {
                    builder.userName(root.get("UserName").asText());
                } else {
                    // use accessKeyId to construct userName
                    builder.userName(accessKeyId);
                    builder.identifier(IdentifierUtil.getMetaTokenIdentifier(accessKeyId));
                }
            }
            if (root.has("AccessKeySecret")) {
                builder.accessKeySecret(root.get("AccessKeySecret").asText());
            }
            if (root.has("SecurityToken")) {
                builder.securityToken(root.get("SecurityToken").asText());
            }

            // Both timestamps are optional; each present one is converted from its text form by
            // DateUtil.strToDate. A missing "LastUpdated" is filled in with the current time by
            // build().
            if (root.has("Expiration")) {
                builder.expiration(DateUtil.strToDate(root.get("Expiration").asText()));
            }
            if (root.has("LastUpdated")) {
                builder.lastUpdated(DateUtil.strToDate(root.get("LastUpdated").asText()));
            }
            return builder.build();
        } catch (Exception e) {
            LOG.error("Error parsing token json ", e);
            throw new InvalidCredentialsException("Error parsing token json ", e);
        }
    }

    /**
     * Variant for a caller that already knows the token's identifier: the user name is decoded
     * from that identifier rather than read from the JSON, so a "UserName" key in the payload is
     * ignored.
     */
    public static DlfMetaToken fromJson(String tokenJson, String identifier) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(tokenJson);
            DlfMetaToken.Builder builder = DlfMetaToken.builder();
            builder.identifier(identifier);

            // userName() below sets the identifier again from the decoded user name, which
            // gives back the identifier of the argument.
            String userName = IdentifierUtil.getMetaTokenUserNameFromIdentifier(identifier);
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
            return builder.build();
        } catch (Exception e) {
            LOG.error("Error parsing token json ", e);
            throw new InvalidCredentialsException("Error parsing token json ", e);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fills one DlfMetaToken in place and hands that same object back from build(). Calling a
     * setter after build() changes the token already returned, and a second build() returns the
     * same instance.
     */
    public static final class Builder {
        private DlfMetaToken token;

        public Builder() {
            token = new DlfMetaToken();
        }

        /**
         * Always overwrites the identifier with one derived from the user name. Calling
         * identifier(...) after this call is the only way to keep a different identifier.
         */
        public Builder userName(String userName) {
            token.userName = userName;
            token.identifier = IdentifierUtil.getMetaTokenIdentifier(userName);
            return this;
        }

        public Builder accessKeyId(String accessKeyId) {
            token.accessKeyId = accessKeyId;
            return this;
        }

        public Builder accessKeySecret(String accessKeySecret) {
            token.accessKeySecret = accessKeySecret;
            return this;
        }

        public Builder securityToken(String securityToken) {
            token.securityToken = securityToken;
            return this;
        }

        public Builder expiration(Date expiration) {
            token.expiration = expiration;
            return this;
        }

        public Builder lastUpdated(Date lastUpdated) {
            token.lastUpdated = lastUpdated;
            return this;
        }

        public Builder identifier(String identifier) {
            token.identifier = identifier;
            return this;
        }

        /**
         * Checks run in this order: identifier, access key id, then secret. The first blank value
         * throws, so one call reports only one problem. Security token and expiration are not
         * checked and may stay null.
         */
        public DlfMetaToken build() {
            if (StringUtils.isBlank(token.getIdentifier())) {
                throw new InvalidCredentialsException("identifier should not be null or empty.");
            }
            if (StringUtils.isBlank(token.getAccessKeyId())) {
                throw new InvalidCredentialsException("Access key id should not be null or empty.");
            }

            if (StringUtils.isBlank(token.getAccessKeySecret())) {
                throw new InvalidCredentialsException("Secret access key should not be null or empty.");
            }
            // Defaults lastUpdated to the time of build() when the caller supplied none.
            if (token.getLastUpdated() == null) {
                token.lastUpdated = new Date();
            }

            return token;
        }
    }
}
