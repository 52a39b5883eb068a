/*
 * Validates an imported spreadsheet of comparison results for one inquiry and turns each data row
 * into a map of field values keyed by that row's entry id. The constructor reads the runtime
 * metadata of sou_comparetool and its quote_entry controls to build caption-to-value maps for
 * combo fields, then takes the parsed sheet rows from the handler. validateImportInfo maps header
 * columns to field keys and asks the supplied function for the inquiry's tax type. It then checks
 * that required columns exist and checks each row's result, sending rows whose result maps to "1"
 * through parseRowInfo for cell validation and conversion. Results end up in dealMap and
 * importInquiryNo, read through their getters, while taxMap caches tax rate records across rows.
 */
package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.MetaDataUtil;

import org.apache.commons.lang3.StringUtils;

public class SouCompareBatchImportPlugin {

    /**
     * Row index to column index to cell text; row 0 is the header and data starts at row 1. Stays
     * null when the constructor receives a null handler.
     */
    private Map<Integer, Map<Integer,String>> rows;

    /**
     * Cache of bd_taxrate records keyed by the parsed rate; BigDecimal keys compare with their
     * scale, so "13" and "13.00" are cached separately. Only found records are stored.
     */
    private Map<BigDecimal, Object> taxMap = new HashMap<>();

    /**
     * Entry id cell to the values parsed from that row; a later row with the same entry id
     * replaces the earlier map.
     */
    private Map<String, Map<String, Object>> dealMap = new HashMap<>();

    /**
     * Set from the first data row as soon as it is non-blank, before any row is validated, so it
     * holds the number even when validation returns errors.
     */
    private String importInquiryNo = "";

    /**
     * The column key is the text between the first and second occurrence of this separator in a
     * header cell.
     */
    private static final String PARTITION="#";

    //非可空属性
    private Map<String, String> mustInputPropMap = new HashMap<>();

    // 可空属性
    private Map<String, String> mayInputPropMap = new HashMap<>();

    //下拉值对应
    private Map<String, Map<String,Object>> comboItemMap = new HashMap<>();

    /**
     * Supplies localized field names for messages, and the field types, precision, scale and
     * limits that parseRowInfo checks against.
     */
    private EntityMetadata entitymeta;

    /**
     * Fills the required and optional key sets before anything else; validateImportInfo later
     * removes one price key from the required set for good, so the narrowing persists on this
     * instance.
     */
    public SouCompareBatchImportPlugin(SouToolBatchDataSheetHandler  handler){
        this.mustInputPropMap.put("cfmprice2",StringUtils.EMPTY);
        this.mustInputPropMap.put("cfmtaxprice2",StringUtils.EMPTY);
        this.mustInputPropMap.put("cfmqty2",StringUtils.EMPTY);
        this.mustInputPropMap.put("entryid2",StringUtils.EMPTY);
        this.mustInputPropMap.put("inquiryno2",StringUtils.EMPTY);
        this.mustInputPropMap.put("result2",StringUtils.EMPTY);
        this.mayInputPropMap.put("note2",StringUtils.EMPTY);
        this.mayInputPropMap.put("cfmtaxrate2",StringUtils.EMPTY);

        String entityName = "sou_comparetool";
        String entryEntity = "quote_entry";
        String entityId = MetadataDao.getIdByNumber(entityName, MetaCategory.Entity);
        FormMetadata formmeta = (FormMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
        entitymeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        List<ControlAp<?>> items = MetaDataUtil.getControlAps(formmeta, entitymeta, entryEntity);

        if (items != null) {
            for (ControlAp<?> item : items) {
                Field<?> info = ((EntryFieldAp) item).getField();
                // Only combo fields with at least one item get a map, and the first map built for
                // a key is kept.
                if (info instanceof ComboField) {
                    List<ComboItem> comboItems = ((ComboField) info).getItems();
                    if (null != comboItems && comboItems.size() > 0) {
                        Map<String, Object> itemMap = comboItemMap.get(info.getKey());
                        if (itemMap == null) {
                            itemMap = new HashMap<>(comboItems.size());
                            for (ComboItem comboItem : comboItems) {
                                // Captions are taken in the current locale, so a sheet's result
                                // text only maps to an item value when it matches that locale's
                                // caption exactly.
                                itemMap.put(comboItem.getCaption().getLocaleValue(), comboItem.getValue());
                            }
                            comboItemMap.put(info.getKey(), itemMap);
                        }
                    }
                }
            }
        }
        if(handler!=null){
            rows = handler.getRows();
        }
    }

    public String getImportInquiryNo() {
        return importInquiryNo;
    }

    /**
     * Returns an empty string when every check passes, otherwise the collected messages; some
     * failures return a single message at once. fresh maps the inquiry number to its tax type
     * value. With only a header row, or a blank inquiry number in row 1, the generic import-error
     * message is returned.
     */
    public String validateImportInfo(Function<String,String> fresh) {

        StringBuilder errorInfos = new StringBuilder();

        if(rows.size() > 1){

            Map<String,Integer> propIndexMap = new HashMap<>();

            int inquirynoInx = -1;
            int resultInx = -1;
            int entryidInx = -1;

            Map<Integer,String> titleRow = rows.get(0);
            // Only header cells with the separator that name a known required or optional key are
            // indexed; other columns are ignored. For example a header cell "X#cfmqty2" maps
            // cfmqty2 to that cell's column index.
            for(Map.Entry<Integer,String> entry : titleRow.entrySet()){
                if(entry.getValue() != null && entry.getValue().split(PARTITION).length>1){
                    String colName = entry.getValue().split(PARTITION)[1];
                    if(mustInputPropMap.containsKey(colName) ||
                            mayInputPropMap.containsKey(colName)) {
                        propIndexMap.put(colName, entry.getKey());

                        if ("inquiryno2".equals(colName)) {
                            inquirynoInx = entry.getKey();
                        } else if ("result2".equals(colName)) {
                            resultInx = entry.getKey();
                        } else if("entryid2".equals(colName)) {
                            entryidInx = entry.getKey();
                        }
                    }
                }
            }
            if(inquirynoInx == -1){
                return ResManager.loadKDString("不存在询价单编号。", "SouCompareBatchImportPlugin_5", "scm-sou-formplugin", new Object[0]);
            }
            // The first data row supplies the inquiry number that every later row must repeat.
            String inquiryno = rows.get(1).get(inquirynoInx);
            if(StringUtils.isNotBlank(inquiryno)){
                this.importInquiryNo = inquiryno;
                String taxType = fresh.apply(inquiryno);
                // The tax type chooses which price column is required. The excluded-tax type drops
                // cfmtaxprice2, and every other type drops cfmprice2. The removal stays on this
                // instance, and parseRowInfo uses the reduced set to decide which blanks are
                // errors. The dropped column is not read at all.
                if(TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)){
                    this.mustInputPropMap.remove("cfmtaxprice2");
                    propIndexMap.remove("cfmtaxprice2");
                }else {
                    this.mustInputPropMap.remove("cfmprice2");
                    propIndexMap.remove("cfmprice2");
                }
                // When a required column is missing, its messages are already in errorInfos and
                // the row loop is skipped, so they are returned alone. Passing this check also
                // means resultInx and entryidInx were found, since result2 and entryid2 are
                // required.
                if (validateMustInputProperty(propIndexMap,errorInfos)){
                    StringBuilder rowErrorInfo = null;
                    for(int i = 1;i<rows.size();i++){
                        Map<Integer,String> valueMap = rows.get(i);
                        rowErrorInfo = new StringBuilder();
                        // A row with a different inquiry number stops validation at once and drops
                        // the messages gathered so far, while dealMap keeps the rows already
                        // added.
                        if(!StringUtils.equals(valueMap.get(inquirynoInx),inquiryno)){
                            return ResManager.loadKDString("请引入相同询价单报价信息!", "SouCompareBatchImportPlugin_4", "scm-sou-formplugin", new Object[0]);
                        }

                        String result = valueMap.get(resultInx);
                        if(StringUtils.isNotBlank(result)){
                            // If result2 has no combo map, the row is neither stored nor reported.
                            Map<String, Object> itemMap = comboItemMap.get("result2");
                            if(itemMap != null) {
                                Object resultValue = itemMap.get(result);
                                // The row map goes into dealMap before parsing, so a row whose
                                // cells fail validation still has an entry holding whatever values
                                // did parse.
                                Map<String, Object> row = new HashMap<>(3);
                                dealMap.put(valueMap.get(entryidInx),row);
                                // Item value "1" needs the whole row parsed; "2" stores only
                                // result2 and reads no other cell; any other value, including a
                                // caption with no item, is reported as illegal.
                                if ("1".equals(resultValue)) {
                                    String error = parseRowInfo(propIndexMap, row, valueMap);
                                    if(StringUtils.isNotBlank(error)){
                                        // The label uses the loop index, so the first data row is
                                        // reported as row 1.
                                        rowErrorInfo.append(MessageFormat.format(
                                                ResManager.loadKDString("第{0}行", "SouCompareBatchImportPlugin_6", "scm-sou-formplugin",
                                                        new Object[0]),i)).append(error).append("\n");
                                    }
                                } else if ("2".equals(resultValue)) {
                                    row.put("result2", "2");
                                } else {
                                    rowErrorInfo.append(MessageFormat.format(ResManager.loadKDString("第{0}行,{1}为非法数据!",
                                                    "SouCompareBatchImportPlugin_3", "scm-sou-formplugin",
                                                    new Object[0]),i,
                                            entitymeta.getFieldByKey("result2").getName().getLocaleValue())).append("\n");
                                }
                            }
                        }else{
                            rowErrorInfo.append(MessageFormat.format(ResManager.loadKDString("第{0}行,{1}为非法数据!",
                                            "SouCompareBatchImportPlugin_3", "scm-sou-formplugin",
                                            new Object[0]),i,
                                    entitymeta.getFieldByKey("result2").getName().getLocaleValue())).append("\n");
                        }

                        errorInfos.append(rowErrorInfo);
                    }
                }
                return errorInfos.toString();
            }
        }
        return ResManager.loadKDString("引入文件有误，请联系管理员处理。", "SouCompareBatchImportPlugin_2", "scm-sou-formplugin", new Object[0]);
    }

    /**
     * Appends one message per required key that has no header column and returns false if anything
     * was appended. It tests the whole builder, which is still empty when validateImportInfo calls
     * it, so only this call's messages decide the result.
     */
    private boolean validateMustInputProperty(Map<String,Integer> propIndexMap,StringBuilder error){
        Set<Map.Entry<String,String>> mustInputEntry = this.mustInputPropMap.entrySet();
        for(Map.Entry<String,String> entry : mustInputEntry){
            Integer index = propIndexMap.get(entry.getKey());
            if(index == null){
                error.append(String.format(ResManager.loadKDString("缺少必录属性:%1$s", "SouCompareBatchImportPlugin_10",
                                "scm-sou-formplugin", new Object[0]),
                        entitymeta.getFieldByKey(entry.getKey()).getName().getLocaleValue())).append("\n");
            }
        }
        if (StringUtils.isNotBlank(error.toString())) {
            return false;
        }
        return true;
    }
    /**
     * Validates one row over the indexed columns, putting converted values into row and returning
     * the concatenated messages, empty when the row is clean. Message order follows HashMap
     * iteration, not the sheet's column order.
     */
    private String parseRowInfo(Map<String,Integer> propIndexMap,
                              Map<String, Object> row, Map<Integer, String> valueMap){
        StringBuilder error = new StringBuilder();
        for(Map.Entry<String, Integer> entry: propIndexMap.entrySet()){
            // Blank required cells are reported and skipped; blank optional cells fall through to
            // the per-field handling below.
            if(mustInputPropMap.containsKey(entry.getKey())){
                String importValue = valueMap.get(entry.getValue());
                if(StringUtils.isBlank(importValue)){
                    error.append(entitymeta.getFieldByKey(entry.getKey()).getName().getLocaleValue())
                            .append(ResManager.loadKDString("不允许为空," +
                                            "请填该数据后重新引入! ", "SouCompareBatchImportPlugin_1",
                            		"scm-sou-formplugin", new Object[0]));
                    continue;
                }
            }

            // The entry id is already the dealMap key, so it is not copied into the row.
            if("entryid2".equals(entry.getKey())){
                continue;
            } else if("cfmtaxrate2".equals(entry.getKey())){
                String inputValue = valueMap.get(entry.getValue());
                // getTaxItem returns null for blank or non-numeric text, since those fail
                // BigDecimal parsing, and for rates that have no bd_taxrate record.
                DynamicObject taxItem = (DynamicObject) getTaxItem(inputValue);
                if (taxItem == null) {
                    if (StringUtils.isNotBlank(inputValue)) {
                        error.append(entitymeta.getFieldByKey(entry.getKey()).getName().getLocaleValue())
                                .append(ResManager.loadKDString("未维护指定税率值!",
                                        "SouCompareBatchImportPlugin_9", "scm-sou-formplugin", new Object[0]));
                    } else {
                        // Reached only for a blank cell, so the rate is stored as zero with no tax
                        // rate record.
                        String value = valueMap.get(entry.getValue());
                        row.put(entry.getKey(), StringUtils.isBlank(value) ? BigDecimal.ZERO : new BigDecimal(value));
                        row.put("cfmtaxrateid2", null);
                    }
                } else if(taxItem != null){
                    String value = valueMap.get(entry.getValue());
                    // The parsed cell value written here is overwritten two lines down by the
                    // record's taxrate, and the record itself is stored under cfmtaxrateid2.
                    row.put(entry.getKey(), value == null ? BigDecimal.ZERO : new BigDecimal(value));
                    row.put("cfmtaxrateid2", taxItem);
                    row.put("cfmtaxrate2", taxItem.getBigDecimal("taxrate"));
                }
            }else{
                Field<?> fieldByKey = entitymeta.getFieldByKey(entry.getKey());
                if (fieldByKey instanceof DecimalField) {
                    try {
                        DecimalField field = (DecimalField) fieldByKey;
                        Map<String, Object> editor = field.createEditor();
                        // A blank optional cell gives null and non-numeric text fails parsing;
                        // both reach the catch and are reported as non-numeric, as is an editor
                        // limit that getBigDecimal cannot parse.
                        BigDecimal decimalValue = new BigDecimal(valueMap.get(entry.getValue()));
                        if (editor != null) {
                            Object max = editor.get("max");
                            Object min = editor.get("min");
                            Object maxm = editor.get("maxm");
                            Object minm = editor.get("minm");
                            // A missing min or max becomes zero.
                            BigDecimal begin = getBigDecimal(min);
                            BigDecimal end = getBigDecimal(max);
                            validateBigDecimal(decimalValue, begin, String.valueOf(minm));
                            // min is checked against the minm bracket and max against the maxm
                            // bracket, each being true when the value lies outside. For example
                            // with min 0 and minm "[", -0.5 fails because -0.5 < 0. An
                            // out-of-range value gets the precision message, and the checks below
                            // still run.
                            if (validateBigDecimal(decimalValue, begin, String.valueOf(minm))
                                      || validateBigDecimal(decimalValue, end, String.valueOf(maxm))) {
                                error.append(entitymeta.getFieldByKey(entry.getKey()).getName().getLocaleValue())
                                        .append(ResManager.loadKDString("超过指定精度!",
                                                "SouCompareBatchImportPlugin_7", "scm-sou-formplugin", new Object[0]));
                            }
                        }
                        // precision counts all significant digits and scale counts digits after
                        // the point; "12.345" has precision 5 and scale 3, so it fits any field
                        // allowing at least 5 and 3.
                        if (decimalValue.precision() <= field.getPrecision() && decimalValue.scale() <= field.getScale()) {
                            // Negative values are rejected; zero is accepted.
                            if (decimalValue.compareTo(BigDecimal.ZERO) < 0) {
                                error.append(entitymeta.getFieldByKey(entry.getKey()).getName().getLocaleValue())
                                        .append(ResManager.loadKDString("不允许小于0!",
                                                "SouCompareBatchImportPlugin_8", "scm-sou-formplugin", new Object[0]));
                            } else {
                                row.put(entry.getKey(), decimalValue);
                            }
                        } else {
                            error.append(entitymeta.getFieldByKey(entry.getKey()).getName().getLocaleValue())
                                    .append(ResManager.loadKDString("超过指定精度!",
                                            "SouCompareBatchImportPlugin_7", "scm-sou-formplugin", new Object[0]));
                        }
                    } catch (Exception e) {
                        error.append(entitymeta.getFieldByKey(entry.getKey()).getName().getLocaleValue())
                                .append(ResManager.loadKDString("不允许为非数值类数据! ", "SouCompareBatchImportPlugin_0",
                                		"scm-sou-formplugin", new Object[0]));
                    }
                } else if("result2".equals(entry.getKey())){
                    // Only reached for rows whose result maps to "1", so the stored result is that
                    // value.
                    row.put(entry.getKey(),"1");
                } else if ("note2".equals(entry.getKey())) {
                    TextField note = (TextField) fieldByKey;
                    String value = valueMap.get(entry.getValue());
                    // Length counts Java chars; the message ends with the field's maximum length.
                    if (value != null && value.length() > note.getMaxLength()) {
                        error.append(entitymeta.getFieldByKey(entry.getKey()).getName().getLocaleValue())
                                .append(ResManager.loadKDString("超过指定长度", "SouCompareBatchImportPlugin_11",
                                		"scm-sou-formplugin", new Object[0])).append(note.getMaxLength());
                    } else {
                        row.put(entry.getKey(), valueMap.get(entry.getValue()));
                    }
                } else{
                    // Remaining columns, such as inquiryno2, are stored as raw cell text.
                    row.put(entry.getKey(),valueMap.get(entry.getValue()));
                }
            }
        }
        return error.toString();
    }

    /**
     * Returns true when value lies outside bound. "[" and "(" treat bound as a lower limit, closed
     * and open; "]" treats it as a closed upper limit, and any other tag as an open upper limit.
     * With bound 100 and "]", 100 passes and 100.01 fails; with ")", 100 fails.
     */
    private boolean validateBigDecimal(BigDecimal value,BigDecimal bound,String tag){
        if ("[".equals(tag)) {
            return value.compareTo(bound) < 0;
        } else if("(".equals(tag)) {
            return value.compareTo(bound) <= 0;
        } else if("]".equals(tag)) {
            return value.compareTo(bound) > 0;
        } else {
            return value.compareTo(bound) >= 0;
        }
    }

    /**
     * Converts an editor limit: Integer and Long directly, null as zero, anything else through its
     * string form, which throws NumberFormatException for non-numeric text.
     */
    private BigDecimal getBigDecimal(Object value) {
        if(value instanceof Integer){
            return  new BigDecimal((Integer) value);
        }else if (value instanceof Long){
            return  new BigDecimal((Long) value);
        } else if (value == null) {
            return BigDecimal.ZERO;
        }
        return  new BigDecimal(value.toString());
    }

    /**
     * Returns the field itself, so changes made by the caller affect this instance's map.
     */
    public Map<String, Map<String, Object>> getDealMap() {
        return dealMap;
    }

    /**
     * Parses the value's string form, so null becomes "null" and yields null like any non-numeric
     * text. Cached records return without a query; a rate with no record is queried again on every
     * call because misses are not cached.
     */
    private Object getTaxItem(Object value) {

        BigDecimal val;

        try {
            val = new BigDecimal(String.valueOf(value));
        } catch (NumberFormatException ex) {
            return null;
        }

        Object tax = taxMap.get(val);

        if (tax != null) {
            return tax;
        }

        QFilter filter = new QFilter("taxrate", "=", val);
        DynamicObject taxRecord = BusinessDataServiceHelper.loadSingle("bd_taxrate", "id,taxrate", new QFilter[] { filter });

        if (null != taxRecord) {
            taxMap.put(val, taxRecord);
            tax = taxRecord;
        }

        return tax;
    }
}
