/*
 * Stand-in for the platform's data set: rows in memory. filter and select take the expression
 * forms the code uses: "a!=b", "a=b" (a field, a number or null on the right), plain fields with
 * an optional alias, and "case when a=null then b else c end alias". A null compared with a
 * value counts as different. Its rows are in memory, so close releases nothing.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.DataStore;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private static final Pattern CASE = Pattern.compile("case\\s+when\\s+(.+?)\\s+then\\s+(\\S+)\\s+else\\s+(\\S+)\\s+end\\s+(\\w+)", Pattern.CASE_INSENSITIVE);

    private final List<Map<String, Object>> rows;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    List<Map<String, Object>> rows() {
        return rows;
    }

    @Override
    public void close() {
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        List<Map<String, Object>> copy = new ArrayList<>();
        rows.forEach(r -> copy.add(new HashMap<>(r)));
        return new DataSet(copy);
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).iterator();
    }

    public DataSet filter(String expression) {
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (test(row, expression)) {
                kept.add(row);
            }
        }
        return new DataSet(kept);
    }

    public DataSet select(String... expressions) {
        List<Map<String, Object>> selected = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String expression : expressions) {
                Matcher when = CASE.matcher(expression.trim());
                if (when.matches()) {
                    out.put(when.group(4), operand(row, test(row, when.group(1)) ? when.group(2) : when.group(3)));
                } else {
                    String[] words = expression.trim().split("\\s+");
                    out.put(words[words.length - 1], row.get(words[0]));
                }
            }
            selected.add(out);
        }
        return new DataSet(selected);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet fullJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    static boolean test(Map<String, Object> row, String condition) {
        boolean not = condition.contains("!=");
        String[] sides = condition.split("!=|=", 2);
        boolean same = DataStore.same(operand(row, sides[0]), operand(row, sides[1]));
        return not != same;
    }

    private static Object operand(Map<String, Object> row, String word) {
        String text = word.trim();
        if (row.containsKey(text)) {
            return row.get(text);
        }
        if ("null".equalsIgnoreCase(text)) {
            return null;
        }
        if (text.startsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        return new BigDecimal(text);
    }
}
