/*
 * A paged listing request naming the principal whose directly held accesses are asked for; page
 * token and size come from PageRequest, and the catalog from AuthRequest.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.Principal;

/**
 * The accesses the principal holds itself.
 */
public class ListPermissionsRequest extends PageRequest<ListPermissionsRequest> {
    private Principal principal;

    public Principal getPrincipal() {
        return principal;
    }

    public ListPermissionsRequest setPrincipal(Principal principal) {
        this.principal = principal;
        return self();
    }
}
