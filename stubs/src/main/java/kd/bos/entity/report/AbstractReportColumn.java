// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.report;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/** A column of a report list: a field column or a group of columns. */
public abstract class AbstractReportColumn implements Serializable {
    private static final long serialVersionUID = 1L;
    private LocaleString caption;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
