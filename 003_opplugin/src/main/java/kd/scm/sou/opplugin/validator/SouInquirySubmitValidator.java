/*
 * Checks inquiry bills on submit and adds an error for each failed rule, so one bill can collect
 * several errors. Date and supplier-list rules run only for bills in status "A". Exchange-table,
 * unit and supplier-permission rules run for every bill. The permission check resolves each
 * specified supplier to a business partner, then to its enabled users, and asks
 * PermissionServiceHelper whether any of them can view the inquiry under the bill's org. A map
 * created once per validate call is shared across all bills in the batch.
 */
package kd.scm.sou.opplugin.validator;

import java.text.MessageFormat;
import java.util.ArrayList;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.BizPartnerUtil;

public class SouInquirySubmitValidator extends AbstractValidator {
    /**
     * Used only for an info line before each supplier's permission check.
     */
    private Log log = LogFactory.getLog(this.getClass().getName());

    @Override
    public void validate() {
        // Shared by every bill in this call and filled by validateRule: keyed by supplier id, and
        // written only with 1 when a supplier user passes the permission check.
        Map<Long, Integer> cacheMap = new HashMap<>(1024);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject inquiryBillObject = dataEntity.getDataEntity();
            String billstatus = inquiryBillObject.getString("billstatus");
            Date endDate = inquiryBillObject.getDate("enddate");
            Date datefrom = inquiryBillObject.getDate("datefrom");
            Date dateto = inquiryBillObject.getDate("dateto");
            Date delidate = inquiryBillObject.getDate("delidate");
            String supscope = inquiryBillObject.getString("supscope");
            // The operation name is the same for every bill, so resetting it on each pass has no
            // other effect.
            this.setOperationName(ResManager.loadKDString("提交", "SouInquirySubmitValidator_0", "scm-sou-opplugin"));
            DynamicObjectCollection col = inquiryBillObject.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection materialentryUnit = inquiryBillObject.getDynamicObjectCollection("materialentry");
            // Only bills in status "A" get the date and supplier-list checks; the rules from the
            // currency block onward apply to every status.
            if ("A".equals(billstatus)) {
                // A missing end date fails the same way as one earlier than the server time from
                // TimeServiceHelper.
                if (endDate == null || endDate.before(TimeServiceHelper.now())) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("报价截止时间不能小于当前时间。", "SouInquirySubmitValidator_1", "scm-sou-opplugin"));
                }
                if (datefrom != null && dateto != null) {
                    // Equal dates pass because only datefrom strictly after dateto is rejected.
                    if (datefrom.after(dateto)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("价格有效期至不能早于价格有效期从", "SouInquirySubmitValidator_2", "scm-sou-opplugin"));
                    }
                }
                if (delidate != null && endDate != null) {
                    // A delivery date equal to the quote end time passes; only a strictly earlier
                    // one fails.
                    if (delidate.before(endDate)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("交货日期应晚于报价截止时间", "SouInquirySubmitValidator_3", "scm-sou-opplugin"));
                    }
                }

                // Scope "2" is the specified-supplier case, which needs at least one participating
                // supplier row.
                if ("2".equals(supscope) && col.size() <= 0) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("询价范围为：指定供应商时，参与供应商不能为空", "SouInquirySubmitValidator_4", "scm-sou-opplugin"));
                }
            }
            // 不按询价单结算币别报价时，汇率表和汇率日期必录
            String supcurrtype = inquiryBillObject.getString("supcurrtype");
            // Any value other than "1", including null, makes both the exchange table and the rate
            // date required.
            if (!"1".equals(supcurrtype)) {
                DynamicObject exchtype = inquiryBillObject.getDynamicObject("exchtype");
                Date ratedate = inquiryBillObject.getDate("ratedate");

                if (exchtype == null) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("汇率表：不按照询价单结算币别报价时，汇率表不允许为空", "SouInquirySubmitValidator_7",
                            "scm-sou-opplugin"));
                }

                if (ratedate == null) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("汇率日期：不按照询价单结算币别报价时，汇率日期不允许为空", "SouInquirySubmitValidator_8",
                            "scm-sou-opplugin"));
                }

            }
            // Unit ids are kept in material-row order, so index i below maps back to row i+1 in
            // the messages.
            List<Long> unitIds = new ArrayList<>(materialentryUnit.size());
            materialentryUnit.forEach(r -> unitIds.add(r.getLong("unit_id")));
            QFilter qFilter = new QFilter("id", "in", unitIds);
            // One query per bill; any id not returned is reported below as a missing unit.
            DynamicObjectCollection sysUnits = QueryServiceHelper.query("bd_measureunits", "id, enable", new QFilter[]{qFilter});
            Map<Long, String> sysUnitMap = new HashMap<>(materialentryUnit.size());
            sysUnits.forEach(u -> {
                sysUnitMap.put(u.getLong("id"), u.getString("enable"));
            });
            // 权限校验
            validateRule(cacheMap, dataEntity);
            for (int i = 0; i < unitIds.size(); i++) {
                Long unitId = unitIds.get(i);
                if (!sysUnitMap.containsKey(unitId)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("物料明细第%1$s行，没有这个计量单位。", "SouInquirySubmitValidator_5", "scm-sou-opplugin"), (i + 1)));
                } else if ("0".equals(sysUnitMap.get(unitId))) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("物料明细第行%1$s，计量单位已被禁用。", "SouInquirySubmitValidator_6", "scm-sou-opplugin"), (i + 1)));
                }
            }
        }

    }

    /**
     * 校验指定供应商下启用状态的用户是否拥有询价查询权限
     *
     * @param permissionCache 供应商权限校验结果缓存
     * @param dataEntity 询价单
     */
    protected void validateRule(Map<Long, Integer> permissionCache, ExtendedDataEntity dataEntity) {
        DynamicObject inquiry = dataEntity.getDataEntity();
        String supscope = inquiry.getString("supscope");
        // 获取参与供应商分录
        DynamicObjectCollection supplierRows = inquiry.getDynamicObjectCollection("entryentity");
        // 指定供应商才需要校验供应商名单
        if ("2".equals(supscope)) {
            // The counter goes up for every row, including rows skipped for lacking a supplier, so
            // message row numbers match the rows' positions in the entry.
            int i = 0;
            if (supplierRows != null) {
                for (DynamicObject e : supplierRows) {
                    long supplierId = e.getLong("supplier_id");
                    i++;
                    // A supplier id of 0 means the row has no supplier, so there is nothing to
                    // check.
                    if (supplierId == 0) {
                        continue;
                    }
                    log.info("开始权限校验");
                    // 根据供应商id获取业务伙伴，再查询业务伙伴下启用状态的用户，对这些用户做权限校验
                    Integer rule = permissionCache.get(supplierId);
                    if (rule != null && rule.equals(0)) {
                        addErrorMessage(dataEntity,
                                MessageFormat.format(ResManager.loadKDString("参与供应商第{0}行：{1}，没有{2}的询价查询权限。",
                                        "SouInquirySubmitValidator_10", "scm-sou-opplugin"), i, e.getString("supplier.name"), inquiry.getString("org.name")));
                    }
                    // 通过id查询供应商下启用状态用户ID集合
                    Long bizPartnerId = BizPartnerUtil.getBizPartnerBySupplier(e.getLong("supplier_id"));
                    // getSupEnableUserIdsByBizPartner takes a set, so the single partner id is
                    // wrapped in one.
                    Set<Long> set = new HashSet<>(1);
                    set.add(bizPartnerId);
                    List<Long> supUserIds = BizPartnerUtil.getSupEnableUserIdsByBizPartner(set);
                    boolean hasPermittedUser = false;
                    if (supUserIds.size() > 0) {
                        for (Long supUserId : supUserIds) {
                            // Each enabled user is checked against the inquiry's org; the first
                            // user that returns 1 is cached for this supplier and ends the loop.
                            rule = PermissionServiceHelper.checkPermission(supUserId, inquiry.getLong("org.id"), "SE7/UZFDVIE", "quo_inquiry", "47150e89000000ac");
                            if (rule.equals(1)) {
                                permissionCache.put(e.getLong("supplier_id"), rule);
                                hasPermittedUser = true;
                                break;
                            }
                        }
                    }
                    // 当前供应商没有启用状态的用户或多个启用状态用户都不拥有权限，给予提示
                    if (!hasPermittedUser) {
                        addErrorMessage(dataEntity,
                                MessageFormat.format(ResManager.loadKDString("参与供应商第{0}行：{1}，没有{2}的询价查询权限。",
                                        "SouInquirySubmitValidator_10", "scm-sou-opplugin"), i, e.getString("supplier.name"), inquiry.getString("org.name")));
                    }
                }
            }
        }
    }

}
