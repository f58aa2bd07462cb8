// Stand-in for the host platform: anything with a name in the metadata model.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
