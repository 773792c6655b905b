/*
 * Resolves a region and an STS endpoint from configuration once, then uses them to turn an access
 * key pair into a principal ARN through RamHelper. init must run before buildPrincipalArnFromAk,
 * or the region and endpoint passed on are null.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.impl;

import java.util.Properties;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfInnerConfig;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.metastore.util.StringUtils;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.ram.RamHelper;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.util.PropertiesUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DlfPrincipalUtil {
    private static final Logger LOG = LoggerFactory.getLogger(DlfPrincipalUtil.class);

    private String regionId;
    private String stsEndpoint;

    public void init(Properties properties,String propertyPrefix) {
        String dlfEndpoint = PropertiesUtil.getDlfEndpoint(properties);

        // An explicit dlf.region setting wins. If it is blank, the region is taken from the DLF
        // endpoint.
        regionId = PropertiesUtil.getPropertyIgnoreCase(properties, "dlf.region");
        if (StringUtils.isBlank(regionId)) {
            regionId = PropertiesUtil.getRegionIdFromEndpoint(dlfEndpoint);
        }
        stsEndpoint = PropertiesUtil.getStsEndpoint(properties,propertyPrefix);
        LOG.info("stsEndpoint: {}", stsEndpoint);
    }

    /**
     * Each call builds a new config and a new RamHelper, so nothing is reused between calls. The
     * STS endpoint, not the DLF endpoint, becomes the config's endpoint.
     */
    public String buildPrincipalArnFromAk(String accessKeyId, String accessKeySecret) throws Exception {
        DlfInnerConfig dlfInnerConfig = new DlfInnerConfig();
        dlfInnerConfig.setAccessKeyId(accessKeyId);
        dlfInnerConfig.setAccessKeySecret(accessKeySecret);
        dlfInnerConfig.setRegionId(regionId);
        dlfInnerConfig.setEndpoint(stsEndpoint);
        RamHelper ramHelper = new RamHelper(dlfInnerConfig);
        return ramHelper.getActualPrincipalArn();
    }
}
