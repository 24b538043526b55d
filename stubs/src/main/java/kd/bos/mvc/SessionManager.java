// Stand-in for the platform, written from this project's calls.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.host.FormView;

/** The open pages of the session. */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open view of a page, or null when it is closed or unknown. */
    public IFormView getView(String pageId) {
        return FormView.find(pageId);
    }
}
