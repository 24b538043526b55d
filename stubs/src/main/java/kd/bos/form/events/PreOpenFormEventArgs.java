// Stand-in for the platform, written from this project's calls.
package kd.bos.form.events;

import java.util.EventObject;

/** Before a form opens: its show parameter (the source), whose form id a plug-in may change. */
public class PreOpenFormEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public PreOpenFormEventArgs(Object source) {
        super(source);
    }
}
