/*
 * Declares the access-key mode enum and its default; MANUAL is both the only mode and
 * DEFAULT_AK_MODE.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.constant;

public class DataLakeConfig {

    /**
     * How the catalog gets its access keys: as given in the settings.
     */
    public enum AKMode {
        MANUAL
    }

    public static final AKMode DEFAULT_AK_MODE = AKMode.MANUAL;
}
