// Stand-in for the platform's kd.bos.algo, written from this project's calls.
package kd.bos.algo;

import java.io.Serializable;

/** A column of a DataSet: a name and a type. */
public class Field implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType == null ? DataType.AnyType : dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
