/*
 * One method, given the call's auth context; T is the token type the provider hands back.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.credential;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfAuthContext;

/**
 * Supplies the token a call is made with, for the context's user.
 */
public interface DlfCredentialsProvider<T> {

    T getCredentials(DlfAuthContext context);
}
