/*
 * Generic page holder filled through void setters, unlike the chaining request setters; subclasses
 * fix the item type to roles, user names or accesses.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result;

import java.util.List;

/**
 * One page of a list; the next page token asks for the page after it, null on the last page.
 */
public class TokenListResult<E> {
    private List<E> items;
    private String nextPageToken;

    public List<E> getItems() {
        return items;
    }

    public void setItems(List<E> items) {
        this.items = items;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public void setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
    }
}
