/*
 * Carries a list of per-principal permission requests under one catalog; the wildcard type accepts
 * a list of any PermissionsRequest subclass, such as GrantPermissionsRequest.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request;

import java.util.List;

/**
 * Several principals' grants or revokes, each entry on its own.
 */
public class BatchPermissionsRequest<T extends BatchPermissionsRequest<T>> extends AuthRequest<T> {
    private List<? extends PermissionsRequest<?>> entries;

    public List<? extends PermissionsRequest<?>> getEntries() {
        return entries;
    }

    public T setEntries(List<? extends PermissionsRequest<?>> entries) {
        this.entries = entries;
        return self();
    }
}
