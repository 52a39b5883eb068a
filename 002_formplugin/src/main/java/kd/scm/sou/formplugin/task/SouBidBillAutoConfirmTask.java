/*
 * Scheduled job that settles bidding bills in status C or D once their remaining time has run out.
 * Bills still in C are moved to evaluating. Bills with the auto-confirm flag are awarded when the
 * quotes allow it, and checktype 2 bills are never awarded. Awarding scales every material line by
 * bidamount over sumtaxamount, collects source request ids from pm_purapplybill lines, sends each
 * awarded or rejected supplier a notice, and runs the win and fail message operations on the
 * confirm bill with the same id. All loaded bills are saved together at the end, and then, under
 * one configuration combination, the collected request ids are sent to a remote PM service with
 * status B.
 */
package kd.scm.sou.formplugin.task;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SouBidHallUtil;
import kd.scm.sou.common.SouBidBillUtil;
import kd.scm.sou.common.SouSendMessageUtil;

/**
 * @Description 竞价自动定标
 */
public class SouBidBillAutoConfirmTask extends AbstractTask {

	private static Log logger = LogFactory.getLog(SouBidBillAutoOpenTask.class);
	
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		logger.info(ResManager.loadKDString("竞价自动定标", "SouBidBillAutoConfirmTask_0", "scm-sou-formplugin"));
		// The select list covers the header and three entries because the loop reads supquoentry,
		// quoentry and materialentry on these same objects, and these objects are the ones saved
		// at the end.
		String selectFields = DynamicObjectUtil.getSelectfields("sou_bidbill", false);
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbill", "supquoentry", false);
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbill", "quoentry", false);
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbill", "materialentry", false);

		// 竞价状态为 评标中 或 进行中
		Set<String> bidStatuses = new HashSet<String>();
		bidStatuses.add("C");
		bidStatuses.add("D");
		QFilter status = new QFilter("bidstatus", "in", bidStatuses);

		// Reassigned from each bill before it is read, so no value carries over from one bill to
		// the next.
		boolean autoconfirm = false;
		DynamicObject[] bidBills = BusinessDataServiceHelper.load("sou_bidbill", selectFields, new QFilter[] {status});
		
		// Distinct source request ids across all awarded bills; the contains check keeps
		// first-seen order without duplicates.
		List<String> pmApplyPkIds = new ArrayList<>();
		if (bidBills != null) {
			String cfmBillFields = DynamicObjectUtil.getSelectfields("sou_bidbillcfm", false);
			cfmBillFields = DynamicObjectUtil.getEntrySelectfields(cfmBillFields, "sou_bidbillcfm", "entryentity1", false);
			cfmBillFields = DynamicObjectUtil.getEntrySelectfields(cfmBillFields, "sou_bidbillcfm", "entryentity2", false);
			cfmBillFields = DynamicObjectUtil.getEntrySelectfields(cfmBillFields, "sou_bidbillcfm", "entryentity", false);
			// 获取定标单id
			Set<Long> bidBillIds = Arrays.stream(bidBills).mapToLong(dy -> dy.getLong("id")).boxed().collect(Collectors.toCollection(HashSet::new));
			QFilter idsFilter = new QFilter("id", "in", bidBillIds);
			DynamicObject[] cfmBills = BusinessDataServiceHelper.load("sou_bidbillcfm", cfmBillFields, new QFilter[] {idsFilter});
			
			for (DynamicObject bidBill : bidBills) {
				String bidstatus = bidBill.getString("bidstatus");
				// 剩余时间小于0表示截止
				long restOfTime = SouBidHallUtil.getRestOfTime(bidBill);

				// 1.修改为评标中
				if ("C".equals(bidstatus)) {
					if (restOfTime <= 0) {
						// Only C bills move to evaluating; a D bill keeps its status here but can
						// still be awarded below in the same pass.
						bidBill.set("bidstatus", BidStatusEnum.EVALUATING.getVal());
						// 更新供应商报名表里的状态
						SouBidBillUtil.updateSupplierInfo(bidBill);
					}
				}
				
				// 2.自动定标，报价截止后
				String checktype = bidBill.getString("checktype");
				// checktype=2 的单据不进行自动定标
				if (!"2".equals(checktype)) {
					autoconfirm = bidBill.getBoolean("autoconfirm");
					if (autoconfirm) {
						// Uses the same restOfTime as step 1, so a C bill that just became
						// evaluating can be awarded in the same run.
						if (restOfTime <= 0L) {
							BigDecimal sumtaxamount = bidBill.getBigDecimal("sumtaxamount");
							DynamicObjectCollection quoentry = bidBill.getDynamicObjectCollection("quoentry");
							// A bill is confirmed only if sumtaxamount is positive and at least one
							// positive quote differs from it. With no positive quotes, or with all
							// positive quotes equal to it, the bill keeps its status.
							boolean hasDifferentQuote = false;
							// 循环供应商报价明细，报价列表中对应金额的供应商报价金额进行对比
							for (DynamicObject row : quoentry) {
								BigDecimal quoteamount = row.getBigDecimal("quoteamount");
								if (quoteamount.compareTo(BigDecimal.ZERO) > 0) {
									if (sumtaxamount.compareTo(BigDecimal.ZERO) > 0 && 0 != sumtaxamount.compareTo(quoteamount)) {
										hasDifferentQuote = true;
									}
								}
							}
							// 定标
							if (hasDifferentQuote) {
								// setbidBill runs before the status becomes E and the decide date
								// is stamped.
								SouBidBillUtil.setbidBill(bidBill);
								bidBill.set("bidstatus", "E");
								bidBill.set("decidedate", TimeServiceHelper.now());
	
								// 中标金额 = 报价单报价 * 成交总金额 ÷ 总报价
								BigDecimal amount = bidBill.getBigDecimal("bidamount");
								BigDecimal sumTaxAmount = bidBill.getBigDecimal("sumtaxamount");
								DynamicObjectCollection materialEntrys = bidBill.getDynamicObjectCollection("materialentry");
	
								Long supplierPk = bidBill.getLong("supplier");
								BigDecimal price = null;
								BigDecimal taxPrice = null;
								BigDecimal curTaxAmount = null;
								for (DynamicObject materialEntry : materialEntrys) {
									price = materialEntry.getBigDecimal("price");
									taxPrice = materialEntry.getBigDecimal("taxprice");
									// Example: bidamount 900, sumtaxamount 1000, price 50 gives 50
									// × 900 ÷ 1000 = 45, kept to 10 places with any remainder
									// rounded up; sumtaxamount is nonzero here because awarding
									// required it to be positive.
									materialEntry.set("winprice", price.multiply(amount).divide(sumTaxAmount, 10, RoundingMode.CEILING));
									materialEntry.set("wintaxprice", taxPrice.multiply(amount).divide(sumTaxAmount, 10, RoundingMode.CEILING));
									curTaxAmount = materialEntry.getBigDecimal("taxamount");
									materialEntry.set("winamount", curTaxAmount.multiply(amount).divide(sumTaxAmount, 10, RoundingMode.CEILING));
									// Every material line gets the header supplier as winner,
									// whatever supplier it had before.
									materialEntry.set("winsupplier", supplierPk);
									
									// 为了适配PM的逻辑添加的代码begin
                                    String srcType = materialEntry.getString("srcbilltype");
                                    // Only lines sourced from pm_purapplybill with a non-empty
                                    // source id feed the PM status update after saving.
                                    if( !srcType.isEmpty() && "pm_purapplybill".equals(srcType) ) {
                                        String srcBillId = materialEntry.getString("srcbillid");
                                        if( srcBillId != null && !srcBillId.isEmpty() && !pmApplyPkIds.contains(srcBillId) )
                                            pmApplyPkIds.add(srcBillId);
                                    }
									// 为了适配PM的逻辑添加的代码end
								}
								
								// 发送消息
								beforeSendMessage(bidBill);
								
								// 发送中标和未中标站内信
								DynamicObject cfmBillDyn = null;
								// If no confirm bill has this id, the win and fail operations are
								// skipped, but the notices above have already been sent.
								for (DynamicObject cfmBill : cfmBills) {
									if (cfmBill.getLong("id") == bidBill.getLong("id")) {
										cfmBillDyn = cfmBill;
									}
								}
								if (cfmBillDyn != null) {
									OperateOption option = OperateOption.create();
									// The same non-strict option is used for both the win and the
									// fail operation.
									option.setVariableValue("isStrict", "false");
									OperationServiceHelper.executeOperate("sendmsgtowin", "sou_bidbillcfm", new DynamicObject[] {cfmBillDyn}, option);
									OperationServiceHelper.executeOperate("sendmsgtofail", "sou_bidbillcfm", new DynamicObject[] {cfmBillDyn}, option);
								}
							}
						}
					}
				}
			}
		}
		// One save after the loop persists the status changes and the awards together, including
		// bills that were loaded but not changed.
		if (bidBills != null && bidBills.length > 0) {
			SaveServiceHelper.save(bidBills);
			
			// The PM call runs only after the save, only without EAS config, only with CQ config,
			// and only if at least one request id was collected.
			if (!ApiConfigUtil.hasEASConfig() && ApiConfigUtil.hasCQScmConfig() && !pmApplyPkIds.isEmpty()) {
                // 调用pm产品接口
                Map<String, Object> confirmMap = new HashMap<>(2);
                confirmMap.put("ids", pmApplyPkIds);
                confirmMap.put("status", "B");
                DispatchServiceHelper.invokeBizService("scmc", "pm", "PmSupColService", "upApplyBidStatus",
                        new Object[]{confirmMap});
            }

			logger.info(ResManager.loadKDString("竞价自动定标结束", "SouBidBillAutoConfirmTask_1", "scm-sou-formplugin"));
		}
	}
	
	/**
	 * 发送消息
	 * @param bill
	 */
	private void beforeSendMessage(DynamicObject bill) {
		// 查询竞价查询单
		DynamicObjectCollection supQuoEntrys = bill.getDynamicObjectCollection("supquoentry");
		// Finds the query bill with the same billno; if there is none, no supplier gets a notice.
		DynamicObject quoBidBillDO = QueryServiceHelper.queryOne("quo_bidbill", "id,billno,name", new QFilter[] {new QFilter("billno", "=", bill.getString("billno"))});
		if (quoBidBillDO != null) {
			for (DynamicObject supQuoEntry : supQuoEntrys) {
				String adoptStr;
				// Only supplier lines in status F (won) or G (lost) get a notice; every other line
				// is skipped.
				if ("F".equals(supQuoEntry.getString("supentrystatus"))) {
					adoptStr = ResManager.loadKDString("已中标", "SouBidBillAutoConfirmTask_6", "scm-sou-formplugin");
				} else if ("G".equals(supQuoEntry.getString("supentrystatus"))) {
					adoptStr = ResManager.loadKDString("未中标", "SouBidBillAutoConfirmTask_7", "scm-sou-formplugin");
				} else {
					continue;
				}
				
				//短信接收人id
				DynamicObject entrysupplier = supQuoEntry.getDynamicObject("entrysupplier");
				// The SMS recipient is the supplier's business partner, while the in-site message
				// goes to the enrollment record id.
				long bizPartnerPkId = entrysupplier.getLong("bizpartner_id");
				Set<Long> bizPartnerPkIds = new HashSet<>();
				bizPartnerPkIds.add(bizPartnerPkId);
				
				//站内信接收人id
				long supenroll = supQuoEntry.getLong("supenroll.id");
				List<Long> ids = new ArrayList<>();
				ids.add(supenroll);
				
				String content = MessageFormat.format(ResManager.loadKDString("竞价查询单（项目名称：{0}，项目编号：{1}）的结果状态为{2}，请您查阅。", "SouBidBillAutoConfirmTask_2", "scm-sou-formplugin"), 
						quoBidBillDO.getString("name"), quoBidBillDO.getString("billno"), adoptStr);
				
				Map<String, String> msgParams = new HashMap<>();
				// The sender is the bill's person if set, otherwise its creator.
				DynamicObject person = bill.getDynamicObject("person");
				if (person != null) {
					msgParams.put("senderId", String.valueOf(person.getPkValue()));
					msgParams.put("senderName", person.getString("name"));
				} else {
					DynamicObject creator = bill.getDynamicObject("creator");
					msgParams.put("senderId", String.valueOf(creator.getPkValue()));
					msgParams.put("senderName", creator.getString("name"));
				}
				msgParams.put("title", ResManager.loadKDString("竞价结果通知", "SouBidBillAutoConfirmTask_3", "scm-sou-formplugin"));
				msgParams.put("content", content);
				msgParams.put("failMsgTitle", ResManager.loadKDString("竞价结果通知发送失败，请通知业务部门跟进", "SouBidBillAutoConfirmTask_4", "scm-sou-formplugin"));
				msgParams.put("failMsgContent", String.format(ResManager.loadKDString("以下为发送失败信息：%1$s", "SouBidBillAutoConfirmTask_5", "scm-sou-formplugin"), content));
				// The link opens the query bill form by its id from the current client URL.
				msgParams.put("contentUrl", new StringBuilder().append(RequestContext.get().getClientUrl())
						.append("?formId=").append("quo_bidbill")
						.append("&pkId=").append(quoBidBillDO.getLong("id")).toString());
				msgParams.put("toMob", "false");
				msgParams.put("hasBizDataId", "false");
				SouSendMessageUtil.sendMessage(bizPartnerPkIds, ids, msgParams);
			}
		}
	}

}
