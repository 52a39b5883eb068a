// Stand-in for the host platform's IMetadata: a named piece of metadata.
package kd.bos.dataentity.metadata;

public interface IMetadata {
	String getName();
}
