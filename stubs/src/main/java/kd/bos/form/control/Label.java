// Stand-in for the platform, written from this project's calls.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    /** What the label shows. */
    public String getText() {
        return text;
    }
}
