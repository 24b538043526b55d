// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

/** The model asks for its entity type: a plug-in may give a new one (a copy with run-time fields). */
public class GetEntityTypeEventArgs {
    private final MainEntityType originalEntityType;
    private MainEntityType newEntityType;

    public GetEntityTypeEventArgs(MainEntityType originalEntityType) {
        this.originalEntityType = originalEntityType;
    }

    public MainEntityType getOriginalEntityType() {
        return originalEntityType;
    }

    public MainEntityType getNewEntityType() {
        return newEntityType;
    }

    public void setNewEntityType(MainEntityType newEntityType) {
        this.newEntityType = newEntityType;
    }
}
