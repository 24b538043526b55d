// Stand-in for the platform, written from this project's calls.
package kd.bos.form.field;

/** The editor of an integer field. */
public class IntegerEdit extends FieldEdit {
}
