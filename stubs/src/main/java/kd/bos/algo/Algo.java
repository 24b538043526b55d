// Stand-in for the platform's kd.bos.algo, written from this project's calls.
package kd.bos.algo;

/** Entry point for building DataSets by hand. */
public class Algo {
    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    @Override
    public String toString() {
        return "Algo(" + key + ")";
    }
}
