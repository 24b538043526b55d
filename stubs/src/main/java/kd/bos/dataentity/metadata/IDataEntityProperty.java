// Stand-in for the platform, written from this project's calls.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
    String getAlias();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    String getDisplayName();

    Object getValue(Object entity);

    void setValue(Object entity, Object value);
}
