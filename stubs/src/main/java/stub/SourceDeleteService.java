// Replacement of the external ERP's release of a terminated bill's source lines (ApiUtil.souBillDeleteEAS): the call
// names the source bills and source rows of a terminated inquiry ("data": {"inquiry", "inquirysrcentry"}) or bid bill
// ({"soubid", "soubidsrcentry"}); the links from those rows to bills of that kind (botp_link) are deleted. The reply
// gives the code 200 and the count of deleted links.
package stub;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class SourceDeleteService {
	/** Key of the source bills -> key of the source rows and the entity of the terminated bill. */
	private static final Map<String, String[]> KINDS = Map.of("inquiry", new String[] { "inquirysrcentry", "sou_inquiry" },
			"soubid", new String[] { "soubidsrcentry", "sou_bidbill" });

	private SourceDeleteService() {
	}

	@SuppressWarnings("unchecked")
	public static String delete(Object[] args) {
		Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) args[0]).get("data");
		int count = 0;
		for (Map.Entry<String, String[]> kind : KINDS.entrySet()) {
			if (data.containsKey(kind.getKey())) {
				QFilter filter = new QFilter("srcbillid", "in", data.get(kind.getKey())).and("srcentryid", "in", data.get(kind.getValue()[0]))
						.and("tentity", "=", kind.getValue()[1]);
				for (DynamicObject link : QueryServiceHelper.query("botp_link", "id", new QFilter[] { filter })) {
					Store.delete("botp_link", link.get("id"));
					count++;
				}
			}
		}
		return JSON.toJSONString(Map.of("code", 200, "count", count));
	}
}
