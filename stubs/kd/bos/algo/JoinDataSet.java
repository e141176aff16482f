/*
 * Stand-in for the platform's full join: rows matched on every key pair, and the rows of either
 * side without a match, the other side's fields null.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.DataStore;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields = new String[0];
    private String[] rightFields = new String[0];

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<Map<String, Object>> joined = new ArrayList<>();
        Set<Map<String, Object>> matchedRight = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Map<String, Object> l : left.rows()) {
            boolean matched = false;
            for (Map<String, Object> r : right.rows()) {
                if (keys.stream().allMatch(k -> DataStore.same(l.get(k[0]), r.get(k[1])))) {
                    joined.add(row(l, r));
                    matchedRight.add(r);
                    matched = true;
                }
            }
            if (!matched) {
                joined.add(row(l, null));
            }
        }
        for (Map<String, Object> r : right.rows()) {
            if (!matchedRight.contains(r)) {
                joined.add(row(null, r));
            }
        }
        return new DataSet(joined);
    }

    private Map<String, Object> row(Map<String, Object> l, Map<String, Object> r) {
        Map<String, Object> out = new LinkedHashMap<>();
        put(out, leftFields, l);
        put(out, rightFields, r);
        return out;
    }

    private static void put(Map<String, Object> out, String[] fields, Map<String, Object> side) {
        for (String field : fields) {
            String[] words = field.trim().split("\\s+");
            out.put(words[words.length - 1], side == null ? null : side.get(words[0]));
        }
    }
}
