// Stand-in for the host platform's EntityMetadataCache: entity types read from metadata/<id>.json.
package kd.bos.entity;

import stub.Meta;

public class EntityMetadataCache {
	public static MainEntityType getDataEntityType(String entityId) {
		return Meta.type(entityId);
	}
}
