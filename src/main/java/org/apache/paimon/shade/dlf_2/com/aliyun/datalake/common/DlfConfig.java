/*
 * Properties that can also hold an explicit user name; when none is set, getUserName returns the
 * dlf.user.name property instead.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common;

import java.util.Objects;
import java.util.Properties;

public class DlfConfig extends Properties {
    private String userName;

    public String getUserName() {
        return Objects.nonNull(userName) ? userName : this.getProperty("dlf.user.name");
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
