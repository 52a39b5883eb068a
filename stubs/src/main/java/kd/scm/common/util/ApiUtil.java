// Stand-in for the vendor SCM library's ApiUtil: calls to the external ERP. Each call goes to the replacement
// registered in stub.Services under "api.<method>", which gets the parameter map and returns the JSON reply.
package kd.scm.common.util;

import java.util.Map;

import stub.Services;

public class ApiUtil {
	private ApiUtil() {
	}

	/** The conversion rules that apply to the source bills in param, as a JSON array. */
	public static String botpQuery(Map<String, Object> param) {
		return (String) Services.invoke("api.botpQuery", param);
	}

	/** Pushes compare bills to purchase orders; the JSON reply is keyed by bill id, then entry id. */
	public static String souCompareToOrder(Map<String, Object> param) {
		return (String) Services.invoke("api.souCompareToOrder", param);
	}

	/** Deletes in the external ERP the source information of a terminated bill ("data": {"inquiry": ids,
	 * "inquirysrcentry": entry ids} or {"soubid", "soubidsrcentry"}); the JSON reply. */
	public static String souBillDeleteEAS(Map<String, Object> param) {
		return (String) Services.invoke("api.souBillDeleteEAS", param);
	}

	/** Pushes bid bills to purchase orders; the JSON reply is keyed by entry id. */
	public static String souBidBillToOrder(Map<String, Object> param) {
		return (String) Services.invoke("api.souBidBillToOrder", param);
	}
}
