// Stand-in for the host platform's MainEntityType: a main entity with its display name, app, main org and entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class MainEntityType extends EntityType {
	private final LocaleString displayName;
	private final String appId;
	private final String mainOrg;
	private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

	public MainEntityType(String name, String table, String displayName, String appId, String mainOrg) {
		super(name, table);
		this.displayName = new LocaleString(displayName);
		this.appId = appId;
		this.mainOrg = mainOrg;
		allEntities.put(name, this);
	}

	public LocaleString getDisplayName() {
		return displayName;
	}

	public String getAppId() {
		return appId;
	}

	public String getMainOrg() {
		return mainOrg;
	}

	public Map<String, EntityType> getAllEntities() {
		return allEntities;
	}
}
