// Stand-in for the host platform's MetaCategory: the kinds of runtime metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
	Entity, Form
}
