// Stand-in for the platform, written from this project's calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** One data entity of an operation, as its validators see it. */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
