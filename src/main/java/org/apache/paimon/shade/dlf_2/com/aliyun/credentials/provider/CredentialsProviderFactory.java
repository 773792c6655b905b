/*
 * Factory whose createCredentialsProvider returns the given provider instance unchanged, keeping
 * its concrete type.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.credentials.provider;

public class CredentialsProviderFactory {

    public <T extends AlibabaCloudCredentialsProvider> T createCredentialsProvider(T classInstance) {
        return classInstance;
    }
}
