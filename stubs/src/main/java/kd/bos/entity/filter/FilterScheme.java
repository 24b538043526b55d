// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.filter;

import java.io.Serializable;

/** A saved query scheme of a form: its id, name and the filter values as JSON text ({field: value}). */
public class FilterScheme implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String schemeName;
    private String filterScheme;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getFilterScheme() {
        return filterScheme;
    }

    public void setFilterScheme(String filterScheme) {
        this.filterScheme = filterScheme;
    }
}
