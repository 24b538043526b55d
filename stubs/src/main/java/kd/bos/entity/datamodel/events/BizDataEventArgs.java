// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.datamodel.events;

/** New data is made: a plug-in may give the data object (else the model makes a default one). */
public class BizDataEventArgs {
    private Object dataEntity;

    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = dataEntity;
    }
}
