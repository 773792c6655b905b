/*
 * Captures the endpoint, project and credentials from the option map once, at construction. It
 * keeps only strings, so it can be serialized and passed to the sync targets. Each get builds a
 * fresh client from those values.
 */
package org.apache.paimon.maxcompute;

import java.io.Serializable;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.paimon.maxcompute.shade.com.aliyun.odps.Odps;
import org.apache.paimon.maxcompute.shade.com.aliyun.odps.account.AliyunAccount;
import org.apache.paimon.utils.Preconditions;

/** Builds MaxCompute clients from the catalog's 'maxcompute.' options; targets ship it. */
public class OdpsSupplier implements Supplier<Odps>, Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ENDPOINT = "maxcompute.endpoint";
    public static final String PROJECT = "maxcompute.project";
    public static final String ACCESS_ID = "maxcompute.access-id";
    public static final String ACCESS_KEY = "maxcompute.access-key";

    private final String endpoint;
    private final String project;
    private final String accessId;
    private final String accessKey;

    public OdpsSupplier(Map<String, String> options) {
        // Endpoint and project are required: a missing one fails here with
        // IllegalArgumentException, not later in get.
        this.endpoint = required(options, ENDPOINT);
        this.project = required(options, PROJECT);
        // The credentials are not checked and are stored as read, possibly null.
        this.accessId = options.get(ACCESS_ID);
        this.accessKey = options.get(ACCESS_KEY);
    }

    private static String required(Map<String, String> options, String key) {
        // The message's %s is filled with the missing key's name.
        Preconditions.checkArgument(options.get(key) != null, "Option %s is required.", key);
        return options.get(key);
    }

    @Override
    public Odps get() {
        // A new client is created on each call. Nothing is cached, so callers hold on to the
        // client if they want to reuse it.
        Odps odps = new Odps(new AliyunAccount(accessId, accessKey));
        odps.setEndpoint(endpoint);
        odps.setDefaultProject(project);
        return odps;
    }
}
