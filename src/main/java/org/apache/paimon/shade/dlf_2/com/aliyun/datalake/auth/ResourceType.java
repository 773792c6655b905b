/*
 * Three nested resource levels, listed from widest to narrowest.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth;

/**
 * The kinds of MetaResource; a grant on one covers the ones below it.
 */
public enum ResourceType {
    CATALOG,
    DATABASE,
    TABLE
}
