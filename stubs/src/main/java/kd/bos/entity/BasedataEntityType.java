// Stand-in for the platform, written from this project's calls.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    /** The field that names an object of the base data. */
    public String getNameProperty() {
        return "name";
    }
}
