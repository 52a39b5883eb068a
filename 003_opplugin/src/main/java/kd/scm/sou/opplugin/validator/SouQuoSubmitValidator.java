/*
 * Checks quote bills on submit for the fixed entity "sou_quote". When the quote has a supplier,
 * the inquiry bill with the matching bill number is loaded and the remote verifyQuote service is
 * asked whether this supplier may quote; a failure adds its message and skips the remaining
 * checks. Otherwise beforeSubmit combines two passes over the material rows. checkQuo counts rows
 * with a positive tax price and collects currency and rate errors. fitNullValue builds optional
 * warning text. beforeSubmit then reports at most one outcome, in priority order: incomplete
 * whole-inquiry quote, collected errors, no priced row, or the warning.
 */
package kd.scm.sou.opplugin.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class SouQuoSubmitValidator extends AbstractValidator {

    @Override
    public String getEntityKey() {
        // Returns the key fixed in initializeConfiguration rather than one taken from
        // configuration.
        return this.entityKey;
    }

    @Override
    public void initializeConfiguration() {
        super.initializeConfiguration();
        // Set after the super call so it replaces whatever key the base configuration assigned.
        this.entityKey = "sou_quote";
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject quoteBill = dataEntity.getDataEntity();
            long supplierId = quoteBill.getLong("supplier_id");
            // A quote with no supplier skips the remote verification but still goes through
            // beforeSubmit.
            if (supplierId != 0) {
                QFilter qFilter = new QFilter("billno", "=", quoteBill.getString("inquiryno"));
                DynamicObject[] inquiryBills = BusinessDataServiceHelper.load("sou_inquiry",
                        "billno,isautofillprice,turns,supscope,entryentity.supplier,entryentity.supentrystatus,entryentity.supplierbizstatus,entryentity.canshow,entryentity.entryturns,entryentity.deadline", new QFilter[]{qFilter});
                // When several inquiries share the bill number, only the first loaded one is
                // verified.
                if (inquiryBills != null && inquiryBills.length > 0) {
                    List<Long> supplierIds = new ArrayList<>();
                    supplierIds.add(supplierId);
                    Map<String, Object> result = validateQuoteInfo(inquiryBills[0].getPkValue(), supplierIds);
                    // Only the value under "succed" decides failure, compared with the string
                    // "false"; the "message" entry supplies the error text.
                    if ("false".equals(result.get("succed"))) {
                        addErrorMessage(dataEntity, result.get("message").toString());
                        continue;
                    }
                }
            }
            beforeSubmit(quoteBill, dataEntity);
        }
    }

    private Map<String, Object> validateQuoteInfo(Object pkValue, List<Long> supplierIds) {
        // Calls the scm/quo service IQuoInquiryService.verifyQuote with the inquiry primary key
        // and the supplier id list, and casts the untyped result to a map.
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("scm", "quo", "IQuoInquiryService", "verifyQuote",
                new Object[]{pkValue, supplierIds});
    }

    private void beforeSubmit(DynamicObject quoteBill, ExtendedDataEntity dataEntity) {
        // 整单询价标识
        boolean totalInquiry = quoteBill.getBoolean("totalinquiry");
        // 报价单行集合
        DynamicObjectCollection coll = quoteBill.getDynamicObjectCollection("materialentry");
        // 记录错误信息集合
        StringBuilder errorInfo = new StringBuilder();
        // 报价单含税单价大于0的行数
        int quoCount = checkQuo(coll, errorInfo);
        // 提交前校验数据提示信息
        String content = this.fitNullValue(quoteBill, coll);
        // Example: 5 rows, 3 with a positive tax price, whole-bill inquiry and no collected errors
        // gives 5 > 3, so the whole-inquiry error wins. If errors were collected, those are
        // reported instead.
        if (coll.size() > quoCount && totalInquiry && StringUtils.isBlank(errorInfo.toString())) {
            this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("询价单是整单询价，必须对全部商品进行报价。", "SouQuoSubmitValidator_2", "scm-sou-opplugin"));
            return;
        } else {
            // Nothing is reported when both the warning text and the error text are empty.
            if ((content.length() > 0) || (StringUtils.isNotBlank(errorInfo.toString()))) {
                // 存在错误信息。
                if (StringUtils.isNotBlank(errorInfo.toString())) {
                    this.addErrorMessage(dataEntity, errorInfo.toString());
                    return;
                }
                // 至少对一个商品进行有效报价。
                if (quoCount == 0) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("请至少对一个商品进行有效报价。", "SouQuoSubmitValidator_3", "scm-sou-opplugin"));
                    return;
                }
                // Missing tax rates or prices are added as a warning, not an error.
                this.addWarningMessage(dataEntity, content);
            }
        }
    }

    /**
     * 统计含税单价大于0的报价行数，并记录这些行报价币别或汇率缺失的错误信息
     *
     * @param dynamicObjectsParam 报价单行集合
     * @param errorInfo           错误信息集
     * @return 报价单含税单价大于0的行数
     */
    private int checkQuo(DynamicObjectCollection dynamicObjectsParam, StringBuilder errorInfo) {
        // 报价单含税单价大于0的行数
        int quoCount = 0;
        // 行号
        int i = 0;
        // 遍历报价行
        for (DynamicObject dynamicObject : dynamicObjectsParam) {
            // Row numbers start at 1.
            i++;
            // 含税单价
            BigDecimal taxPrice = dynamicObject.getBigDecimal("taxprice");
            // 报价币别
            DynamicObject quoteCurr = dynamicObject.getDynamicObject("quotecurr");
            // 汇率
            BigDecimal rate = dynamicObject.getBigDecimal("exrate");
            // Rows with a null, zero or negative tax price are neither counted nor checked for
            // currency and rate. Example: tax prices 10 (no currency), 0 and 5 (rate 0) return 2,
            // with error lines for rows 1 and 3.
            if (taxPrice != null && BigDecimal.ZERO.compareTo(taxPrice) < 0) {// 当含税单价大于0时
                if (quoteCurr == null || dynamicObject.getLong("quotecurr_id") == 0) {// 当报价币别为空时
                    errorInfo.append(MessageFormat.format(ResManager.loadKDString("第{0}行", "SouQuoSubmitValidator_4", "scm-sou-opplugin"), i));
                    errorInfo.append(ResManager.loadKDString("报价币别为空", "SouQuoSubmitValidator_5", "scm-sou-opplugin"));
                    errorInfo.append('\n');
                }
                // A zero or negative rate is reported the same way as a missing one.
                if (rate == null || rate.compareTo(BigDecimal.ZERO) <= 0) {// 当汇率为空时
                    errorInfo.append(MessageFormat.format(ResManager.loadKDString("第{0}行", "SouQuoSubmitValidator_4", "scm-sou-opplugin"), i));
                    errorInfo.append(ResManager.loadKDString("汇率为空", "SouQuoSubmitValidator_6", "scm-sou-opplugin"));
                    errorInfo.append(ResManager.loadKDString(",请与采购商联系维护汇率关系", "SouQuoSubmitValidator_7", "scm-sou-opplugin"));
                    errorInfo.append('\n');
                }
                quoCount++;
            }
        }
        return quoCount;
    }

    /**
     * 拼接商品明细报价单的含税单价与税率存在非必录项的提示信息
     *
     * @return 提示信息，无需提示时为空串
     */
    public String fitNullValue(DynamicObject quoteBill, DynamicObjectCollection coll) {
        // Tax type "1" or "3" checks the tax-inclusive price and "2" checks the plain price; the
        // tax rate is checked for every row regardless of type.
        Object taxType = quoteBill.get("taxtype");
        // 提示行信息
        StringBuilder contentRow;
        int rowCount = 1;
        boolean isShowWarning = false;
        // 提示信息title
        StringBuilder content = new StringBuilder(ResManager.loadKDString("商品明细分录有商品未填税率(税率为0)或报价：", "SouQuoSubmitValidator_8", "scm-sou-opplugin")).append('\n');
        contentRow = new StringBuilder();
        for (DynamicObject dynamicObject : coll) {// 遍历报价单商品明细行
            // The row buffer is reused, so it is cleared before each row gets its own prefix.
            contentRow.setLength(0);
            contentRow.append(MessageFormat.format(ResManager.loadKDString("第{0}行", "SouQuoSubmitValidator_4", "scm-quo-opplugin"), rowCount));
            boolean isLineWarning = false;
            if ("1".equals(taxType) || "3".equals(taxType)) {// 按含税单价校验
                BigDecimal taxPrice = dynamicObject.getBigDecimal("taxprice");
                if (taxPrice == null || BigDecimal.ZERO.compareTo(taxPrice) >= 0) {
                    contentRow.append(ResManager.loadKDString("含税单价为空；", "SouQuoSubmitValidator_9", "scm-sou-opplugin"));
                    isShowWarning = true;
                    isLineWarning = true;
                }
            }
            if ("2".equals(taxType)) {// 按单价校验
                BigDecimal price = dynamicObject.getBigDecimal("price");
                if (price == null || BigDecimal.ZERO.compareTo(price) >= 0) {
                    contentRow.append(ResManager.loadKDString("单价为空；", "SouQuoSubmitValidator_10", "scm-sou-opplugin"));
                    isShowWarning = true;
                    isLineWarning = true;
                }
            }
            BigDecimal taxRate = dynamicObject.getBigDecimal("taxrate");
            if (taxRate == null || BigDecimal.ZERO.compareTo(taxRate) >= 0) {// 当税率为空或0时
                contentRow.append(ResManager.loadKDString("税率为空(税率为0)；", "SouQuoSubmitValidator_11", "scm-quo-opplugin"));
                isShowWarning = true;
                isLineWarning = true;
            }
            // The trailing separator of the last appended note is swapped for a newline. Example:
            // "第2行单价为空；" becomes "第2行单价为空\n".
            if (isLineWarning && contentRow.length() > 5) {// 存在提醒内容时，将行末分隔符替换为换行
                content.append(contentRow.replace(contentRow.length() - 1, contentRow.length(), "\n"));
            }
            rowCount++;
        }
        // Any non-empty value of the mobopvartaxrate option turns the warning off for the whole
        // bill.
        String mobTaxRateParam = this.getOption().getVariables().get("mobopvartaxrate");
        //判断是否需要弹出可以不填税率、含税单价和报价的提示的信息
        if (!isShowWarning || StringUtils.isNotEmpty(mobTaxRateParam)) {
            // Clearing also drops the title line, so callers get an empty string when there is no
            // warning.
            content.setLength(0);
        }
        return content.toString();
    }


}
