/*
 * Checks the bid hall card and the home-page bid card filter against four bid bills that differ in
 * status, org and purchaser. The card lists only the audited bill of the default org whose
 * purchaser is in the user's group. The card count of 3 takes in each bill of the default org,
 * whatever its status or purchaser, and leaves out the bill of the other org.
 */
package kd.scm.sou.formplugin.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static stub.Driver.record;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import stub.Driver;
import stub.FormView;

class BidCardsTest {
	@Test
	void theBidCardListsAuditedBillsOfTheUsersGroupAndTheHomeCardCountsSettlingOrgs() {
		Driver.start();
		DynamicObject otherOrg = record("bos_org", "number", "9009", "basecurrency", 2000000000011L);
		DynamicObject stranger = record("pur_bizperson", "number", "BP009");
		record("sou_bidbill", "billno", "BID-1", "billstatus", "C", "org", Driver.DEFAULT_ORG, "person", InquiryCardsTest.PURCHASER);
		record("sou_bidbill", "billno", "BID-2", "billstatus", "B", "org", Driver.DEFAULT_ORG, "person", InquiryCardsTest.PURCHASER);
		record("sou_bidbill", "billno", "BID-3", "billstatus", "C", "org", otherOrg, "person", InquiryCardsTest.PURCHASER);
		record("sou_bidbill", "billno", "BID-4", "billstatus", "C", "org", Driver.DEFAULT_ORG, "person", stranger);

		FormView card = Driver.openForm("sou_bidbillcard", null);
		assertEquals(List.of("BID-1"), card.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("billno")).toList());
		assertEquals(3, Driver.cardCount("sou_bidbill", SouMainPageBidHallCardFilterPlugin.class.getName()));
	}
}
