/*
 * Stand-in for the platform's database access: runs single-table UPDATE statements of the
 * platform's naming (table T_ + entity, column F + field, upper case) on the in-memory store,
 * once per parameter row, and returns the counts of rows changed.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public final class DB {

    private static final Pattern UPDATE = Pattern.compile("UPDATE\\s+T_(\\w+)\\s+SET\\s+(.+?)\\s+WHERE\\s+(.+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern IN = Pattern.compile("F(\\w+)\\s+IN\\s*\\((.*)\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern EQ = Pattern.compile("F(\\w+)\\s*=\\s*\\?", Pattern.CASE_INSENSITIVE);

    private DB() {
    }

    /**
     * The route is ignored and every statement runs on the one in-memory store. Any statement
     * other than an UPDATE with "F... = ?" assignments and "=" or "IN" conditions joined by AND
     * throws here, unlike the platform's DB, which hands any SQL to the database.
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        Matcher update = UPDATE.matcher(sql.trim());
        if (!update.matches()) {
            throw new IllegalArgumentException("unsupported statement: " + sql);
        }
        String entity = update.group(1).toLowerCase(Locale.ROOT);
        List<String> sets = new ArrayList<>();
        for (String set : update.group(2).split(",")) {
            Matcher eq = EQ.matcher(set.trim());
            if (!eq.matches()) {
                throw new IllegalArgumentException("unsupported assignment: " + set);
            }
            sets.add(field(eq.group(1)));
        }
        String[] conditions = update.group(3).split("(?i)\\s+AND\\s+");
        int[] counts = new int[params.size()];
        for (int i = 0; i < params.size(); i++) {
            Iterator<Object> values = List.of(params.get(i)).iterator();
            List<Object> setValues = new ArrayList<>();
            sets.forEach(s -> setValues.add(values.next()));
            List<Object[]> tests = new ArrayList<>();
            for (String condition : conditions) {
                Matcher in = IN.matcher(condition.trim());
                Matcher eq = EQ.matcher(condition.trim());
                if (in.matches()) {
                    List<Object> list = new ArrayList<>();
                    for (String item : in.group(2).split(",")) {
                        list.add("?".equals(item.trim()) ? values.next() : item.trim().replace("'", ""));
                    }
                    tests.add(new Object[]{field(in.group(1)), list});
                } else if (eq.matches()) {
                    tests.add(new Object[]{field(eq.group(1)), values.next()});
                } else {
                    throw new IllegalArgumentException("unsupported condition: " + condition);
                }
            }
            for (DynamicObject row : DataStore.find(entity, null)) {
                boolean match = tests.stream().allMatch(t -> t[1] instanceof List
                        ? ((List<?>) t[1]).stream().anyMatch(v -> DataStore.same(row.getFlat((String) t[0]), v))
                        : DataStore.same(row.getFlat((String) t[0]), t[1]));
                if (match) {
                    for (int s = 0; s < sets.size(); s++) {
                        row.set(sets.get(s), setValues.get(s));
                    }
                    counts[i]++;
                }
            }
        }
        return counts;
    }

    private static String field(String column) {
        return column.toLowerCase(Locale.ROOT);
    }
}
