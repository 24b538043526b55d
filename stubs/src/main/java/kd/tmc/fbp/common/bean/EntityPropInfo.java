// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** A select list of fields (or constants) under output names. */
public class EntityPropInfo {
    private final List<PropInfo> props = new ArrayList<>();

    public EntityPropInfo addProp(String prop, String name) {
        props.add(new PropInfo(prop, name));
        return this;
    }

    public List<PropInfo> getProps() {
        return props;
    }

    /** "prop as name, ..." for a query. */
    public String getQueryProps() {
        return props.stream().map(p -> p.getProp() + " as " + p.getName()).collect(Collectors.joining(","));
    }

    public static class PropInfo {
        private final String prop;
        private final String name;

        PropInfo(String prop, String name) {
            this.prop = prop;
            this.name = name;
        }

        public String getProp() {
            return prop;
        }

        public String getName() {
            return name;
        }
    }
}
