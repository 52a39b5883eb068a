package kd.scm.sou.opplugin;

import static stub.Driver.record;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/** Data the operation tests share: dates, an org, suppliers with or without a permitted user, and messages by bill. */
final class OpFixtures {
	private OpFixtures() {
	}

	static Date days(int days) {
		return new Date(System.currentTimeMillis() + days * 86_400_000L);
	}

	static DynamicObject org() {
		return record("bos_org", "number", "O1", "name", "Org 1");
	}

	/** A supplier whose partner has an enabled user, granted the view of the quote entity in the org when permitted. */
	static DynamicObject supplier(String name, DynamicObject org, String quoteEntity, boolean permitted) {
		DynamicObject partner = record("bd_bizpartner", "name", name);
		DynamicObject user = record("bos_user", "name", name + " user");
		record("bos_bizpartneruser", "bizpartner", partner, "user", user);
		if (permitted) {
			record("perm_grant", "user", user, "org", org, "app", "SE7/UZFDVIE", "entity", quoteEntity, "permitem", "47150e89000000ac");
		}
		return record("bd_supplier", "name", name, "bizpartner", partner);
	}

	/** The messages of the operation, by bill. */
	static Map<Object, List<String>> messages(OperationResult result) {
		Map<Object, List<String>> map = new LinkedHashMap<>();
		for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
			map.computeIfAbsent(info.getPkValue(), k -> new ArrayList<>()).add(info.getMessage());
		}
		return map;
	}
}
