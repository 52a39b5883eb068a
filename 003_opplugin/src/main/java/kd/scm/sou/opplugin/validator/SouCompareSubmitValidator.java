/*
 * Validates comparison bills on submit in two passes over the same entities. The first pass
 * gathers non-blank inquiry numbers and loads, in one query, those sou_inquiry bill numbers whose
 * bizstatus equals BizStatusEnum.END. The second pass checks each bill's price validity range and
 * rejects bills whose inquiry number is in that loaded set. Gathering the numbers first keeps the
 * lookup to one query whatever the batch size.
 */
package kd.scm.sou.opplugin.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BizStatusEnum;

/**
 * 比价提交操作校验器
 */
public class SouCompareSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<String> inquirynos = new ArrayList<>();
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject compareBillObject = rowDataEntity.getDataEntity();
            String inquiryno = compareBillObject.getString("inquiryno");
            if (StringUtils.isNotBlank(inquiryno)) {
                inquirynos.add(inquiryno);
            }
        }

        // The set stays empty when no bill has an inquiry number; the query is then skipped and no
        // bill fails the ended-inquiry check.
        Set<String> inquirySet = new HashSet<>(inquirynos.size());
        if (inquirynos.size() > 0) {
            QFilter qFilter = new QFilter("billno", "in", inquirynos);
            qFilter.and("bizstatus", "=", BizStatusEnum.END.getVal());
            // The DataSet is closed by try-with-resources after its billno values are copied into
            // the set.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    "sou_inquiry", "billno", new QFilter[]{qFilter}, null)) {
                dataSet.forEach(row -> {
                    inquirySet.add(row.getString("billno"));
                });
            }
        }

        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject compareBillObject = rowDataEntity.getDataEntity();
            String billstatus = compareBillObject.getString("billstatus");

            Date datefrom = compareBillObject.getDate("datefrom");// 价格有效期从
            Date dateto = compareBillObject.getDate("dateto");// 价格有效期至
            // The operation name is set before any message so getOperationName below fills the
            // "%1$s" placeholder with it.
            setOperationName(ResManager.loadKDString("提交", "SouCompareSubmitValidator_0",
                    "scm-sou-opplugin", new Object[0]));
            // Checked only when billstatus is "A" and both dates are set; equal dates pass because
            // after is strict.
            if ((datefrom != null && dateto != null) && "A".equals(billstatus) && datefrom.after(dateto)) {// 提交时校验:价格有效期起不能大于有效期至
                this.addErrorMessage(rowDataEntity,
                        ResManager.loadKDString("价格有效期至不能早于价格有效期从", "SouCompareSubmitValidator_1",
                                "scm-sou-opplugin", new Object[0]));
            }

            String inquiryno = compareBillObject.getString("inquiryno");
            // Unlike the date check, this one runs for every bill status, so a bill can get both
            // messages.
            if (inquirySet.contains(inquiryno)) {
                this.addErrorMessage(rowDataEntity,
                        String.format(ResManager.loadKDString("该询价单已经终止，不允许%1$s",
                                "SouCompareValidator_1", "scm-sou-opplugin", new Object[0]), getOperationName()));
            }
        }
    }

}
