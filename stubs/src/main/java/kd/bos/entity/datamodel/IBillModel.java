// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.datamodel;

/** The model of a bill form. */
public interface IBillModel extends IDataModel {
}
