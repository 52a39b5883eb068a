/*
 * Blocks unaudit of an inquiry bill in two cases: the bill already has downstream target bills,
 * found through BFTrackerServiceHelper, or any participating supplier row has a quote date. Both
 * checks run for each bill, so a bill can receive both messages.
 */
package kd.scm.sou.opplugin.validator;

import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class SouInquiryUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        // This validator's own entity key is used as the source entity number for the downstream
        // lookup.
        String sourceEntityNumber = this.getEntityKey();
        this.setOperationName(ResManager.loadKDString("反审核", "SouInquiryUnAuditValidator_0", "scm-sou-opplugin"));
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            Long billPkId = (Long) dataEntity.getBillPkId();
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(sourceEntityNumber, new Long[]{billPkId});
            // Any non-empty result blocks the unaudit, whatever the target entity type.
            if (targetBills.size() != 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("存在下游单据，不允许反审核。", "SouInquiryUnAuditValidator_2", "scm-sou-opplugin"));
            }
            DynamicObject inquiryBillObject = dataEntity.getDataEntity();
            DynamicObjectCollection col = inquiryBillObject.getDynamicObjectCollection("entryentity");
            // 检查是否已有供应商报价
            boolean isUnaudit = true;
            for (int i = 0; i < col.size(); i++) {
                DynamicObject supplierRow = col.get(i);
                // A quote date on any supplier row counts as that supplier having quoted; the
                // first one found ends the scan.
                if (supplierRow.getDate("quotedate") != null) {
                    isUnaudit = false;
                    break;
                }
            }
            if (!isUnaudit) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已有供应商报价，不允许反审核", "SouInquiryUnAuditValidator_1", "scm-sou-opplugin"));
            }
        }
    }
}
