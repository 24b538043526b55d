// Stand-in for the platform, written from this project's calls.
package kd.bos.form.field;

/** A multi base data field's editor: its picker returns several rows. */
public class MulBasedataEdit extends BasedataEdit {
    @Override
    public boolean isF7MultipleSelect() {
        return true;
    }
}
