// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.list.column;

/** A list column of a combo field. */
public class ComboColumnDesc {
    private final String key;

    public ComboColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
