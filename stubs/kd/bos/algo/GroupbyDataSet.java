/*
 * Stand-in for the platform's group-by: one row for each distinct value of the fields.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] fields;

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    /**
     * No sums or counts here, unlike the platform's group-by; only the key fields remain.
     */
    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : source.rows()) {
            List<Object> key = new ArrayList<>();
            Map<String, Object> group = new LinkedHashMap<>();
            for (String field : fields) {
                key.add(row.get(field));
                group.put(field, row.get(field));
            }
            groups.putIfAbsent(key, group);
        }
        return new DataSet(new ArrayList<>(groups.values()));
    }
}
