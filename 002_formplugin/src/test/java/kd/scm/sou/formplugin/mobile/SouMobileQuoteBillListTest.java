/*
 * Tests the mobile quote list form. The tabs noreceipt, nostorage and all filter the quotes by
 * bizstatus: A, B and every status, respectively. An empty result hides the bill list and shows
 * the flexinfo panel, and flextoolbar shows on the nostorage tab but not on all. rows reads the
 * primary keys of the current rows from the billlistap control after each tab change.
 */
package kd.scm.sou.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.list.BillList;
import stub.Driver;
import stub.FormView;

class SouMobileQuoteBillListTest {
	private static List<Object> rows(FormView view) {
		// Reads the keys from the control itself, so it reflects the last tab filter applied.
		return List.of(((BillList) view.getControl("billlistap")).getCurrentListAllRowCollection().getPrimaryKeyValues());
	}

	@Test
	void theTabsFilterTheQuotesByStatusAndAnEmptyListShowsTheInfoPanel() {
		Driver.start();
		FormView view = Driver.openForm("sou_mobquotelist", Map.of("activeTab", "noreceipt"));
		// No quotes exist yet, so the list is empty and the info panel replaces it.
		assertEquals(List.of(), rows(view));
		assertEquals(Boolean.FALSE, view.visible("billlistap"));
		assertEquals(Boolean.TRUE, view.visible("flexinfo"));

		Object enrolling = Driver.record("sou_quote", "bizstatus", "A").getPkValue();
		Object opened = Driver.record("sou_quote", "bizstatus", "B").getPkValue();
		Driver.record("sou_quote", "bizstatus", "C");
		// Selecting the tab again after adding quotes reloads the list with the new data.
		view.selectTab("tabap", "noreceipt");
		assertEquals(List.of(enrolling), rows(view));
		assertEquals(Boolean.TRUE, view.visible("billlistap"));
		assertEquals(Boolean.FALSE, view.visible("flexinfo"));
		view.selectTab("tabap", "nostorage");
		assertEquals(List.of(opened), rows(view));
		// flextoolbar shows only on the nostorage tab; it is hidden again on all.
		assertEquals(Boolean.TRUE, view.visible("flextoolbar"));
		view.selectTab("tabap", "all");
		assertEquals(3, rows(view).size());
		assertEquals(Boolean.FALSE, view.visible("flextoolbar"));
	}
}
