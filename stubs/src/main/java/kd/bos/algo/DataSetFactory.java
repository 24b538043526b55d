// Stand-in for the platform's kd.bos.algo, written from this project's calls.
package kd.bos.algo;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in internal: makes a DataSet from plain rows (used by QueryServiceHelper and DB). Each one
 * stands for a database cursor, which is open until the data set is closed.
 */
public final class DataSetFactory {
    static final Set<DataSet> OPEN = Collections.synchronizedSet(new HashSet<>());

    private DataSetFactory() {
    }

    /** Field types are inferred from the first non-null value of each column (AnyType if none). */
    public static DataSet create(String[] fieldNames, List<Object[]> rows) {
        DataSet dataSet = DataSet.build(fieldNames, null, rows);
        OPEN.add(dataSet);
        return dataSet;
    }

    /** How many queried data sets are not closed yet. */
    public static int openCount() {
        return OPEN.size();
    }
}
