// Stand-in for the host platform's AttachmentServiceHelper: the attachments of bills, kept as records of the platform
// entity bos_attachment (formid, interid = the bill's pk, attachkey = the panel, appid, name, size, type, uid, url,
// lastmodified, createtime, creator). Saving temporary uploads keeps them with the bill.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stub.Query;

public class AttachmentServiceHelper {
	private static final String[] DETAILS = { "name", "size", "type", "uid", "url" };

	private AttachmentServiceHelper() {
	}

	/** Keeps uploaded files with the bill: attachments maps each panel key to the files' details. */
	@SuppressWarnings("unchecked")
	public static void saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachments) {
		List<DynamicObject> saved = new ArrayList<>();
		for (Map.Entry<String, Object> panel : attachments.entrySet()) {
			for (Map<String, Object> file : (List<Map<String, Object>>) panel.getValue()) {
				DynamicObject att = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
				att.set("formid", formId);
				att.set("interid", String.valueOf(pkId));
				att.set("attachkey", panel.getKey());
				att.set("appid", appId);
				for (String key : DETAILS) {
					att.set(key, file.get(key) == null ? null : String.valueOf(file.get(key)));
				}
				att.set("lastmodified", file.get("lastModified"));
				att.set("createtime", TimeServiceHelper.now());
				att.set("creator", RequestContext.get().getCurrUserId());
				saved.add(att);
			}
		}
		SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
	}

	/** The attachments of the bill in one panel, each as a map of its details. */
	public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
		QFilter filter = new QFilter("formid", "=", formId).and("interid", "=", String.valueOf(pkId)).and("attachkey", "=", attachKey);
		List<Map<String, Object>> list = new ArrayList<>();
		for (DynamicObject att : Query.load("bos_attachment", new QFilter[] { filter }, "id")) {
			Map<String, Object> map = new LinkedHashMap<>();
			map.put("id", att.getPkValue());
			for (String key : DETAILS) {
				map.put(key, att.get(key));
			}
			map.put("lastModified", att.get("lastmodified"));
			map.put("createdate", att.get("createtime"));
			list.add(map);
		}
		return list;
	}
}
