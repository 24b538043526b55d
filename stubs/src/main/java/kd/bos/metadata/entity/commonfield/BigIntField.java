// Stand-in for the platform, written from this project's calls.
package kd.bos.metadata.entity.commonfield;

public class BigIntField extends Field {
    public void setZeroShow(boolean zeroShow) {
        props.put("zeroShow", zeroShow);
    }
}
