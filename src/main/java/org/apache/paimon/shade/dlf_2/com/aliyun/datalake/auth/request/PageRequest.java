/*
 * Adds paging to a request: a caller repeats the request, each time setting pageToken to the
 * previous result's next page token, until that token comes back null.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request;

/**
 * One page of a list: from the page token of the page before (none for the first), at most
 * maxResults items (none or less than 1: 100).
 */
public class PageRequest<T extends PageRequest<T>> extends AuthRequest<T> {
    private String pageToken;
    /**
     * Boxed, so that an unset value stays null and is distinct from 0.
     */
    private Integer maxResults;

    public String getPageToken() {
        return pageToken;
    }

    public T setPageToken(String pageToken) {
        this.pageToken = pageToken;
        return self();
    }

    public Integer getMaxResults() {
        return maxResults;
    }

    public T setMaxResults(Integer maxResults) {
        this.maxResults = maxResults;
        return self();
    }
}
