// Stand-in for the platform, written from this project's calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** A control's tip: its type and content. */
public class Tips {
    private final LocaleString content;

    public Tips(String type, String title, LocaleString content, boolean isConfigContent, String link) {
        this.content = content;
    }

    public LocaleString getContent() {
        return content;
    }
}
