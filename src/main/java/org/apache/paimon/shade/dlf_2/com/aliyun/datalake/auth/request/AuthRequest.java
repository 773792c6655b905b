/*
 * Root of all requests: the self-referencing type T lets inherited setters return the concrete
 * subclass, which holds as long as each subclass names itself as T.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request;

/**
 * What every request names: the catalog. Setters return the request itself.
 */
public class AuthRequest<T extends AuthRequest<T>> {
    private String catalogId;

    public String getCatalogId() {
        return catalogId;
    }

    public T setCatalogId(String catalogId) {
        this.catalogId = catalogId;
        return self();
    }

    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }
}
