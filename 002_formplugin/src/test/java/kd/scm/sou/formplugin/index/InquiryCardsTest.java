/*
 * Checks the inquiry card, the home-page inquiry card filter and the group filter parser against
 * four inquiries that differ in status, org and purchaser. setUp stores them, keeping the one the
 * card should list in shown. The card lists only the audited inquiry of the default org with the
 * group's purchaser, and stores its key in billid. The count of 3 takes in each inquiry of the
 * default org and leaves out the other org's.
 */
package kd.scm.sou.formplugin.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static stub.Driver.record;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.scm.sou.formplugin.GroupFilterContantParser;
import stub.Driver;
import stub.FormView;

class InquiryCardsTest {
	/**
	 * PURCHASER is also used by BidCardsTest.
	 */
	static final long PURCHASER = 2000000000092L;
	static final long GROUP = 2000000000091L;

	private DynamicObject shown;

	@BeforeEach
	void setUp() {
		Driver.start();
		DynamicObject otherOrg = record("bos_org", "number", "9009", "basecurrency", 2000000000011L);
		DynamicObject stranger = record("pur_bizperson", "number", "BP009");
		shown = record("sou_inquiry", "billno", "INQ-1", "billstatus", "C", "org", Driver.DEFAULT_ORG, "person", PURCHASER);
		record("sou_inquiry", "billno", "INQ-2", "billstatus", "B", "org", Driver.DEFAULT_ORG, "person", PURCHASER);
		record("sou_inquiry", "billno", "INQ-3", "billstatus", "C", "org", otherOrg, "person", PURCHASER);
		record("sou_inquiry", "billno", "INQ-4", "billstatus", "C", "org", Driver.DEFAULT_ORG, "person", stranger);
	}

	@Test
	void theInquiryCardListsAuditedInquiriesTheUserMaySeeInTheUsersGroup() {
		FormView card = Driver.openForm("sou_inquirycard", null);

		assertEquals(List.of("INQ-1"), card.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("billno")).toList());
		assertEquals(shown.getPkValue(), card.getModel().getValue("billid", 0));
	}

	@Test
	void theCardFilterCountsTheInquiriesOfSettlingOrgsAndTheParserGivesTheGroupFilter() {
		assertEquals(3, Driver.cardCount("sou_inquiry", SouMainPageInqueryCardFilterPlugin.class.getName()));

		// A person.number filter becomes a person.group filter on GROUP. Any other property, such
		// as org.number, gives null.
		QFilter filter = Driver.parseFilter(GroupFilterContantParser.class.getName(), "person.number");
		assertEquals("person.group", filter.getProperty());
		assertEquals(List.of(GROUP), List.copyOf((java.util.Collection<?>) filter.getValue()));
		assertNull(Driver.parseFilter(GroupFilterContantParser.class.getName(), "org.number"));
	}
}
