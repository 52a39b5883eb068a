// Stand-in for the host platform's MetadataDao: the runtime metadata of a form or entity, read from the stand-in's
// metadata (an entity's id is its number).
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {
	private MetadataDao() {
	}

	public static String getIdByNumber(String number, MetaCategory category) {
		return number;
	}

	public static Object readRuntimeMeta(String id, MetaCategory category) {
		return category == MetaCategory.Form ? new FormMetadata(id) : new EntityMetadata(id);
	}
}
