/*
 * Runs a bidding-hall form where quotes are given per material line. initCurrQuoInfo sorts the
 * bill's quote rows. wrapNeweastPrice then builds a map of prices per timestamp and per material
 * row, plus the first price met for each row. initCurrQuoEntity uses these to fill or update the
 * "currquoentity" grid, and initEntryChartData draws a price line for the one selected grid row.
 * The page-cache flag "hashCache" decides whether the grid is rebuilt or only its latest-price
 * column is rewritten. Changing the grid selection calls refresh(null, true), which reloads the
 * bill and rebinds the form.
 */
package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.SouBidHallUtil;
import kd.scm.sou.common.SouBidBillUtil;

/**
 * 基于分录维度报价
 */
public class SouBidHallByEntryPlugin extends AbstractSouBidHall implements SelectRowsEventListener {
	// 竞价中表格行数
    private static final int INIT_LINE_COUNT = 1;
    // 竞价中表格 投标物料行编号
    private static final String MATERIAL_ROW_ID = "materialrowid";
    
    /**
     * Field key of the material reference on a quote row; setSupQuoInfo reads it.
     */
    private static final String QUOTE_MATERIAL = "quotematerial";
    
    /**
     * Point symbols indexed by the chart loop counter; that loop processes at most one selected
     * row, so only index 0 is ever read.
     */
    private static String[] SYMBLE = new String[] { "circle", "rect", "roundRect", "diamond" };

    /**
     * Registers this plugin on the "currquoentity" grid so that selectRowsChange fires when its
     * selection changes.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid eg = getControl("currquoentity");
        eg.addSelectRowsListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Any non-blank value makes hasCache true, and this class never clears the flag.
        super.afterCreateNewData(e);
        // 标记添加过竞价单缓存，在初始化竞价中表单时只需要更新最新行情
        this.getPageCache().put("hashCache", "1");
    }

    /**
     * 初始化竞价中表单
     */
    @Override
    protected void initCurrQuoInfo(DynamicObject souBidBill) {
        DynamicObjectCollection materialCols = souBidBill.getDynamicObjectCollection("materialentry");
        DynamicObjectCollection quoteCols = souBidBill.getDynamicObjectCollection("quoentry");
        // wrapNeweastPrice keeps the first price it meets for each row, so this ordering decides
        // which quote counts as the latest.
        SouBidHallUtil.sortByQuoteDate(quoteCols, -1);

        // A TreeSet holds distinct timestamp strings in sorted order; the yyyy-MM-dd HH:mm:ss
        // format sorts lexically in time order, so the chart's x-axis ascends whatever the quote
        // order is.
        TreeSet<String> quoteTimeSet = new TreeSet<>();
        Map<String, Map<String, BigDecimal>> dataResultMap = new HashMap<>(16);
        // quoteTimeSet and dataResultMap are filled as side effects of this call and are then
        // passed to the chart.
        Map<String, BigDecimal> neweastPriceMap = this.wrapNeweastPrice(quoteCols, quoteTimeSet, dataResultMap);
        this.initCurrQuoEntity(souBidBill, neweastPriceMap);
        this.initEntryChartData(materialCols, quoteTimeSet, dataResultMap, souBidBill);
    }

    /**
     * 根据竞价单刷新各个页签
     * 
     * @param souBidBill
     */
    @Override
    protected void refresh(DynamicObject souBidBill, boolean force) {
        // With no bill passed in, needFresh(force) supplies one; if that also yields null, nothing
        // is rebound.
        if (souBidBill == null) {
            souBidBill = this.needFresh(force);
        }
        if (Objects.nonNull(souBidBill)) {
            this.bindData(souBidBill);
        }
    }

    /**
     * Walks the quote rows once, filling quoteTimeSet and dataResultMap (timestamp → material row
     * id → price) and returning the first price met per material row id.
     */
    private Map<String, BigDecimal> wrapNeweastPrice(DynamicObjectCollection quoteCols, TreeSet<String> quoteTimeSet,
            Map<String, Map<String, BigDecimal>> dataResultMap) {
        // 构造竞价中表单最新报价
        Map<String, BigDecimal> newEastPriceMap = new HashMap<>(16);
        int size = quoteCols.size();
        for (int i = 0; i < size; ++i) {
            DynamicObject quoteRow = quoteCols.get(i);
            Date quoteDate = quoteRow.getDate("quotedate");
            // This id string must equal String.valueOf(pk) of a materialentry row, because the
            // grid and the chart look prices up with that form.
            String rowKey = quoteRow.getString(MATERIAL_ROW_ID);
            String key = DateUtil.date2str(quoteDate, "yyyy-MM-dd HH:mm:ss");
            // Rows whose formatted date is blank are skipped, so they appear neither on the chart
            // nor in the latest-price map.
            if (StringUtils.isBlank(key)) {
                continue;
            }
            quoteTimeSet.add(key);
            // Quotes made in the same second share one inner map, and a later row for the same
            // material row overwrites the earlier price.
            Map<String, BigDecimal> valueMap = dataResultMap.get(key);
            if (valueMap == null) {
                valueMap = new HashMap<>(16);
                dataResultMap.put(key, valueMap);
            }
            //根据模式取相应的价格字段
            BigDecimal quoteamount;
            // Price field choice: if the parent bill has quotemode "2", an excluding-tax taxtype
            // reads quoteprice and any other taxtype reads quotetaxprice; any other quotemode, or
            // no parent, reads quoteamount.
            DynamicObject parent = (DynamicObject)quoteRow.getParent();
            if(parent != null) {
            	String taxtype = parent.getString("taxtype");
            	String quotemode = parent.getString("quotemode");
            	if("2".equals(quotemode)) {
            		if(TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxtype)) {
            			quoteamount = quoteRow.getBigDecimal("quoteprice");
            		}else {
            			quoteamount = quoteRow.getBigDecimal("quotetaxprice");
            		}
            		
            	}else {
            		quoteamount = quoteRow.getBigDecimal("quoteamount");
            	}
            }else {
            	quoteamount = quoteRow.getBigDecimal("quoteamount");
            }
            valueMap.put(rowKey, quoteamount);

            BigDecimal latestPrice = newEastPriceMap.get(rowKey);
            // A stored null counts as absent, so a row whose first price is null takes the next
            // non-null price it meets.
            if (latestPrice == null) {
                newEastPriceMap.put(rowKey, quoteamount);
            }
        }
        return newEastPriceMap;
    }

    /**
     * With the cache flag set, existing grid rows are kept and only currlatestprice changes;
     * otherwise the grid is rebuilt from the bill.
     */
    protected void initCurrQuoEntity(DynamicObject souBidBill, Map<String, BigDecimal> neweastPriceMap) {
        // 有缓存说明之前已经更新了竞价中分录，只需要更新最新询单价
        if (this.hasCache()) {
            this.updateCurrQuoEntity(neweastPriceMap);
        } else {
            this.insertCurrQuoInfo(souBidBill, neweastPriceMap);
        }
    }
    
    /**
     * Clears the grid and writes one row per materialentry row at the same index, so grid row i
     * matches materialentry row i; initEntryChartData depends on that alignment.
     */
    private void insertCurrQuoInfo(DynamicObject souBidBill, Map<String, BigDecimal> neweastPriceMap) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter ts = new TableValueSetter(new String[0]);
        model.deleteEntryData("currquoentity");
        DynamicObjectCollection materialCols = souBidBill.getDynamicObjectCollection("materialentry");
        DynamicObject curr = souBidBill.getDynamicObject("curr");
        String taxType = souBidBill.getString("taxtype");
        for (int i = 0; i < materialCols.size(); ++i) {
            DynamicObject row = materialCols.get(i);
            DynamicObject material = row.getDynamicObject("material");
            ts.set("currmaterial", material, i);
            String materialnametext = row.getString("materialnametext");
            // When the row has no free-text name, the material's localized name is shown.
            if(StringUtils.isBlank(materialnametext)) {
            	ts.set("currmaterialnametext", material.getLocaleString("name").getLocaleValue(),i);
            }else {
            	ts.set("currmaterialnametext", materialnametext,i);
            }
            ts.set("currmaterial_id", row.getLong("material_id"), i);
            ts.set("currcurrency", curr, i);
            ts.set("currprice", row.getBigDecimal("price"), i);
            ts.set("currtaxprice", row.getBigDecimal("taxprice"), i);
            ts.set("currislarge", row.getBoolean("islarge"), i);
            ts.set(MATERIAL_ROW_ID, row.getPkValue(), i);
            // A material row with no dated quote gets a null latest price.
            ts.set("currlatestprice", neweastPriceMap.get(String.valueOf(row.getPkValue())), i);

        }
        model.batchCreateNewEntryRow("currquoentity", ts);

        // 根据计税类型显示含税或不含税单价列
        if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)
                || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "currprice" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "currtaxprice" });
        } else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "currprice" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "currtaxprice" });
        }
    }

    private boolean hasCache() {
        return StringUtils.isNotBlank(this.getPageCache().get("hashCache"));
    }

    /**
     * Rewrites currlatestprice row by row, looking each row up by the materialrowid stored when
     * the grid was built; other columns keep their values.
     */
    private void updateCurrQuoEntity(Map<String, BigDecimal> neweastPriceMap) {
        DynamicObjectCollection currquoentity = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("currquoentity");
        if (currquoentity != null) {
            for (int i = 0; i < currquoentity.size(); ++i) {
                this.getModel().setValue("currlatestprice",
                        neweastPriceMap.get(currquoentity.get(i).getString(MATERIAL_ROW_ID)), i);
            }
        }
    }

    /**
     * 初始化行情图（选中物料行的报价走势）
     * 
     * @param materialCols
     * @param quoteTimeSet
     * @param dataResultMap
     * @param souBidBill
     */
    private void initEntryChartData(DynamicObjectCollection materialCols, TreeSet<String> quoteTimeSet,
            Map<String, Map<String, BigDecimal>> dataResultMap, DynamicObject souBidBill) {
        // Draws nothing unless the "entrychart" control is a PointLineChart; the previous drawing
        // is cleared first.
        Control pointlineChart = this.getControl("entrychart");
        if (pointlineChart instanceof PointLineChart) {
            PointLineChart lineChart = (PointLineChart)pointlineChart;
            lineChart.clearGraphic();
            // 设置图坐标
            Axis xAxis = lineChart.createXAxis(ResManager.loadKDString("", "SouBidHallPlugin_10",
                    "scm-sou-formplugin"), AxisType.category);
            lineChart.getLegendXAlign();
            DynamicObject currency = souBidBill.getDynamicObject("curr");
            String currSign = currency.getString("sign");
            lineChart.createYAxis(MessageFormat.format(ResManager.loadKDString("金额({0})", "SouBidHallPlugin_13",
                    "scm-sou-formplugin"), currSign), AxisType.value);
            // 获取被选中的行
            EntryGrid grid = (EntryGrid)this.getView().getControl("currquoentity");
            int[] rows = grid.getSelectRows();
            lineChart.setMargin(Position.left, "30");
            lineChart.setMargin(Position.right, "50");
            // A series is drawn only when exactly one row is selected; with two or more, the loop
            // breaks at once but the chart is still shown with its time axis and no line.
            if (rows.length > 0) {
                for (int i = 0; i < rows.length; ++i) {
                    if(rows.length > 1) {
                    	break;
                    }
                    // Uses the grid row index directly as an index into materialCols, relying on
                    // the row alignment set up by insertCurrQuoInfo.
                    DynamicObject materialRow = materialCols.get(rows[i]);
                    String rowId = String.valueOf(materialRow.getPkValue());
                    DynamicObject material = materialRow.getDynamicObject("material");
                    if (material != null) {
                    	String materialName = materialRow.getString("materialnametext");
                    	LineSeries series;
                    	// The series label uses the row's free-text name and falls back to the
                    	// material's name.
                    	if(StringUtils.isBlank(materialName)){
                    		series = lineChart.createSeries(material.getString("name"));
                    	}else{
                    		series = lineChart.createSeries(materialName);
                    	}
                        series.setSmooth(true);
                        series.setPropValue("symbol", SYMBLE[i]);
                        // Iterates timestamps in ascending order, so the points line up with the
                        // categories set on the x-axis below.
                        for (String quoteTime : quoteTimeSet) {
                            Map<String, BigDecimal> valueMap = dataResultMap.get(quoteTime);
                            if (valueMap != null) {
                                BigDecimal quotePrice = valueMap.get(rowId);
                                List<Object> data = series.getData();
                                // Gaps repeat the previous point: prices 10, none, 8 at three
                                // times give the points 10, 10, 8.
                                if (data != null && quotePrice == null) {
                                    // 当询单价为空 沿用上一次的询单价
                                    series.addData((Number)data.get(data.size() - 1));
                                    continue;
                                }
                                series.addData(quotePrice);
                            }
                        }
                    }
                }
                this.getView().setVisible(Boolean.TRUE, new String[] {"entrychart"});
                // Categories are taken from the same sorted set as the series points, so each
                // point sits under its quote time.
                xAxis.setCategorys(quoteTimeSet.toArray(new String[0]));
                lineChart.bindData(null);
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] {"entrychart"});
            }
        }
    }

    /**
     * Rebuilds "pastquoentity" with one row per quote row. pastlatestprice takes quotetaxprice
     * unless the taxtype is the excluding-tax type, in which case it takes quoteprice; both raw
     * prices are also stored in passtaxprice and passprice.
     */
    @Override
    protected void setSupQuoInfo(DynamicObject souBidBill) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter ts = new TableValueSetter(new String[0]);
        model.deleteEntryData("pastquoentity");
        DynamicObject curr = souBidBill.getDynamicObject("curr");
        DynamicObjectCollection quoteCols = souBidBill.getDynamicObjectCollection("quoentry");
        String taxtype = souBidBill.getString("taxtype");
        boolean showTaxPrice = true;
        if(TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxtype)) {
        	showTaxPrice = false;
        }
        for (int i = 0; i < quoteCols.size(); ++i) {
            DynamicObject quoteRow = quoteCols.get(i);
            DynamicObject material = quoteRow.getDynamicObject(QUOTE_MATERIAL);
            ts.set("pastmaterial", material.getPkValue(), i);
            String nameText = quoteRow.getString("quotematerialnametext");
            if(StringUtils.isBlank(nameText)) {
            	ts.set("pastmaterialnametext", material.getLocaleString("name").getLocaleValue(), i);
            }else {
            	ts.set("pastmaterialnametext", nameText, i);
            }
            ts.set("pastsupplier", quoteRow.getDynamicObject("quotesupplier").getPkValue(), i);
            ts.set("passcurrency_id", curr.getPkValue(), i);
            if(showTaxPrice) {
            	ts.set("pastlatestprice", quoteRow.getBigDecimal("quotetaxprice"), i);
            }else {
            	ts.set("pastlatestprice", quoteRow.getBigDecimal("quoteprice"), i);
            }
            ts.set("pastquotetime", quoteRow.get("quotedate"), i);
            ts.set("taxrateid_id", quoteRow.get("quotaxrateid_id"),i);
            ts.set("taxrate", quoteRow.get("quotaxrate"),i);
            ts.set("passtaxprice", quoteRow.get("quotetaxprice"),i);
            ts.set("passprice", quoteRow.get("quoteprice"),i);
        }
        model.batchCreateNewEntryRow("pastquoentity", ts);
    }

    @Override
    protected void setBidRuleInfo(DynamicObject souBidBill) {
        super.setBidRuleInfo(souBidBill);
        IFormView view = this.getView();
        // lasttime and delaytime are read as ints and passed to setDelayRuleInfo for the
        // delay-rule display.
        int lastTime = souBidBill.getInt("lasttime");
        int delayTime = souBidBill.getInt("delaytime");
        this.setDelayRuleInfo(lastTime, delayTime);

        Label quoteMode = (Label) view.getControl("quotemode");
        // Only quotemode "1" shows "by total amount", and every other value shows "by line item",
        // while wrapNeweastPrice reads line prices only for mode "2".
        if ("1".equals(souBidBill.getString("quotemode"))) {
            quoteMode.setText(
                    ResManager.loadKDString("按总额", "SouBidHallPlugin_14", "scm-sou-formplugin"));
        } else {
            quoteMode.setText(
                    ResManager.loadKDString("按行项目", "SouBidHallPlugin_15", "scm-sou-formplugin"));
        }

        Label addRemark = (Label) view.getControl("addremark");
        addRemark.setText(souBidBill.getString("addremark"));
        Label taxTypeLbl = (Label) view.getControl("taxtype");
        String taxType = souBidBill.getString("taxtype");
        // Each recognised taxtype shows its enum name; any other value leaves the label text
        // unchanged.
        if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)) {
            taxTypeLbl.setText(TaxTypeEnum.TAXSEXPRICE_INTAX.getName());
        } else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
            taxTypeLbl.setText(TaxTypeEnum.TAXSEXPRICE_EXTAX.getName());
        } else if (TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
            taxTypeLbl.setText(TaxTypeEnum.TAXSINPRICE_INTAX.getName());
        }
    }

    @Override
    protected void viewAllQuo() {
        IFormView view = this.getView();
        FormShowParameter parameter = view.getFormShowParameter();
        Map<String, Object> paramMap = parameter.getCustomParams();
        // Opens "sou_quoteview" as a modal dialog with this form's custom parameters, and
        // registers the close callback key "viewall" on this plugin.
        view.showForm(BillFormUtil.assembleShowDynamicFormParam("sou_quoteview", paramMap, new CloseCallBack(this, "viewall"), ShowType.Modal));
    }

    @Override
    protected void updateSupplierInfo(DynamicObject souBidBill) {
        // Passes the bill to SouBidBillUtil.confirmBidEntryQuote with the flag true.
        SouBidBillUtil.confirmBidEntryQuote(souBidBill, true);
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        // Only selection changes in "currquoentity" trigger a forced reload, which redraws the
        // chart for the new selection.
        if (entryGrid != null && entryGrid.getEntryKey().equals("currquoentity")) {
            this.refresh(null, true);
        }
    }
}
