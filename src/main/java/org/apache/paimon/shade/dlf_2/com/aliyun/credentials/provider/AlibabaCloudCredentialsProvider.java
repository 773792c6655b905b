/*
 * Contract for sources that produce a CredentialModel whenever getCredentials is called.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.credentials.provider;

import org.apache.paimon.shade.dlf_2.com.aliyun.credentials.models.CredentialModel;

public interface AlibabaCloudCredentialsProvider {

    CredentialModel getCredentials();

}
