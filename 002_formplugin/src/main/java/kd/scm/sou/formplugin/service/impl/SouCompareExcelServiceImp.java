/*
 * Formats compare-bill entry values for an Excel export built on ExcelDataEntityServiceImp. When a
 * row's second-round result is not "1", it first fills the second-round confirmed price, quantity,
 * tax rate and amounts from the quoted values, then lets the parent format them. Combo fields are
 * shown by their captions, cached per field key for the instance's lifetime, and dates are written
 * as yyyy-MM-dd. The tax type and settlement scale given to the constructor drive the amount and
 * unit-price calculations.
 */
package kd.scm.sou.formplugin.service.impl;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.scm.common.service.ExcelDataEntityServiceImp;
import kd.scm.common.util.cal.MultCurrencyCalImpl;
import kd.scm.common.util.excel.ExcelDataEntity;

public class SouCompareExcelServiceImp extends ExcelDataEntityServiceImp {

    /**
     * Passed to the amount and tax-amount calculators as the tax mode.
     */
    private String taxType;

    /**
     * Scale for the unit prices converted by exrate2.
     */
    private int settleScale;

    /**
     * Per-instance cache mapping a combo field key to its value-to-caption map.
     */
    private Map<String,Map<String,String>> comboItemMap = new HashMap<>();


    /**
     * Always throws, so instances can only come from the two-argument constructor.
     */
    private SouCompareExcelServiceImp() throws Exception {
        throw new Exception("can not initialize SouCompareExcelServiceImp without paramters");
    }

    protected void setHeader(ExcelDataEntity excelDataEntity,
                             List<ControlAp<?>> items) throws IOException {
        excelDataEntity.setExcelHeaderWithControlAp(items, true);
    }

    public SouCompareExcelServiceImp(String taxType, int settleScale) {
        this.taxType = taxType;
        this.settleScale = settleScale;
    }

    /**
     * Writing the confirmed fields changes dyObj itself, so the other second-round keys read later
     * on the same row see the filled values.
     */
    @Override
    protected String getBigDecimalProp(DynamicObject dyObj, String key) {

        //校验是否第二报价
        if ("cfmprice2".equals(key) || "cfmtaxprice2".equals(key) || "cfmtaxamount2".equals(key) || "cfmamount2".equals(key)
                || "cfmqty2".equals(key) || "cfmtaxrate2".equals(key)) {
            String result = dyObj.getString("result2");
            //非二次报价
            if (!"1".equals(result)) {
                BigDecimal cfmtaxprice2 = dyObj.getBigDecimal("cfmtaxprice2");
                // A positive confirmed tax price means the row was already confirmed, so nothing
                // is overwritten.
                if (cfmtaxprice2 != null && cfmtaxprice2.compareTo(BigDecimal.ZERO) > 0)
                    return super.getBigDecimalProp(dyObj, key);
                //设置确认价
                dyObj.set("cfmprice2", dyObj.get("price2"));
                dyObj.set("cfmtaxprice2", dyObj.get("taxprice2"));
                dyObj.set("cfmqty2", dyObj.get("qty2"));
                dyObj.set("cfmtaxrate2", dyObj.get("taxrate2"));
                // 获取币别
                DynamicObject curr = dyObj.getDynamicObject("quotecurr2");
                // Amount scale is 6 unless the quote currency's type has an amtprecision property.
                int scale = 6;
                if (curr != null && curr.getDynamicObjectType().getProperty("amtprecision") != null) {
                    scale = curr.getInt("amtprecision");
                }
                dyObj.set("cfmamount2", MultCurrencyCalImpl.calAmount(dyObj, taxType, "2", scale));
                dyObj.set("cfmtaxamount2", MultCurrencyCalImpl.calTaxAmount(dyObj, taxType, "2", scale));
                BigDecimal exRate = dyObj.getBigDecimal("exrate2");
                // Converts the quoted prices with exrate2 at settleScale into the row's unit-price
                // fields.
                dyObj.set("excludeunittax2", MultCurrencyCalImpl.convertByExrate(dyObj.getBigDecimal("price2"), exRate, settleScale));
                dyObj.set("includeunittax2", MultCurrencyCalImpl.convertByExrate(dyObj.getBigDecimal("taxprice2"), exRate, settleScale));
            }
        }
        return super.getBigDecimalProp(dyObj, key);
    }

    @Override
    protected String getBaseDataInfo(Field<?> item, DynamicObject dyObj, String name) {
        //校验是否第二报价
        String result = dyObj.getString("result2");
        //非二次报价
        if (!"1".equals(result)) {
            // Only the cfmtaxrateid2 field gets the quoted tax rate copied in, and only for rows
            // whose result is not "1".
            if (item.getKey().equals("cfmtaxrateid2"))
                dyObj.set("cfmtaxrateid2", dyObj.get("taxrateid2"));
        }

        return super.getBaseDataInfo(item, dyObj, name);
    }

    @Override
    protected String getValueToString(Field<?> item, DynamicObject dyObj, String key) {
        //判断属性类型
        if (item instanceof ComboField) {
            String itemKey = item.getKey();
            Map<String, String> captions = comboItemMap.get(itemKey);
            // Captions are built once per field key from the combo items' locale captions.
            if (captions == null) {
                //枚举
                List<ComboItem> listItems = ((ComboField) item).getItems();
                captions = new HashMap<>(listItems.size());
                for (ComboItem comboItem : listItems) {
                    captions.put(comboItem.getValue(), comboItem.getCaption().getLocaleValue());
                }
                comboItemMap.put(itemKey, captions);
            }
            if ("result2".equals(key)) {
                // A null result2 is shown with the caption for "2".
                return captions.get(dyObj.getString(key) == null ? "2" : dyObj.getString(key));
            }
            // A value without a matching combo item gives null.
            return captions.get(dyObj.getString(key));
        } else if (item instanceof DateField) {
            // A null date gives an empty cell.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = dyObj.getDate(key);
            return date == null ? "" : dateFormat.format(date);
        } else {
            return super.getValueToString(item, dyObj, key);
        }
    }

}
