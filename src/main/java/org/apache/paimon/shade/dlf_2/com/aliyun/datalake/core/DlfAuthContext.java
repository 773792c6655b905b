/*
 * Serializable holder of the user, resource and minimum duration for an auth request, filled
 * through setters or through its builder.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core;

import java.io.Serializable;

public class DlfAuthContext implements Serializable {
    private DlfInnerResource dlfInnerResource;
    private String userName;
    /**
     * Boxed Long, so it may be null when the builder never set it.
     */
    private Long minDurationSeconds;

    public static Builder builder() {
        return new Builder();
    }

    public DlfInnerResource getDlfInnerResource() {
        return dlfInnerResource;
    }

    public void setDlfInnerResource(DlfInnerResource dlfInnerResource) {
        this.dlfInnerResource = dlfInnerResource;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Long getMinDurationSeconds() {
        return minDurationSeconds;
    }

    public void setMinDurationSeconds(Long minDurationSeconds) {
        this.minDurationSeconds = minDurationSeconds;
    }

    @Override
    public String toString() {
        return "DlfAuthContext{" +
                "dlfInnerResource=" + dlfInnerResource +
                ", userName='" + userName + '\'' +
                ", minDurationSeconds=" + minDurationSeconds +
                '}';
    }

    /**
     * Every setter call changes the one instance created in the constructor. build returns that
     * same instance each time, so builder calls made after build also change objects already
     * returned.
     */
    public static final class Builder {
        private final DlfAuthContext dlfAuthContext;

        private Builder() {
            dlfAuthContext = new DlfAuthContext();
        }

        public Builder dlfInnerResource(DlfInnerResource dlfInnerResource) {
            dlfAuthContext.setDlfInnerResource(dlfInnerResource);
            return this;
        }

        public Builder userName(String userName) {
            dlfAuthContext.setUserName(userName);
            return this;
        }

        public Builder minDurationSeconds(Long minDurationSeconds) {
            dlfAuthContext.setMinDurationSeconds(minDurationSeconds);
            return this;
        }

        public DlfAuthContext build() {
            return dlfAuthContext;
        }
    }
}
