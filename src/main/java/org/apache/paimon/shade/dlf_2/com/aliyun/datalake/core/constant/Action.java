package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.constant;

/**
 * Metadata actions, named in errors.
 */
public enum Action {
    GET_DATABASE,
    GET_TABLE
}
