/*
 * The unit of permission requests and failure entries: one access name paired with one
 * MetaResource, built with chaining setters, for example one access on a TABLE resource.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.resource;

/**
 * An access (an AccessType name) on a meta resource.
 */
public class PrivilegeResource {
    private String access;
    private MetaResource metaResource;

    public String getAccess() {
        return access;
    }

    public PrivilegeResource setAccess(String access) {
        this.access = access;
        return this;
    }

    public MetaResource getMetaResource() {
        return metaResource;
    }

    public PrivilegeResource setMetaResource(MetaResource metaResource) {
        this.metaResource = metaResource;
        return this;
    }
}
