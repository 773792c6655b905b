/*
 * Stand-in for the credentials SDK's CredentialModel: a type only, named by
 * AlibabaCloudCredentialsProvider and used nowhere else.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.credentials.models;

public class CredentialModel {
}
