/*
 * Obtains metadata and data-access credentials for one fixed user by calling the catalog's remote
 * token and metadata APIs through clients supplied by a DlfContext. Data tokens can be requested
 * by resource names, which the token API resolves to database and table uuids, or directly by
 * uuid. Either way the resulting token is stored in DlfTokenLocalCache under the user and the
 * uuid-based resource. Every remote call goes through call(), which retries transport errors and
 * retryable error codes with a short random back-off. call() then returns the payload of a
 * successful result or throws an Exception that describes the failure.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common;

import org.apache.commons.lang3.StringUtils;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.impl.DateUtil;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.impl.IdentifierUtil;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfAuthContext;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfInnerResource;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfResourceType;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.constant.Action;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.constant.DlfAuthConstant;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.exception.RetryableException;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.Database;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.GetDataTokenByNameResponseBody;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.GetDataTokenResponseBody;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.ResultModel;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.Table;
import org.apache.paimon.shade.dlf_2.com.aliyun.tea.TeaException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DlfTokenClient {
    private static final Logger LOG = LoggerFactory.getLogger(DlfTokenClient.class);
    /**
     * Every request made by this client is issued as this user, and every token it caches is keyed
     * by this user.
     */
    private String userName;

    private DlfContext dlfContext;

    /**
     * Package-private, so instances are created only from within this package.
     */
    DlfTokenClient(String userName, DlfContext dlfContext) {
        this.userName = userName;
        this.dlfContext = dlfContext;
    }

    /**
     * Delegates to the context's initiator meta token provider. No retry wrapper or local cache
     * update happens here.
     */
    public DlfMetaToken getMetaToken() {
        DlfAuthContext dlfAuthContext = DlfAuthContext.builder().userName(userName).build();
        return dlfContext.getInitiatorMetaTokenProvider().getCredentials(dlfAuthContext);
    }

    /**
     * get token with DlfResource
     */
    public DlfDataToken getDataToken(DlfResource dlfResource) throws Exception {
        return getDataToken(dlfResource, null);
    }

    /**
     * A null durationSeconds is passed to the token API unchanged.
     */
    public DlfDataToken getDataToken(DlfResource dlfResource, Long durationSeconds) throws Exception {

        DlfAuthContext authContext = DlfAuthContext.builder().userName(userName).build();
        final String catalogInstanceId = dlfResource.getCatalogInstanceId();
        // Blank database or table names are sent as null, so the request is scoped to the most
        // specific level that has a name.
        final String databaseName = StringUtils.isBlank(dlfResource.getDatabaseName()) ? null : dlfResource.getDatabaseName();
        final String tableName = StringUtils.isBlank(dlfResource.getTableName()) ? null : dlfResource.getTableName();
        // The lambda ignores its ctx argument and uses the captured authContext. That is the same
        // object call() passes along, so a minimum duration set during a retry is visible to the
        // next attempt.
        GetDataTokenByNameResponseBody responseBody = call(ctx ->
                        this.dlfContext.getDlfInnerTokenClient(authContext).getDataTokenApi()
                                .getDataTokenByName(authContext.getUserName(), catalogInstanceId, databaseName, tableName, durationSeconds),
                DlfAuthConstant.Action.GET_DATA_TOKEN_BY_NAME, authContext);


        // The uuids returned by the name lookup build the key under which the token is cached. The
        // catalog instance id is used as the catalog uuid.
        DlfInnerResource dlfInnerResource = DlfInnerResource.builder()
                .catalogUuid(catalogInstanceId)
                .databaseUuid(responseBody.getDatabaseUuid())
                .tableUuid(responseBody.getTableUuid())
                .build();
        GetDataTokenByNameResponseBody.GetDataTokenByNameResponseBodyCredentials credentials = responseBody.getCredentials();
        // The identifier is derived from the user and the uuid resource rather than from the
        // names, so it matches the one produced by getDataTokenIdentifier.
        String identifier = IdentifierUtil.getDataTokenIdentifier(userName, dlfInnerResource);
        DlfDataToken dlfDataToken = DlfDataToken.builder()
                .accessKeyId(credentials.accessKeyId)
                .accessKeySecret(credentials.accessKeySecret)
                .securityToken(credentials.securityToken)
                .expiration(DateUtil.strToDate(credentials.expiration))
                .userName(userName)
                .dlfResource(dlfResource)
                .identifier(identifier)
                .build();
        //update DlfDataToken in local cache
        DlfTokenLocalCache.updateDataToken(userName, dlfInnerResource, dlfDataToken);
        return dlfDataToken;
    }

    /**
     * get data token by dlf inner resource
     */
    public DlfDataToken getDataToken(DlfInnerResource dlfInnerResource) throws Exception {
        return getDataToken(dlfInnerResource, null);
    }

    /**
     * Same flow as the name-based variant, but the caller already supplies uuids. No name lookup
     * is needed, and the token carries no DlfResource.
     */
    public DlfDataToken getDataToken(DlfInnerResource dlfInnerResource, Long durationSeconds) throws Exception {
        DlfAuthContext authContext = DlfAuthContext.builder().userName(userName).build();
        GetDataTokenResponseBody.GetDataTokenResponseBodyCredentials credentials = call(ctx ->
                        this.dlfContext.getDlfInnerTokenClient(authContext).getDataTokenApi()
                                .getDataToken(dlfInnerResource.getCatalogUuid(), dlfInnerResource.getDatabaseUuid(), dlfInnerResource.getTableUuid(), durationSeconds),
                DlfAuthConstant.Action.GET_DATA_TOKEN, authContext);

        String identifier = IdentifierUtil.getDataTokenIdentifier(userName, dlfInnerResource);
        DlfDataToken dlfDataToken = DlfDataToken.builder()
                .accessKeyId(credentials.getAccessKeyId())
                .accessKeySecret(credentials.getAccessKeySecret())
                .securityToken(credentials.getSecurityToken())
                .expiration(DateUtil.strToDate(credentials.getExpiration()))
                .userName(userName)
                .identifier(identifier)
                .build();

        //update DlfDataToken in local cache
        DlfTokenLocalCache.updateDataToken(userName, dlfInnerResource, dlfDataToken);
        return dlfDataToken;
    }

    /**
     * Resolves the names to uuids with metadata calls and computes the identifier a data token for
     * that resource would carry, without requesting a token.
     */
    public String getDataTokenIdentifier(DlfResource dlfResource) throws Exception {
        DlfInnerResource dlfInnerResource = getDlfInnerResource(dlfResource);
        return IdentifierUtil.getDataTokenIdentifier(userName, dlfInnerResource);
    }

    /**
     * Catalog-level resources need no lookup, and both uuids stay null. A table lookup supplies
     * both the database and table uuids from the table's parameters. A database lookup supplies
     * only the database uuid.
     */
    private DlfInnerResource getDlfInnerResource(DlfResource dlfResource) throws Exception {
        DlfAuthContext authContext = DlfAuthContext.builder().userName(userName).build();
        String catalogInstanceId = dlfResource.getCatalogInstanceId();
        String databaseUuid = null;
        String tableUuid = null;
        if (dlfResource.getResourceType() == DlfResourceType.TABLE) {
            Table table = call(ctx -> {
                        return this.dlfContext.getDlfInnerMetaClient(authContext).getTableApi().getTable(catalogInstanceId,
                                dlfResource.getDatabaseName(), dlfResource.getTableName());
                    },
                    Action.GET_TABLE, authContext);
            databaseUuid = table.getParameters().get("databaseUuid");
            tableUuid = table.getParameters().get("tableUuid");
        } else if (dlfResource.getResourceType() == DlfResourceType.DATABASE) {
            final Database database = call(
                    ctx -> this.dlfContext.getDlfInnerMetaClient(authContext).getDatabaseApi()
                            .getDatabase(dlfResource.getCatalogInstanceId(), dlfResource.getDatabaseName())
                    , Action.GET_DATABASE, authContext);
            databaseUuid = database.getParameters().get("databaseUuid");
        }

        return DlfInnerResource.builder()
                .catalogUuid(catalogInstanceId)
                .databaseUuid(databaseUuid)
                .tableUuid(tableUuid)
                .build();
    }

    /**
     * Runs the callable with retries and unwraps the result. Any exception left after the retries,
     * including an interrupt during back-off, is rethrown wrapped in a plain Exception. A null
     * result or one without success is turned into an Exception by toException.
     */
    protected <M, V extends ResultModel<M>> M call(DlfCallable<V> callable, DlfAuthConstant.Action action, DlfAuthContext context) throws Exception {
        V result = null;
        try {
            result = retryWhenGetException(callable, 1, action, context);
            // Only a non-null result has a request id and code to log.
            if (result != null) {
                LOG.debug("Action:" + action + ", RequestId:" + result.requestId + "Code:" + result.code);
            }
        } catch (Exception e) {
            LOG.error("Action failed:" + action + ", msg: " + e.getMessage(), e);
            throw new Exception(e);
        }
        if (result != null && result.success) {
            return result.data;
        } else {
            throw toException(result, action);
        }
    }

    /**
     * Recursive retry; numTries counts the current attempt, starting at 1. Attempts 1 to 3 may be
     * retried, so a persistently failing call runs four times before its last exception is
     * rethrown. Exceptions other than TeaException and RetryableException propagate at once
     * without retry.
     */
    private <V extends ResultModel<?>> V retryWhenGetException(DlfCallable<V> callable, int numTries, DlfAuthConstant.Action action, DlfAuthContext context) throws Exception {
        try {
            V v = callable.call(context);
            // Turns a failed result whose code is in RETRYABLE_ERROR_CODE into a
            // RetryableException so that it enters the retry path. Successful results, null
            // results and failures with other codes are returned as they are.
            if (!(v == null || v.success || !DlfAuthConstant.RETRYABLE_ERROR_CODE.contains(v.code))) {
                throw new RetryableException(v.code, v.message, v.requestId);
            }
            return v;
        } catch (TeaException | RetryableException e) {
            if (numTries <= 3) {
                LOG.info(String.format("Exception got: [%s], now retry.", e.getMessage()));
                if (e instanceof RetryableException) {
                    if (DlfAuthConstant.TOKEN_RELATED_ERROR_CODE.contains(((RetryableException) e).getErrorCode())) {
                        LOG.info("Token error occurs, now re-apply the token and re-init the client.");
                        // For token-related codes, raises the context's minimum token duration to
                        // 43200 seconds, which is 12 hours, before the next attempt reuses this
                        // context.
                        context.setMinDurationSeconds(43200L);
                    }
                }
                // back off and retry
                try {
                    // Random back-off of at most 2^numTries milliseconds, truncated to a whole
                    // number. For example, numTries 1, 2 and 3 sleep 0–1, 0–3 and 0–7 ms.
                    Thread.sleep((long) (Math.random() * Math.pow(2, numTries)));
                } catch (InterruptedException ie) {
                    LOG.info("client unavailable of service");
                    // Restores the thread's interrupt flag before rethrowing, so callers further
                    // up can still see the interruption.
                    Thread.currentThread().interrupt();
                    throw ie;
                }
                return retryWhenGetException(callable, numTries + 1, action, context);
            } else {
                throw e;
            }
        }
    }

    /**
     * A null result means the call returned nothing. Otherwise the message joins the action with
     * the result's code, message and request id. For example: "Action: GET_TABLE ErrorCode: X
     * Message: Y RequestId: Z". Any null part appears as the text "null".
     */
    private Exception toException(ResultModel<?> result, DlfAuthConstant.Action action) {
        if (result == null) {
            return new Exception("Empty result returned from catalog.");
        }
        String code = result.code;
        String msg = result.message;
        String requestId = result.requestId;
        String message = String.join(" ", "Action:", action.name(), "ErrorCode:", code, "Message:", msg, "RequestId:", requestId);
        return new Exception(message);
    }

    /**
     * Same behaviour as the DlfAuthConstant.Action overload, but for the Action enum used by the
     * metadata calls. Java picks the overload from the static type of the action argument.
     */
    protected <M, V extends ResultModel<M>> M call(DlfCallable<V> callable, Action action, DlfAuthContext context) throws Exception {
        V result = null;
        try {
            result = retryWhenGetException(callable, 1, action, context);
            if (result != null) {
                LOG.debug("Action:" + action + ", RequestId:" + result.requestId + "Code:" + result.code);
            }
        } catch (Exception e) {
            LOG.error("Action failed:" + action + ", msg: " + e.getMessage(), e);
            throw new Exception(e);
        }
        if (result != null && result.success) {
            return result.data;
        } else {
            throw toException(result, action);
        }
    }

    /**
     * Same retry rules as the DlfAuthConstant.Action version: up to four attempts, random
     * back-off, and token-related codes raise the context's minimum duration.
     */
    private <V extends ResultModel<?>> V retryWhenGetException(DlfCallable<V> callable, int numTries, Action action, DlfAuthContext context) throws Exception {
        try {
            V v = callable.call(context);
            if (!(v == null || v.success || !DlfAuthConstant.RETRYABLE_ERROR_CODE.contains(v.code))) {
                throw new RetryableException(v.code, v.message, v.requestId);
            }
            return v;
        } catch (TeaException | RetryableException e) {
            if (numTries <= 3) {
                LOG.info(String.format("Exception got: [%s], now retry.", e.getMessage()));
                if (e instanceof RetryableException) {
                    if (DlfAuthConstant.TOKEN_RELATED_ERROR_CODE.contains(((RetryableException) e).getErrorCode())) {
                        LOG.info("Token error occurs, now re-apply the token and re-init the client.");
                        context.setMinDurationSeconds(43200L);
                    }
                }
                try {
                    Thread.sleep((long) (Math.random() * Math.pow(2, numTries)));
                } catch (InterruptedException ie) {
                    LOG.info("client unavailable of service");
                    Thread.currentThread().interrupt();
                    throw ie;
                }
                return retryWhenGetException(callable, numTries + 1, action, context);
            } else {
                throw e;
            }
        }
    }

    /**
     * Builds the same error message as the DlfAuthConstant.Action overload, naming the Action enum
     * constant.
     */
    private Exception toException(ResultModel<?> result, Action action) {
        if (result == null) {
            return new Exception("Empty result returned from catalog.");
        }
        String code = result.code;
        String msg = result.message;
        String requestId = result.requestId;
        String message = String.join(" ", "Action:", action.name(), "ErrorCode:", code, "Message:", msg, "RequestId:", requestId);
        return new Exception(message);
    }

    /**
     * One remote request. It receives the auth context so that a retry can run it again against
     * the same, possibly updated, context.
     */
    protected interface DlfCallable<V> {
        V call(DlfAuthContext context) throws Exception;
    }

}
