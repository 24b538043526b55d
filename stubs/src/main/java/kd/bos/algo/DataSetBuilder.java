// Stand-in for the platform's kd.bos.algo, written from this project's calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Collects rows (by position) for a given RowMeta. */
public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Row> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(new Row(meta, values));
        return this;
    }

    public DataSetBuilder append(Row row) {
        return append(row.values());
    }

    public DataSet build() {
        return new DataSet(meta, new ArrayList<>(rows));
    }
}
