// Stand-in for the vendor SCM library's InquiryUtil: the quotes (sou_quote) of inquiries, found by the inquiry's
// bill number in the quote's "inquiryno"; a quote is normal when one of its lines is valid (materialentry entrystatus
// "A"). The log of an inquiry's quote rounds is its entry "entrylog" (turns_log, logdeadline, lognote, logger,
// logdate).
package kd.scm.common.util;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public class InquiryUtil {
	private InquiryUtil() {
	}

	/** Every quote of the inquiries with these bill numbers, whatever its status. */
	public static DynamicObject[] getQuoteBillByInquiryBillNo(List<String> inquiryBillNos) {
		return BusinessDataServiceHelper.load("sou_quote", "id,billno,inquiryno,billstatus,bizstatus,supplier",
				new QFilter[] { new QFilter("inquiryno", "in", inquiryBillNos) });
	}

	/** The normal quotes of the inquiries with these bill numbers. */
	public static DynamicObject[] getNormalQuoteBillByInquiryBill(List<String> inquiryBillNos) {
		return BusinessDataServiceHelper.load("sou_quote", "id,billno,inquiryno,turns,enddate,supplier",
				new QFilter[] { new QFilter("inquiryno", "in", inquiryBillNos).and("materialentry.entrystatus", "=", "A") });
	}

	/** Logs a new quote round on each inquiry (not saved): its round, end date, the reason, who and when. */
	public static void logTurnsQuote(DynamicObject[] inquiries, String note) {
		for (DynamicObject inquiry : inquiries) {
			DynamicObject log = inquiry.getDynamicObjectCollection("entrylog").addNew();
			log.set("turns_log", inquiry.getString("turns"));
			log.set("logdeadline", inquiry.getDate("enddate"));
			log.set("lognote", note);
			log.set("logger", RequestContext.get().getCurrUserId());
			log.set("logdate", TimeServiceHelper.now());
		}
	}

	/**
	 * Adds to the select list, for each target field ending with the suffix, the source field of the same name less
	 * the suffix (or the name exMap gives it), aliased by that name; "entryid" of an entry source is its row id. Fields
	 * in the black list, already selected names and fields the source lacks are left out; a source field of an entry
	 * is selected through the entry's path.
	 */
	public static void wrapSelectsByEntryPro(DataEntityPropertyCollection targetProps, Set<String> selects, Map<String, String> exMap,
			Map<String, Character> blackListMap, DataEntityPropertyCollection sourceProps, String suffix) {
		String path = "";
		DynamicObjectType owner = sourceProps.isEmpty() ? null : ((DynamicProperty) sourceProps.get(0)).getParent();
		for (DynamicObjectType t = owner; t != null && !(t instanceof MainEntityType); t = t.getParent()) {
			path = t.getName() + "." + path;
		}
		String end = suffix == null ? "" : suffix;
		for (IDataEntityProperty target : targetProps) {
			String name = target.getName();
			if (!name.endsWith(end) || "id".equals(name) || "seq".equals(name) || target instanceof EntryProp) {
				continue;
			}
			String alias = name.substring(0, name.length() - end.length());
			if (alias.isEmpty() || blackListMap != null && (blackListMap.containsKey(alias) || blackListMap.containsKey(name))
					|| selected(selects, alias)) {
				continue;
			}
			String source = exMap != null && exMap.containsKey(alias) ? exMap.get(alias) : alias;
			if (!path.isEmpty() && "entryid".equals(source)) {
				source = "id";
			} else if (sourceProps.get(source) == null || sourceProps.get(source) instanceof EntryProp) {
				continue;
			}
			selects.add(path + source + " " + alias);
		}
	}

	private static boolean selected(Set<String> selects, String alias) {
		for (String select : selects) {
			if (select.equals(alias) || select.endsWith(" " + alias)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Records the opening of the inquiries with their quotes: the opener and the time, the number of suppliers that
	 * quoted, and those suppliers' lines marked as quoted (not saved).
	 */
	public static void updateInquiryBill(DynamicObject[] inquiries, DynamicObject[] quotes) {
		for (DynamicObject inquiry : inquiries) {
			Set<Object> suppliers = new HashSet<>();
			for (DynamicObject quote : quotes) {
				if (inquiry.getString("billno").equals(quote.getString("inquiryno")) && quote.get("supplier_id") != null) {
					suppliers.add(String.valueOf(quote.get("supplier_id")));
				}
			}
			for (DynamicObject row : inquiry.getDynamicObjectCollection("entryentity")) {
				if (suppliers.contains(String.valueOf(row.get("supplier_id")))) {
					row.set("supplierbizstatus", "B");
				}
			}
			inquiry.set("supquonum", suppliers.size());
			inquiry.set("opener", RequestContext.get().getCurrUserId());
			inquiry.set("opendate", TimeServiceHelper.now());
		}
	}
}
