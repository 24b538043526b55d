// Stand-in for the platform, written from this project's calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    String getAlias();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    LocaleString getDisplayName();
}
