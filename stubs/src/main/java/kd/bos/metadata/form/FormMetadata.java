// Stand-in for the host platform's FormMetadata: the layout metadata of a form; its items are the controls of the
// form's metadata "controls" (an "html" control holds its HTML in "content").
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.form.control.HtmlAp;
import stub.Meta;

public class FormMetadata {
	private final String id;

	public FormMetadata(String id) {
		this.id = id;
	}

	/** The layouts of the form's controls. */
	public List<ControlAp<?>> getItems() {
		List<ControlAp<?>> items = new ArrayList<>();
		JSONObject controls = Meta.json(id) == null ? null : Meta.json(id).getJSONObject("controls");
		for (String key : controls == null ? List.<String>of() : controls.keySet()) {
			JSONObject spec = controls.getJSONObject(key);
			ControlAp<?> item;
			if ("html".equals(spec.getString("type"))) {
				HtmlAp html = new HtmlAp();
				html.setHtmlContent(spec.getString("content"));
				item = html;
			} else {
				item = new ControlAp<>();
			}
			item.setKey(key);
			items.add(item);
		}
		return items;
	}
}
