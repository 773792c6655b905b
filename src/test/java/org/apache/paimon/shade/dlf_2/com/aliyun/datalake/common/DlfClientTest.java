/*
 * Exercises the DLF token client against an in-memory Derby metastore that is built once for the
 * class. It covers data and meta tokens fetched by name or by UUID, the static local token cache,
 * retry handling of failed calls, JSON parsing of tokens and resources, principal ARNs and
 * configuration defaults. Every test builds its client from conf() or a copy of it, so all tests
 * share the same database and the same catalog and meta keys. The class-wide temp directory holds
 * both the metastore files and the token file read by the URL provider test.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.MetastoreTables;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.DlfRolePrincipal;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.catalog.utils.ConfigUtils;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.exception.InvalidCredentialsException;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.impl.Base64Util;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.impl.FileUtil;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.impl.IdentifierUtil;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfAuthContext;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfInnerConfig;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfInnerResource;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfTokenApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.constant.Action;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.constant.DlfAuthConstant;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.ResultModel;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.credential.EcsStsCredentialsProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DlfClientTest {
    /**
     * Named in-memory Derby database; create=true makes the first connection create it, and later
     * connections with this URL, from createTable and from every client built on conf(), reach the
     * same data while the JVM lives.
     */
    private static final String URL = "jdbc:derby:memory:dlf-client-test;create=true";
    /**
     * Credential template; %s takes the expiration as an ISO-8601 instant, which is what
     * Instant.toString produces.
     */
    private static final String JSON = "{\"AccessKeyId\":\"ak\",\"AccessKeySecret\":\"sk\",\"Expiration\":\"%s\"}";
    @TempDir
    static Path dir;

    /**
     * Runs once before all tests, which then look up database db1 and its table t1.
     */
    @BeforeAll
    static void createTable() throws Exception {
        HiveConf hive = new HiveConf();
        hive.set("javax.jdo.option.ConnectionURL", URL);
        MetastoreTables.create(hive, "db1", dir);
    }

    /**
     * The catalog keys and the meta-token keys differ (ak vs meta-ak), so a meta token's key id
     * shows which pair it came from.
     */
    private static DlfConfig conf() {
        DlfConfig conf = new DlfConfig();
        conf.setProperty("javax.jdo.option.ConnectionURL", URL);
        conf.setProperty("dlf.catalog.endpoint", "dlf.cn-shanghai.aliyuncs.com");
        conf.setProperty("dlf.catalog.accessKeyId", "ak");
        conf.setProperty("dlf.catalog.accessKeySecret", "sk");
        conf.setProperty("dlf.token.meta.accessKeyId", "meta-ak");
        conf.setProperty("dlf.token.meta.accessKeySecret", "meta-sk");
        return conf;
    }

    @Test
    void dataTokensLandInLocalCacheAndMissingObjectsFail() throws Exception {
        DlfTokenClient client = new DlfContext(conf(), "").getDlfTokenClient("alice");
        // The uppercase DB1 still resolves to the database created as db1: the identifier later
        // built from db1 carries the same database UUID.
        DlfResource table = DlfResource.builder().catalogInstanceId("c1").databaseName("DB1").tableName("t1").build();
        DlfDataToken token = client.getDataToken(table, 7200L);
        assertEquals("alice", token.getUserName());
        assertEquals(table, token.getDlfResource());
        // 7200 s were asked for, which is 7,200,000 ms; requiring more than 7,100,000 ms leaves
        // 100 s of slack for the call itself.
        assertTrue(token.getExpiration().getTime() - System.currentTimeMillis() > 7_100_000L);
        assertEquals(token.getIdentifier(), client.getDataTokenIdentifier(table));
        // The identifier is Base64 of the colon-separated user, catalog, database UUID and table
        // UUID, so parts[2] and parts[3] are the UUIDs that the name lookup resolved to.
        String[] parts = Base64Util.decodeBase64(token.getIdentifier()).split(":");
        DlfInnerResource inner = DlfInnerResource.builder().catalogUuid("c1").databaseUuid(parts[2]).tableUuid(parts[3]).build();
        // A token fetched by name is cached under its UUID-based resource, not under the names.
        assertSame(token, DlfTokenLocalCache.getDataToken("alice", inner).get());

        // Fetching by UUID does not return the cached token: it gives a new one with no name-based
        // resource and replaces the cache entry, as the next two checks show.
        DlfDataToken byUuid = client.getDataToken(inner);
        assertEquals(token.getIdentifier(), byUuid.getIdentifier());
        assertNull(byUuid.getDlfResource());
        assertSame(byUuid, DlfTokenLocalCache.getDataToken("alice", inner).get());

        // Shorter resources give shorter identifiers: the catalog alone gives alice:c1, and adding
        // the database appends its UUID.
        DlfResource.Builder database = DlfResource.builder().catalogInstanceId("c1");
        assertEquals("alice:c1", Base64Util.decodeBase64(client.getDataTokenIdentifier(database.build())));
        assertEquals("alice:c1:" + parts[2], Base64Util.decodeBase64(client.getDataToken(database.databaseName("db1").build()).getIdentifier()));
        assertEquals("meta-ak", client.getMetaToken().getAccessKeyId());

        // A missing object fails with a message naming the failed action: GET_DATA_TOKEN_BY_NAME
        // for a token by name, GET_TABLE when only the identifier is wanted because it needs the
        // table's UUID, and GET_DATA_TOKEN for a token by unknown UUID.
        DlfResource missing = DlfResource.builder().catalogInstanceId("c1").databaseName("db1").tableName("no").build();
        assertTrue(assertThrows(Exception.class, () -> client.getDataToken(missing)).getMessage()
                .matches("Action: GET_DATA_TOKEN_BY_NAME ErrorCode: NoSuchObject Message: .+ RequestId: .+"));
        assertTrue(assertThrows(Exception.class, () -> client.getDataTokenIdentifier(missing)).getMessage()
                .startsWith("Action: GET_TABLE ErrorCode: NoSuchObject"));
        DlfInnerResource unknown = DlfInnerResource.builder().catalogUuid("c1").databaseUuid("no").build();
        assertTrue(assertThrows(Exception.class, () -> client.getDataToken(unknown)).getMessage()
                .startsWith("Action: GET_DATA_TOKEN ErrorCode: NoSuchObject"));
    }

    @Test
    void retriesRetryableCodesAndRaisesMinimumDurationOnTokenCodes() throws Exception {
        DlfTokenClient client = new DlfContext(conf(), "").getDlfTokenClient("alice");
        AtomicInteger calls = new AtomicInteger();
        DlfAuthContext context = DlfAuthContext.builder().userName("alice").build();
        // The result always fails with SecurityTokenExpired, so call makes 4 attempts (1 plus 3
        // retries), then throws, and raises the context's minimum duration to 43200 s.
        assertThrows(Exception.class, () -> client.call(c -> new ResultModel<String>(
                calls.incrementAndGet() < 0, "SecurityTokenExpired", "expired", "r1", null), Action.GET_TABLE, context));
        assertEquals(4, calls.get());
        assertEquals(43200L, context.getMinDurationSeconds());

        DlfAuthContext other = DlfAuthContext.builder().build();
        // Throttling is retried too: the count is 5 on the first attempt, which fails, and 6 on
        // the second, which succeeds and returns ok; this code leaves the minimum duration unset.
        assertEquals("ok", client.call(c -> new ResultModel<>(calls.incrementAndGet() > 5, "Throttling", "m", "r2", "ok"),
                DlfAuthConstant.Action.GET_DATA_TOKEN, other));
        assertNull(other.getMinDurationSeconds());
        // NoSuchObject is not retried: a single attempt takes the count from 6 to 7.
        Exception failed = assertThrows(Exception.class, () -> client.call(c -> new ResultModel<String>(
                calls.incrementAndGet() < 0, "NoSuchObject", "gone", "r3", null), DlfAuthConstant.Action.GET_DATA_TOKEN, other));
        assertEquals(7, calls.get());
        assertEquals("Action: GET_DATA_TOKEN ErrorCode: NoSuchObject Message: gone RequestId: r3", failed.getMessage());
    }

    @Test
    void urlProviderKeepsMetaTokenUntilItRunsOut() throws Exception {
        Path file = dir.resolve("token.json");
        // The file grants 7200 s from now, and the provider reads it through a file: URI.
        Files.write(file, String.format(JSON, Instant.now().plusSeconds(7200)).getBytes());
        DlfConfig conf = conf();
        conf.setProperty("dlf.token.meta.tokenCache.meta.credential.provider", EcsStsCredentialsProvider.class.getName());
        conf.setProperty("dlf.token.meta.tokenCache.meta.credential.provider.url", file.toUri().toString());
        DlfTokenClient client = new DlfContext(conf, "").getDlfTokenClient("carol");
        DlfMetaToken token = client.getMetaToken();
        assertEquals("carol", token.getUserName());
        // Rotating the key in the file does not change what the client returns: it hands back the
        // same cached meta token instance.
        Files.write(file, String.format(JSON.replace("\"ak\"", "\"ak2\""), Instant.now().plusSeconds(7200)).getBytes());
        assertSame(token, client.getMetaToken());
        DlfAuthContext longer = DlfAuthContext.builder().userName("carol").minDurationSeconds(43200L).build();
        // A fresh context asked for at least 43200 s, more than the 7200 s the file grants, reads
        // the file again and gets the rotated key.
        assertEquals("ak2", new DlfContext(conf, "").getInitiatorMetaTokenProvider().getCredentials(longer).getAccessKeyId());
    }

    @Test
    void tokensAndResourcesFromJson() throws Exception {
        String json = String.format(JSON, "2030-01-01T00:00:00Z");
        // Without an identifier, the user name falls back to the AccessKeyId, here ak.
        DlfMetaToken meta = DlfMetaToken.fromJson(json);
        assertEquals("ak", meta.getUserName());
        // 2030-01-01T00:00:00Z is 1,893,456,000 s after the epoch, held here in milliseconds.
        assertEquals(1893456000000L, meta.getExpiration().getTime());
        String bob = IdentifierUtil.getMetaTokenIdentifier("bob");
        assertEquals("bob", DlfMetaToken.fromJson(json, bob).getUserName());
        // A missing AccessKeyId and unparseable JSON both surface as InvalidCredentialsException.
        assertThrows(InvalidCredentialsException.class, () -> DlfMetaToken.fromJson("{\"AccessKeySecret\":\"sk\"}"));
        assertThrows(InvalidCredentialsException.class, () -> DlfMetaToken.fromJson("{", bob));

        DlfInnerResource inner = DlfInnerResource.builder().catalogUuid("c").databaseUuid("d").build();
        String identifier = IdentifierUtil.getDataTokenIdentifier("bob", inner);
        // The DlfResource object inside the token JSON becomes the token's resource; a catalog id
        // alone is enough, while a resource without CatalogInstanceId is rejected.
        DlfDataToken data = DlfDataToken.fromJson(json.replace("}", ",\"DlfResource\":{\"CatalogInstanceId\":\"c\"}}"), identifier);
        assertEquals("bob", data.getUserName());
        assertEquals(DlfResource.builder().catalogInstanceId("c").build(), data.getDlfResource());
        assertThrows(InvalidCredentialsException.class, () -> DlfDataToken.fromJson("{\"AccessKeyId\":\"ak\"}", identifier));
        assertThrows(InvalidCredentialsException.class, () -> DlfResource.fromJson("{\"DatabaseName\":\"d\"}"));

        assertEquals("bob", IdentifierUtil.getDataTokenUserNameFromIdentifier(identifier));
        // readFile joins the lines without their line breaks, so a\nb\n reads back as ab.
        assertEquals("ab", FileUtil.readFile(Files.write(dir.resolve("lines"), "a\nb\n".getBytes()).toString()));
    }

    @Test
    void principalArnsOfKeysRolesAndMappedUsers() throws Exception {
        DlfContext context = new DlfContext(conf(), "");
        DlfDataToken token = context.getDlfTokenClient("dave").getDataToken(DlfResource.builder().catalogInstanceId("c1").build());
        // The data token's key pair maps back to dave, the user who requested it.
        assertEquals("dave", context.getDlfPrincipalUtil().buildPrincipalArnFromAk(token.getAccessKeyId(), token.getAccessKeySecret()));

        // A role principal given only a role name fills the rest of the ARN with unknown.
        assertEquals("unknown@role@admin", DlfRolePrincipal.builder().roleName("admin").build().getPrincipalArn());
        DlfConfig props = conf();
        // A blank mapped user name counts as none.
        props.setProperty("dlf.user.mappedRamUser.name", " ");
        assertNull(ConfigUtils.getMappedRamUserPrincipalArn(props));
        // The region cn-shanghai in the result comes from the endpoint in conf(), the only place
        // that value appears.
        props.setProperty("dlf.user.mappedramuser.name", "eve");
        assertEquals("cn-shanghai@user@eve", ConfigUtils.getMappedRamUserPrincipalArn(props));
    }

    @Test
    void settingsDefaultsAndBounds() {
        DlfConfig props = new DlfConfig();
        // A page size of 32768 comes back as 2000, a column-stats page size of -1 is kept, and a
        // read timeout of 60001 ms comes back as 30000; the unknown proxy mode throws.
        props.setProperty("dlf.catalog.pageSize", "32768");
        props.setProperty("dlf.catalog.client.col.stats.pageSize", "-1");
        props.setProperty("dlf.catalog.server.read.timeout.mills", "60001");
        props.setProperty("dlf.catalog.proxyMode", "dlf_only");
        assertEquals(2000, ConfigUtils.getPageSize(props));
        assertEquals(-1, ConfigUtils.getColStatsPageSize(props));
        assertEquals(30000, ConfigUtils.getReadTimeout(props));
        assertThrows(IllegalArgumentException.class, () -> ConfigUtils.getProxyMode(props));
        DlfConfig conf = new DlfConfig();
        // With the region empty, the context derives cn-beijing from the endpoint host and writes
        // it into its configuration.
        conf.setProperty("dlf.region", "");
        conf.setProperty("dlf.endpoint", "https://dlf.cn-beijing.aliyuncs.com");
        assertEquals("cn-beijing", new DlfContext(conf, "").getConf().getProperty("dlf.region"));
        // setUserName takes precedence over the dlf.user.name property.
        conf.setProperty("dlf.user.name", "p");
        conf.setUserName("q");
        assertEquals("q", conf.getUserName());
    }

    @Test
    void tokenApiIsTheClassTheSettingNames() throws Exception {
        DlfInnerConfig config = new DlfInnerConfig(conf());
        // With no dlf.token.api.impl set, the V2 token API is chosen; the setting is read as a
        // class name, so an unknown name throws ClassNotFoundException.
        assertEquals("DlfTokenApiV2", DlfTokenApi.get(config).getClass().getSimpleName());
        config.setProperty("dlf.token.api.impl", "no.such.TokenApi");
        assertThrows(ClassNotFoundException.class, () -> DlfTokenApi.get(config));
    }
}
