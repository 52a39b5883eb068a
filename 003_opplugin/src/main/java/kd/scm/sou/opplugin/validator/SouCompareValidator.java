/*
 * Validates comparison bills for the current operation. When the operate key is "unaudit", a bill
 * with any material row flagged isupdateasinfo is rejected. For every operation it then collects
 * non-blank inquiry numbers, loads in one query those sou_inquiry bill numbers whose bizstatus is
 * BizStatusEnum.END, and rejects bills that refer to one of them. Both messages put
 * getOperationName into their "%1$s" placeholder.
 */
package kd.scm.sou.opplugin.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BizStatusEnum;

public class SouCompareValidator extends AbstractValidator {
    
    @Override
    public void validate() {
        List<String> inquirynos = new ArrayList<>();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The supply-list check runs only for the "unaudit" key; every other key goes straight to
        // the inquiry check below.
        if (this.getOperateKey().equals("unaudit")) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject compareBillObject = dataEntity.getDataEntity();
                DynamicObjectCollection materialCol = compareBillObject.getDynamicObjectCollection("materialentry");
                boolean hasSupplyList = false;
                // Stops at the first flagged row, since one is enough to block. For example, three
                // rows with only the second flagged still give one message.
                for (DynamicObject entry : materialCol) {
                    boolean isupdateasinfo = entry.getBoolean("isupdateasinfo");
                    if (isupdateasinfo) {
                        hasSupplyList = isupdateasinfo;
                        break;
                    }
                }
                if(hasSupplyList) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("已生成供货清单，不允许%1$s",
                            "SouCompareValidator_2", "scm-sou-opplugin", new Object[0]), getOperationName()));
                }
            }
        }
        for (ExtendedDataEntity rowDataEntity : dataEntities) {
            DynamicObject compareBillObject = rowDataEntity.getDataEntity();
            String inquiryno = compareBillObject.getString("inquiryno");
            if (StringUtils.isNotBlank(inquiryno)) {
                inquirynos.add(inquiryno);
            }
        }

        Set<String> inquirySet = new HashSet<>(inquirynos.size());
        // An empty list skips the query and leaves the set empty, so no bill fails the
        // ended-inquiry check.
        if (inquirynos.size() > 0) {
            QFilter qFilter = new QFilter("billno", "in", inquirynos);
            qFilter.and("bizstatus", "=", BizStatusEnum.END.getVal());
            // The DataSet is closed by try-with-resources once its billno values are in the set.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    "sou_inquiry", "billno", new QFilter[]{qFilter}, null)) {
                dataSet.forEach(row -> {
                    inquirySet.add(row.getString("billno"));
                });
            }
        }

        // A bill may collect two messages here: one for the supply list and one for the ended
        // inquiry.
        for (ExtendedDataEntity rowDataEntity : dataEntities) {
            DynamicObject compareBillObject = rowDataEntity.getDataEntity();
           
            String inquiryno = compareBillObject.getString("inquiryno");
            if (inquirySet.contains(inquiryno)) {
                this.addErrorMessage(rowDataEntity,
                        String.format(ResManager.loadKDString("该询价单已经终止，不允许%1$s",
                                "SouCompareValidator_1", "scm-sou-opplugin", new Object[0]), getOperationName()));
            }
        }
    }

}
