/*
 * Decides whether each inquiry bill may be opened for bids and builds one combined message per
 * bill. A bill whose bizstatus is "E" gets only the terminated message. Other bills are checked
 * for billstatus "C", for bizstatus still "A" or empty, for the quote deadline having passed for
 * the auto-open and manual-open types, for a supplier row with a quote date, and for an audited
 * sou_quote found through getQuoteByInquiryNo and buildCondition. Later parts are joined with a
 * leading "、"; the last two checks add text only when nothing was written before.
 */
package kd.scm.sou.opplugin.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SouOpenTypeEnum;

/**
 * 校验询价单开标
 */
public class SouInquiryOpenBidValidator extends AbstractValidator {

	@Override
	public void validate() {
		// These locals are reused across iterations. hasError and hasQuote are reset at the top of
		// each loop, so one bill's result does not carry into the next.
		Object bizStatus = null;
		Object billStatus = null;
		Object endDate = null;
		String openType = null;
		DynamicObject inquiryBillObject = null;
		DynamicObjectCollection col = null;
		boolean hasError = false;
		boolean hasQuote = false;
		setOperationName(
				ResManager.loadKDString("开标", "SouInquiryOpenBidValidator_0", "scm-sou-opplugin", new Object[0]));
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			hasError = false;
			hasQuote = false;
			StringBuilder inquiryMsg = new StringBuilder();
			inquiryBillObject = rowDataEntity.getDataEntity();
			bizStatus = inquiryBillObject.get("bizstatus");
			billStatus = inquiryBillObject.get("billstatus");
			endDate = inquiryBillObject.get("enddate");
			openType = inquiryBillObject.getString("opentype");
			col = inquiryBillObject.getDynamicObjectCollection("entryentity");

			// 项目未终止时校验
			if ("".equals(bizStatus) || !"E".equals(bizStatus.toString())) {
				// 校验询价单状态是否为已经审核
				if (billStatus == null || !"C".equals(billStatus.toString())) {
					// Any billstatus other than "C", including null, is reported as not audited.
					inquiryMsg.append(ResManager.loadKDString("项目未审核", "SouInquiryOpenBidValidator_2",
							"scm-sou-opplugin", new Object[0]));
					hasError = true;
				}

				// 校验询价单是否已开标
				if (!"".equals(bizStatus) && !"A".equals(bizStatus.toString())) {
					// The "、" variant is chosen when earlier text exists. For example, not audited
					// and already opened gives "项目未审核、项目已开标，无需重复开标".
					if (inquiryMsg.length() > 0) {
						inquiryMsg.append(ResManager.loadKDString("、项目已开标，无需重复开标",
								"SouInquiryOpenBidValidator_3", "scm-sou-opplugin", new Object[0]));
					} else {
						inquiryMsg.append(ResManager.loadKDString("项目已开标，无需重复开标",
								"SouInquiryOpenBidValidator_4", "scm-sou-opplugin", new Object[0]));
					}
					hasError = true;
				}
				// 已设置自动开标的询价单提前开标校验
				if ((SouOpenTypeEnum.VISIBLE_AUTOOPEN.getVal().equals(openType)
						|| SouOpenTypeEnum.INVISIBLE_AUTOOPEN.getVal().equals(openType)) && (endDate == null
								|| TimeServiceHelper.now().before((Date) endDate))) {
					// Auto-open types are blocked before the deadline, and a missing deadline is
					// treated like a future one.
					if (inquiryMsg.length() > 0) {
						inquiryMsg.append(ResManager.loadKDString("、报价截止时间到达后会自动开标，不需要手动开标",
								"SouInquiryOpenBidValidator_7", "scm-sou-opplugin", new Object[0]));
					} else {
						inquiryMsg.append(ResManager.loadKDString("报价截止时间到达后会自动开标，不需要手动开标",
								"SouInquiryOpenBidValidator_8", "scm-sou-opplugin", new Object[0]));
					}
					hasError = true;
				}
				// 未设置自动开标的询价单提前开标校验
				if ((SouOpenTypeEnum.INVISIBLE_MANUALOPEN.getVal().equals(openType)
						|| SouOpenTypeEnum.VISIBLE_MANUALOPEN.getVal().equals(openType)) && (endDate == null
								|| TimeServiceHelper.now().before((Date) endDate))) {
					// Manual-open types use the same deadline test with a different message; open
					// types outside these four enum values skip both checks.
					if (inquiryMsg.length() > 0) {
						inquiryMsg.append(ResManager.loadKDString("、未到报价截止时间，不能开标",
								"SouInquiryOpenBidValidator_5", "scm-sou-opplugin", new Object[0]));
					} else {
						inquiryMsg.append(ResManager.loadKDString("未到报价截止时间，不能开标",
								"SouInquiryOpenBidValidator_6", "scm-sou-opplugin", new Object[0]));
					}
					hasError = true;
				}
				// 无供应商报价校验
				for (DynamicObject supplierRow : col) {
					// One supplier row with a quote date is enough; an empty entry leaves hasQuote
					// false.
					if (supplierRow.getDate("quotedate") != null) {
						hasQuote = true;
						break;
					}
				}
				if (!hasQuote) {
					if (inquiryMsg.length() > 0) {
						// When earlier text exists nothing is added, so the message shows only the
						// earlier reasons while the bill still fails.
						inquiryMsg.append("");
					} else {
						inquiryMsg.append(ResManager.loadKDString("没有供应商报价，不允许开标。",
								"SouInquiryOpenBidValidator_9", "scm-sou-opplugin", new Object[0]));
					}
					hasError = true;
				}

				// 供应商没有有效报价单
				if (getQuoteByInquiryNo(rowDataEntity.getDataEntity()).size() == 0) {
					if (inquiryMsg.length() == 0) {
						inquiryMsg.append(ResManager.loadKDString("没有有效的报价单，不允许开标。",
								"SouInquiryOpenBidValidator_10", "scm-sou-opplugin", new Object[0]));
					}
					hasError = true;
				}
			} else {
				inquiryMsg.append(ResManager.loadKDString("项目已终止，不能开标",
						"SouInquiryOpenBidValidator_1", "scm-sou-opplugin", new Object[0]));
				hasError = true;
			}
			// Each failed bill gets exactly one message holding all of its joined reasons.
			if (hasError) {
				this.addErrorMessage(rowDataEntity, inquiryMsg.toString());
			}
		}
	}

	/**
	 * 查询询价单下生效的所有报价单
	 */
	public DynamicObjectCollection getQuoteByInquiryNo(DynamicObject inquiryDyn) {
		// Only ids are queried, since the caller here only tests the size.
		List<QFilter> filters = buildCondition(inquiryDyn);
		return QueryServiceHelper.query("sou_quote", "id", filters.toArray(new QFilter[0]));
	}

	/**
	 * Builds the sou_quote filters. They match the inquiry's org, an audited billstatus per
	 * BillStatusEnum.AUDIT, an inquiryno equal to the bill's billno, and a material row whose
	 * entrystatus is "A".
	 */
	public List<QFilter> buildCondition(DynamicObject inquiryDyn) {
		List<QFilter> filters = new ArrayList<>();
		Long org = inquiryDyn.getLong("org.id");
		if (null != org) {
			QFilter orgFilter = new QFilter("org", "=", org);
			filters.add(orgFilter);
		}
		QFilter statusFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		QFilter billnoFilter = new QFilter("inquiryno", "=", inquiryDyn.getString("billno"));// 报价单关联询价单编号
		QFilter entryStatusFilter = new QFilter("materialentry.entrystatus", "=", "A");// 存在物料报价状态为生效时
		filters.add(statusFilter);
		filters.add(billnoFilter);
		filters.add(entryStatusFilter);
		return filters;
	}
}
