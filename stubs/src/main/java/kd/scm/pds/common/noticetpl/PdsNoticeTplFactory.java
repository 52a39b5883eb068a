// Stand-in for the vendor SCM library's PdsNoticeTplFactory: gives the plug-in that renders a template. The library's
// standard plug-in fills the placeholders "{<entity>$<field>}" of the template's tagged text ("content_tag") with the
// values of the bill of that entity: a referenced record by its name, a date as "yyyy-MM-dd HH:mm:ss", no value as
// nothing. Placeholders of other entities stay as they are.
package kd.scm.pds.common.noticetpl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class PdsNoticeTplFactory {
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)\\$([\\w.]+)\\}");

	private PdsNoticeTplFactory() {
	}

	public static IPdsNoticeInterface getPdsNoticePluginInstance(PdsNoticeTplContext context) {
		return PdsNoticeTplFactory::fill;
	}

	private static String fill(PdsNoticeTplContext context) {
		DynamicObject bill = context.getBillObj();
		String entity = bill.getDynamicObjectType().getName();
		String text = context.getNoticeTpl().getString("content_tag");
		Matcher m = PLACEHOLDER.matcher(text == null ? "" : text);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			String value = m.group();
			if (entity.equals(m.group(1))) {
				Object v = bill.get(m.group(2));
				value = v == null ? "" : v instanceof DynamicObject ? ((DynamicObject) v).getString("name")
						: v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v) : bill.getString(m.group(2));
			}
			m.appendReplacement(out, Matcher.quoteReplacement(value));
		}
		m.appendTail(out);
		return out.toString();
	}
}
