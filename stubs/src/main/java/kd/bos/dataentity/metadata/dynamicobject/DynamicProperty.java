// Stand-in for the platform, written from this project's calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/** A property of a dynamic type; subclasses coerce the values they hold. */
public class DynamicProperty implements IDataEntityProperty, Cloneable {
    protected String name;
    protected String alias;
    protected Class<?> propertyType = Object.class;
    protected IDataEntityType parent;
    protected LocaleString displayName;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The value a new object starts with. */
    public Object getDefaultValue() {
        return null;
    }

    /** Converts a value given to DynamicObject.set into the stored form. */
    public Object coerce(DynamicObject owner, Object value) {
        return value;
    }

    /** A copy of this property, of no type yet (for a copy of its type). */
    public DynamicProperty copy() {
        try {
            DynamicProperty copy = (DynamicProperty) super.clone();
            copy.parent = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
