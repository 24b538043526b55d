// Stand-in for the platform, written from this project's calls.
package kd.bos.form.field;

/** The editor of a text field. */
public class TextEdit extends FieldEdit {
}
