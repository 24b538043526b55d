// Stand-in for the platform, written from this project's calls.
package kd.bos.dataentity;

/** A named, typed SQL parameter; the stand-in's DB binds its value by position. */
public class SqlParameter {
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
