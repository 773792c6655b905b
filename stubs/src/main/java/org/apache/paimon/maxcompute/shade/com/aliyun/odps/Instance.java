/*
 * Stand-in for the MaxCompute SDK's Instance (a submitted SQL job) and for the service's SQL engine.
 * It runs the statement when it is created, against the in-memory project of Odps, and reports the
 * outcome from waitForSuccess. It knows the DDL that the sync targets send: CREATE SCHEMA, DROP
 * SCHEMA, and ALTER TABLE ... RENAME TO, ADD COLUMNS, DROP COLUMNS and CHANGE COLUMN (COMMENT, NULL,
 * RENAME TO, or a new name and type with an optional AFTER). Any other statement fails to parse.
 */
package org.apache.paimon.maxcompute.shade.com.aliyun.odps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.paimon.maxcompute.shade.com.aliyun.odps.type.TypeInfo;

/** A SQL job that has run; waitForSuccess throws its failure. */
public class Instance {

    private final OdpsException failure;

    /**
     * Runs the statement at once, inside the constructor and under one lock shared by every
     * Instance in the JVM, and keeps any failure for waitForSuccess. In the SDK, SQLTask.run only
     * submits the job and the service runs it on its own.
     */
    public Instance(Odps odps, String sql) {
        OdpsException failure = null;
        try {
            synchronized (Instance.class) {
                run(odps, tokens(sql), sql);
            }
        } catch (OdpsException e) {
            failure = e;
        }
        this.failure = failure;
    }

    /**
     * Returns or throws at once, because the statement has already run. The SDK's waitForSuccess
     * blocks until the service reports that the job has ended.
     */
    public void waitForSuccess() throws OdpsException {
        if (failure != null) {
            throw failure;
        }
    }

    private static void run(Odps odps, List<String> t, String sql) throws OdpsException {
        Map<String, Map<String, Table.Data>> schemas = odps.project(odps.getDefaultProject());
        if (is(t, "CREATE", "SCHEMA", "`")) {
            if (schemas.putIfAbsent(name(t, 2), new ConcurrentHashMap<>()) != null) {
                throw new OdpsException("Schema already exists: " + name(t, 2));
            }
            return;
        }
        if (is(t, "DROP", "SCHEMA", "`")) {
            if (Odps.DEFAULT_SCHEMA.equals(name(t, 2)) || schemas.remove(name(t, 2)) == null) {
                throw new OdpsException("Schema not found or not droppable: " + name(t, 2));
            }
            return;
        }
        if (t.size() < 4 || !is(t.subList(0, 3), "ALTER", "TABLE", "`")) {
            throw new OdpsException("Cannot parse: " + sql);
        }
        Map<String, Table.Data> tables =
                odps.tables(odps.getDefaultProject(), odps.getCurrentSchema());
        Table.Data table = tables.get(name(t, 2));
        if (table == null) {
            throw new OdpsException("Table not found: " + name(t, 2));
        }
        List<Column> columns = table.schema.columns;
        List<String> r = t.subList(3, t.size());
        if (is(r, "RENAME", "TO", "`")) {
            if (tables.putIfAbsent(name(r, 2), table) != null) {
                throw new OdpsException("Table already exists: " + name(r, 2));
            }
            tables.remove(name(t, 2));
        } else if (is(r, "ADD", "COLUMNS", "`", "?")
                || is(r, "ADD", "COLUMNS", "`", "?", "COMMENT", "'")) {
            absent(table, name(r, 2));
            columns.add(new Column(name(r, 2), type(r.get(3)), r.size() > 4 ? name(r, 5) : null));
        } else if (is(r, "DROP", "COLUMNS", "`")) {
            columns.remove(column(table, name(r, 2)));
        } else if (is(r, "CHANGE", "COLUMN", "`", "COMMENT", "'")) {
            Column c = column(table, name(r, 2));
            columns.set(columns.indexOf(c), new Column(c.getName(), c.getTypeInfo(), name(r, 4)));
        } else if (is(r, "CHANGE", "COLUMN", "`", "NULL")) {
            // Columns made here are nullable already; the statement only needs the column.
            column(table, name(r, 2));
        } else if (is(r, "CHANGE", "COLUMN", "`", "RENAME", "TO", "`")) {
            Column c = column(table, name(r, 2));
            absent(table, name(r, 5));
            Column renamed = new Column(name(r, 5), c.getTypeInfo(), c.getComment());
            columns.set(columns.indexOf(c), renamed);
        } else if (is(r, "CHANGE", "COLUMN", "`", "`", "?")
                || is(r, "CHANGE", "COLUMN", "`", "`", "?", "AFTER", "`")) {
            Column c = column(table, name(r, 2));
            if (!name(r, 3).equals(c.getName())) {
                absent(table, name(r, 3));
            }
            Column changed = new Column(name(r, 3), type(r.get(4)), c.getComment());
            // Looked up before the table changes, so a statement that fails leaves it as it was.
            Column after = r.size() > 5 ? column(table, name(r, 6)) : null;
            int index = columns.indexOf(c);
            columns.remove(index);
            if (after != null) {
                index = columns.indexOf(after) + 1;
            }
            columns.add(index, changed);
        } else {
            throw new OdpsException("Cannot parse: " + sql);
        }
    }

    private static Column column(Table.Data table, String name) throws OdpsException {
        if (!table.schema.containsColumn(name)) {
            throw new OdpsException("Column not found: " + name);
        }
        return table.schema.getColumn(name);
    }

    private static void absent(Table.Data table, String name) throws OdpsException {
        if (table.schema.containsColumn(name)) {
            throw new OdpsException("Column already exists: " + name);
        }
    }

    private static TypeInfo type(String name) throws OdpsException {
        if (!name.matches("(?i)[a-z_]+(\\(\\d+(,\\d+)?\\)|<.+>)?")) {
            throw new OdpsException("Unknown type: " + name);
        }
        return new TypeInfo(name);
    }

    /**
     * Whether the tokens follow the pattern: "`" is a quoted name, "'" a string, "?" a word, any
     * other element a keyword.
     */
    private static boolean is(List<String> tokens, String... pattern) {
        if (tokens.size() != pattern.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            String token = tokens.get(i);
            String p = pattern[i];
            boolean ok =
                    p.equals("`") || p.equals("'")
                            ? token.startsWith(p)
                            : !token.startsWith("`")
                                    && !token.startsWith("'")
                                    && (p.equals("?") || p.equalsIgnoreCase(token));
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** The text of a quoted name or string token. */
    private static String name(List<String> tokens, int index) {
        return tokens.get(index).substring(1);
    }

    /**
     * Splits one statement into words, `names` (`` inside is a backtick) and 'strings' (a backslash
     * escapes the next character); names and strings keep their opening quote as a mark.
     */
    private static List<String> tokens(String sql) throws OdpsException {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == ';') {
                if (!sql.substring(i + 1).trim().isEmpty()) {
                    throw new OdpsException("Only one statement is allowed: " + sql);
                }
                break;
            } else if (c == '`' || c == '\'') {
                StringBuilder sb = new StringBuilder().append(c);
                int j = i + 1;
                while (true) {
                    if (j >= n) {
                        throw new OdpsException("Unterminated " + c + " in: " + sql);
                    }
                    char d = sql.charAt(j);
                    if (c == '\'' && d == '\\' && j + 1 < n) {
                        sb.append(sql.charAt(++j));
                    } else if (d == c && c == '`' && j + 1 < n && sql.charAt(j + 1) == '`') {
                        sb.append(sql.charAt(++j));
                    } else if (d == c) {
                        break;
                    } else {
                        sb.append(d);
                    }
                    j++;
                }
                tokens.add(sb.toString());
                i = j + 1;
            } else {
                int j = i;
                while (j < n
                        && !Character.isWhitespace(sql.charAt(j))
                        && ";`'".indexOf(sql.charAt(j)) < 0) {
                    j++;
                }
                tokens.add(sql.substring(i, j));
                i = j;
            }
        }
        return tokens;
    }
}
