// Stand-in for the platform, written from this project's calls.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

/** Which properties a property tree offers. */
public class PropTreeBuildOption {
    private final List<Class<?>> matchedClassTypes = new ArrayList<>();
    private boolean includeBDPropPK = true;
    private boolean includeBDRefProp = true;
    private boolean specialTreatmentMulBDProp;
    private boolean includeEntryEntityAsKeyPrefix;
    private boolean includePKField;
    private String currentEntity;

    public PropTreeBuildOption() {
    }

    public PropTreeBuildOption(Object context, Class<?> matchedPropType) {
        addMatchedClassTypes(matchedPropType);
    }

    /** Only properties of these classes (and their subclasses) are offered; none given: all fields. */
    public void addMatchedClassTypes(Class<?> type) {
        matchedClassTypes.add(type);
    }

    public List<Class<?>> getMatchedClassTypes() {
        return matchedClassTypes;
    }

    public boolean isIncludeBDPropPK() {
        return includeBDPropPK;
    }

    public void setIncludeBDPropPK(boolean includeBDPropPK) {
        this.includeBDPropPK = includeBDPropPK;
    }

    public boolean isIncludeBDRefProp() {
        return includeBDRefProp;
    }

    public void setIncludeBDRefProp(boolean includeBDRefProp) {
        this.includeBDRefProp = includeBDRefProp;
    }

    public void setSpecialTreatmentMulBDProp(boolean specialTreatmentMulBDProp) {
        this.specialTreatmentMulBDProp = specialTreatmentMulBDProp;
    }

    public boolean isIncludeEntryEntityAsKeyPrefix() {
        return includeEntryEntityAsKeyPrefix;
    }

    public void setIncludeEntryEntityAsKeyPrefix(boolean includeEntryEntityAsKeyPrefix) {
        this.includeEntryEntityAsKeyPrefix = includeEntryEntityAsKeyPrefix;
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public void setCurrentEntity(String currentEntity) {
        this.currentEntity = currentEntity;
    }
}
