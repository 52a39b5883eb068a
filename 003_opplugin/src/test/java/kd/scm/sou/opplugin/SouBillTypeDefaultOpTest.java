/*
 * Checks that saving inquiries fills in the bill type only where none is set. It seeds bill types
 * for two forms, saves an untyped and a typed sou_inquiry bill in one batch, then reloads both and
 * compares their billtype_id.
 */
package kd.scm.sou.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static stub.Driver.bill;
import static stub.Driver.record;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import stub.Driver;

class SouBillTypeDefaultOpTest {

	@Test
	void saveFillsTheFormsDefaultBillTypeOnlyWhereNoneIsSet() {
		Driver.reset();
		// A non-default type of the same form and the default type of another form are decoys, so
		// only the default sou_inquiry type may be picked.
		record("bos_billtype", "billformid", "sou_inquiry", "isdefault", false);
		record("bos_billtype", "billformid", "sou_compare", "isdefault", true);
		DynamicObject standard = record("bos_billtype", "billformid", "sou_inquiry", "isdefault", true);
		DynamicObject other = record("bos_billtype", "billformid", "sou_inquiry", "isdefault", false);
		DynamicObject untyped = bill("sou_inquiry", "billno", "INQ-1");
		DynamicObject typed = bill("sou_inquiry", "billno", "INQ-2", "billtype", other);

		OperationServiceHelper.executeOperate("save", "sou_inquiry", new DynamicObject[] { untyped, typed }, OperateOption.create());

		assertEquals(standard.getPkValue(), Driver.load("sou_inquiry", untyped.getPkValue()).get("billtype_id"));
		assertEquals(other.getPkValue(), Driver.load("sou_inquiry", typed.getPkValue()).get("billtype_id"));
	}
}
