// Stand-in for the platform, written from this project's calls.
package kd.bos.form.control;

/** A rich text editor: the html it shows. */
public class RichTextEditor extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
