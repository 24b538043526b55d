// Stand-in for the platform's kd.bos.algo, written from this project's calls.
package kd.bos.algo;

import java.util.List;

/** Stand-in internal: makes a DataSet from plain rows (used by QueryServiceHelper and DB). */
public final class DataSetFactory {
    private DataSetFactory() {
    }

    /** Field types are inferred from the first non-null value of each column (AnyType if none). */
    public static DataSet create(String[] fieldNames, List<Object[]> rows) {
        return DataSet.build(fieldNames, null, rows);
    }
}
