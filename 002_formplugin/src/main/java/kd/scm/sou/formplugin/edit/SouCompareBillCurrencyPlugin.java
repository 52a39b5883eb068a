/*
 * Recomputes the local-currency unit prices of a material entry row when one of its quantity,
 * price, amount, discount or tax fields changes. propertyChanged checks the key with
 * validateChangedKey and selects the changed row in the grid. The shared MultCurrencyCalImpl then
 * recalculates the foreign-currency amounts. Finally excludeunittax and includeunittax are written
 * from price, taxprice and exrate at the header currency's price precision. The isNeedChange flag
 * and the calculator's needChange switch keep the setValue calls made here from starting the
 * recalculation again; both are set back to true at the end of each change.
 */
package kd.scm.sou.formplugin.edit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.scm.common.parent.AbstractMultCurrencyPlugin;
import kd.scm.common.util.cal.MultCurrencyCalImpl;

public class SouCompareBillCurrencyPlugin extends AbstractMultCurrencyPlugin {
    private MultCurrencyCalImpl currCal = new MultCurrencyCalImpl();
    /**
     * Cleared while this plugin writes values into the model, so property changes fired by those
     * writes skip the whole recalculation; restored once the row is done.
     */
    private boolean isNeedChange=true;
    @Override
    public void beforeBindData(EventObject e){
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        if (validateChangedKey(key)) {
            for (ChangeData changeData : e.getChangeSet()) {
                int rowIndex = changeData.getRowIndex();
                int currentRowIndex = model.getEntryCurrentRowIndex("materialentry");
                // Moves the grid selection to the changed row, so the later
                // getEntryCurrentRowIndex lookup reads the row that actually changed rather than
                // the previously focused one.
                if (rowIndex >= 0 && currentRowIndex != rowIndex) {
                    EntryGrid grid = (EntryGrid) this.getControl("materialentry");
                    grid.selectRows(rowIndex, true);
                }
                //表格上的界面设值事件将会作出更改，此时需要阻止其他触发事件
                if (this.isNeedChange) {
                    this.isNeedChange = false;
                    // 处理非主币金额变动
                    if (this.currCal.isNeedChange()) {
                        this.currCal.proChanged(model, "materialentry", key);
                    }
                    //反填本位币单价
                    int index = model.getEntryCurrentRowIndex("materialentry");
                    Object price = model.getValue("price",index);
                    Object taxprice = model.getValue("taxprice",index);
                    Object exRate = model.getValue("exrate",index);
                    String entryquotation = (String)model.getValue("entryquotation",index);
                    Object currObj = model.getValue("curr");
                    // Runs only when the header currency, price and taxprice are all present; a
                    // missing exchange rate is taken as zero, which makes both local prices zero.
                    if(null!=currObj && price!=null && taxprice!=null){
                        DynamicObject curr = (DynamicObject)currObj;
                        BigDecimal price1 = null==price?BigDecimal.ZERO:(BigDecimal) price;
                        BigDecimal taxprice1 = null==taxprice?BigDecimal.ZERO:(BigDecimal) taxprice;
                        BigDecimal exRate1 = null==exRate?BigDecimal.ZERO:(BigDecimal) exRate;
                        int scaleNumCurr = curr.getInt("priceprecision");
                        // When entryquotation is "1" the price is divided by the rate, otherwise
                        // multiplied. For example, price 10 with rate 2 at precision 2 gives 5.00
                        // or 20.00. A zero rate gives zero either way.
                        if(entryquotation!=null&& entryquotation.equals("1") && exRate1.signum() != 0) {
                            model.setValue("excludeunittax", price1.divide(exRate1, scaleNumCurr, RoundingMode.HALF_UP),index);
                            model.setValue("includeunittax", taxprice1.divide(exRate1, scaleNumCurr, RoundingMode.HALF_UP),index);
                        } else {
                            model.setValue("excludeunittax", price1.multiply(exRate1).setScale(scaleNumCurr, RoundingMode.HALF_UP),index);
                            model.setValue("includeunittax", taxprice1.multiply(exRate1).setScale(scaleNumCurr, RoundingMode.HALF_UP),index);
                        }
                    }
                    // Both guards are set back so the next user edit is recalculated in full.
                    this.currCal.needChange(true);
                    this.isNeedChange = true;
                }
            }
        }
    }
    /**
     * True only for the nine keys qty, price, taxprice, amount, taxamount, dctrate, dctamount,
     * taxrate and tax; any other key, including null, makes propertyChanged do nothing.
     */
    protected boolean validateChangedKey(String key) {
        if (!"qty".equals(key) && !"price".equals(key) && !"taxprice".equals(key)
                && !"amount".equals(key) && !"taxamount".equals(key) && !"dctrate".equals(key)
                && !"dctamount".equals(key) && !"taxrate".equals(key) && !"tax".equals(key)) {
            return false;
        }
        return true;
    }
    /**
     * Names the same entry entity that propertyChanged uses as a fixed string.
     */
    protected String getEntryEntity(){
        return "materialentry";
    }
}
