// Stand-in for the platform, written from this project's calls.
package kd.bos.form.events;

public interface EntryHyperLinkClickListener {
    void hyperLinkClick(EntryHyperLinkClickEvent evt);
}
