// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.datamodel;

/** The model behind a form (the stand-in's is kd.bos.host.FormModel). */
public abstract class AbstractFormDataModel implements IDataModel {
    /** Adds one entry row a row of the setter, its values by the setter's fields ("id" is the row's pk). */
    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
