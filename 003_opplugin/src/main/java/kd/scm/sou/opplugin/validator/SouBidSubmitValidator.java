/*
 * Checks bid bills before submit, but only bills whose billstatus is "A". The enrolment deadline
 * must be set and not before now, and the delivery date must not be before the result date. When
 * biztype is "2", validateRule checks each supplier's permission and the supplier rows must reach
 * bidnumber. validate walks the entities and creates one cache map per call, which it passes to
 * validateRule for every checked bill, so a permission stored for a supplier id by one bill is
 * visible to later bills in the same batch. Each failed check adds its own message; checking does
 * not stop at the first failure.
 */
package kd.scm.sou.opplugin.validator;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 操作校验器
 */
public class SouBidSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		// Permission cache keyed by supplier id. It lives only for this validate call and is
		// written by validateRule when a user of that supplier passes the permission check.
		Map<Long, Integer> cacheMap = new HashMap<>(1024);
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject bidBill = rowDataEntity.getDataEntity();
			String biztype = bidBill.getString("biztype");
            String billstatus = bidBill.getString("billstatus");
            int bidnumber = bidBill.getInt("bidnumber");
            Date delidate1 = bidBill.getDate("delidate1");// 交货日期
            Date resultdate = bidBill.getDate("resultdate");// 公布结果时间
            Date enrolldate = bidBill.getDate("enrolldate");// 报名截止
            // 校验报名截止时间不能小于当前时间
            if (billstatus.equals("A")) {
                // A missing enrolment deadline fails the same way as a past one. The comparison
                // uses server time from TimeServiceHelper, and before is strict, so a deadline
                // equal to now passes.
                if (enrolldate == null || enrolldate.before(TimeServiceHelper.now())) {
                    this.addErrorMessage(rowDataEntity,
                            ResManager.loadKDString("报名截止时间不能小于当前时间。", "SouBidSubmitValidator_0", "scm-sou-opplugin", new Object[0]));
                }
                // 交货日期应大于公布结果时间
                if (delidate1 != null && resultdate != null && delidate1.before(resultdate)) {
                    // Reached only when both dates are set; equal dates pass because before is
                    // strict.
                    this.addErrorMessage(rowDataEntity,
                            ResManager.loadKDString("交货日期应大于公布结果时间", "SouBidSubmitValidator_1", "scm-sou-opplugin", new Object[0]));
                }
                // 校验权限
                validateRule(cacheMap, rowDataEntity);
                // 若参与供应商的行数小于bidnumber，系统提示：{参与供应商不应小于{N}家}，无法提交；
                if (biztype.equals("2")) {
                    // The row count includes rows whose supplier is empty, and a null collection
                    // counts as too few. For example, bidnumber 3 with two rows gives
                    // "参与供应商不应小于3家".
                    DynamicObjectCollection rows = bidBill.getDynamicObjectCollection("supquoentry");
                    if (rows == null || rows.size() < bidnumber) {
                        this.addErrorMessage(rowDataEntity,
                                MessageFormat.format(ResManager.loadKDString("参与供应商不应小于{0}家", "SouBidSubmitValidator_2", "scm-sou-opplugin", new Object[0]),
                                        bidnumber));
                    }
                }
            }
		}
	}

	/**
     * 校验参与供应商的竞价查询权限
     * @param permissionCache 以供应商ID为键，权限值为值的Map
     * @param rowDataEntity 当前行的实体
     */
    @SuppressWarnings("deprecation")
    protected void validateRule(Map<Long, Integer> permissionCache, ExtendedDataEntity rowDataEntity) {
        // Checks only bills with biztype "2". For each supplier row it finds the business partner,
        // then that partner's enabled users, and asks the permission service whether any of them
        // holds the fixed permission item on quo_bidbill in the bill's org. The first user
        // returning 1 ends the search and is cached.
        DynamicObject bidBill = rowDataEntity.getDataEntity();
        String biztype = bidBill.getString("biztype");
        DynamicObjectCollection supplierRows = bidBill.getDynamicObjectCollection("supquoentry");

        if ("2".equals(biztype)) {
            int i = 0;
            if (supplierRows != null) {
                for (DynamicObject supplierRow : supplierRows) {
                    long supplierId = supplierRow.getLong("entrysupplier_id");
                    // i is the 1-based row number shown in messages. It is incremented before the
                    // zero-id skip, so rows without a supplier still use up a number.
                    i++;
                    if (supplierId == 0) {
                        continue;
                    }

                    // The cache is read only to report a stored 0. Whatever the cached value, the
                    // partner and user lookup below still runs for the row.
                    Integer rule = permissionCache.get(supplierId);
                    if (rule != null) {
                        if (rule.equals(0)) {
                            this.addErrorMessage(rowDataEntity,
                                    MessageFormat.format(
                                            ResManager.loadKDString("参与供应商第{0}行：{1}，没有{2}的竞价查询权限。", "SouInquirySubmitValidator_11",
                                                    "scm-sou-opplugin", new Object[0]),
                                            i, supplierRow.getString("entrysupplier.name"), bidBill.getString("org.name")));
                        }
                    }

                    // The single partner id is wrapped in a one-element set because the user
                    // lookup takes a collection.
                    Long bizPartnerId = BizPartnerUtil.getBizPartnerBySupplier(supplierId);
                    Set<Long> set = new HashSet<>(1);
                    set.add(bizPartnerId);
                    List<Long> supUserIds = BizPartnerUtil.getSupEnableUserIdsByBizPartner(set);
                    boolean hasPermittedUser = false;
                    if (supUserIds.size() > 0) {
                        for (Long supUserId : supUserIds) {
                            // rule is reused for each user's result. Any value other than 1 keeps
                            // the loop going through the remaining users.
                            rule = PermissionServiceHelper.checkPermission(supUserId, bidBill.getLong("org.id"), "SE7/UZFDVIE", "quo_bidbill",
                                    "47150e89000000ac");
                            if (rule.equals(1)) {
                                permissionCache.put(supplierId, rule);
                                hasPermittedUser = true;
                                break;
                            }
                        }

                    }

                    // No enabled users, or none holding the permission, gives the message with row
                    // number, supplier name and org name. For example, a failing second row
                    // reports row 2.
                    if (!hasPermittedUser) {
                        this.addErrorMessage(rowDataEntity,
                                MessageFormat.format(
                                        ResManager.loadKDString("参与供应商第{0}行：{1}，没有{2}的竞价查询权限。", "SouInquirySubmitValidator_11",
                                                "scm-sou-opplugin", new Object[0]),
                                        i, supplierRow.getString("entrysupplier.name"), bidBill.getString("org.name")));
                    }
                }
            }
        }
    }
}
