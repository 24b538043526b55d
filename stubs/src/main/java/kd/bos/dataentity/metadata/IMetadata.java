// Stand-in for the platform, written from this project's calls.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
