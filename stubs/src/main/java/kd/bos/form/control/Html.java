// Stand-in for the platform, written from this project's calls.
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public void setConent(String content) {
        this.content = content;
    }

    /** What the html control shows. */
    public String getConent() {
        return content;
    }
}
