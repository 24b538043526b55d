// Stand-in for the platform, written from this project's calls.
package kd.bos.form.control.events;

public interface SearchClickListener {
    void search(SearchClickEvent event);
}
