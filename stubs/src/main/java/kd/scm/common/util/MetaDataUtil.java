// Stand-in for the vendor SCM library's MetaDataUtil: the grid columns of an entry, one per field of the entry; the
// layout metadata of a form.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;

public class MetaDataUtil {
	private MetaDataUtil() {
	}

	/** The layout metadata of a form. */
	public static FormMetadata getFormMetaData(String formId) {
		return new FormMetadata(formId);
	}

	public static List<ControlAp<?>> getControlAps(FormMetadata formMeta, EntityMetadata entityMeta, String entryKey) {
		List<ControlAp<?>> items = new ArrayList<>();
		for (Field<?> field : entityMeta.getEntryFields(entryKey)) {
			items.add(new EntryFieldAp(field));
		}
		return items;
	}
}
