/*
 * Tests the import operation's checks on inquiry lines. The test sets up two line types on the
 * goods and service attributes, four units of which old is disabled, and a pcs-to-box conversion.
 * It also stores material M1 with base unit pcs and the goods attribute. Three inquiries are
 * imported together, and their error messages are grouped by bill key with OpFixtures.messages.
 * The valid bill is saved. The other two get a line-type message or one numbered message per bad
 * unit row.
 */
package kd.scm.sou.opplugin;

import static kd.scm.sou.opplugin.OpFixtures.messages;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static stub.Driver.bill;
import static stub.Driver.record;
import static stub.Driver.row;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import stub.Driver;

class SouBillTplImportValidatorTest {

	@Test
	void importChecksLineTypesAgainstTheMaterialAndUnitsAgainstItsBaseUnit() {
		Driver.reset();
		// Both service attributes point at the material entity, the entity whose attributes a line
		// type is compared against.
		DynamicObject materialEntity = record("bos_entityobject", "number", "bd_material");
		DynamicObject goods = record("bd_serviceattribute", "number", "goods", "entity", materialEntity);
		DynamicObject service = record("bd_serviceattribute", "number", "service", "entity", materialEntity);
		DynamicObject goodsLine = record("bd_linetype", "number", "010", "name", "Goods", "serviceattribute", goods);
		DynamicObject serviceLine = record("bd_linetype", "number", "020", "name", "Service", "serviceattribute", service);
		DynamicObject pcs = record("bd_measureunits", "number", "pcs");
		DynamicObject box = record("bd_measureunits", "number", "box");
		DynamicObject kg = record("bd_measureunits", "number", "kg");
		DynamicObject old = record("bd_measureunits", "number", "old", "enable", "0");
		// Only pcs converts to box; kg has no conversion, so it counts as inconsistent with the
		// base unit.
		record("bd_measureunitconv", "srcmuid", pcs, "desmuid", box);
		DynamicObject material = bill("bd_material", "number", "M1", "baseunit", pcs);
		row(material, "serviceattribute", "fbasedataid", goods);
		Driver.save(material);

		// Both rows pass: pcs is the base unit and box converts from it, and the goods line
		// matches the material's attribute.
		DynamicObject ok = bill("sou_inquiry", "billno", "INQ-1");
		row(ok, "materialentry", "material", material, "unit", pcs, "linetype", goodsLine);
		row(ok, "materialentry", "material", material, "unit", box, "linetype", goodsLine);
		DynamicObject lineType = bill("sou_inquiry", "billno", "INQ-2");
		row(lineType, "materialentry", "material", material, "unit", pcs, "linetype", serviceLine);
		// Three failing rows: no unit, the disabled unit old and the unconvertible kg.
		DynamicObject units = bill("sou_inquiry", "billno", "INQ-3");
		row(units, "materialentry", "material", material);
		row(units, "materialentry", "material", material, "unit", old);
		row(units, "materialentry", "material", material, "unit", kg);

		Map<Object, List<String>> messages = messages(OperationServiceHelper.executeOperate("import", "sou_inquiry",
				new DynamicObject[] { ok, lineType, units }, OperateOption.create()));

		// The valid bill has no messages and can be loaded back with its number, so it was saved.
		assertFalse(messages.containsKey(ok.getPkValue()));
		assertEquals("INQ-1", Driver.load("sou_inquiry", ok.getPkValue()).getString("billno"));
		// The message names the material number and the line type as number and name joined,
		// "020Service".
		assertEquals(List.of("引入的单据物料‘M1’的业务属性与行类型‘020Service’的业务属性不相等，请检查后重新引入。"),
				messages.get(lineType.getPkValue()));
		// Row numbers start at 1; row 1 has no unit, row 2 names the disabled unit and row 3 asks
		// for a conversion.
		assertEquals(List.of("第1行计量单位不存在", "第2行计量单位old不存在", "第3行计量单位不一致，请维护通用单位换算或维护该物料单位信息"),
				messages.get(units.getPkValue()));
	}
}
