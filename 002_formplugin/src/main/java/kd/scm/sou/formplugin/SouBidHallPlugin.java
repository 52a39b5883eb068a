/*
 * Drives a live bidding-hall form for one bid bill, whose id comes from the form's custom
 * parameter bidBillId. When new data is created, getSouBidBill loads the bill and bindData fills
 * the title, status, countdown labels, rule labels, a grid of the latest quotes and a trend chart.
 * Two countdown controls share onCountDownEnd. The one-second auto-refresh timer re-runs refresh
 * whenever isRefresh agrees, and the first time the bill's remaining time reaches zero, a bill
 * still in bidding is switched to evaluating and saved, guarded by the page-cache flag firstEnd.
 * Toolbar operations and modal-close callbacks go through beforeDoOperation and closedCallBack and
 * reach the same refresh path.
 */
package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.ComboProp;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SouBidHallUtil;
import kd.scm.sou.common.SouBidBillUtil;

public class SouBidHallPlugin extends AbstractFormPlugin implements CountDownListener{
	/**
	 * Only setRestOfTime writes to this log, recording the remaining milliseconds each time it
	 * runs.
	 */
	private static Log log = LogFactory.getLog("SouBidHallPlugin");
	private static final String SUPQUOENTRY = "supquoentry";
	private static final String QUOENTRY = "quoentry";
	/**
	 * These keys are both the operation keys matched in beforeDoOperation and the action ids of
	 * the modal close callbacks; closedCallBack refreshes only for DEALEXCEPTION.
	 */
	private static final String DEALEXCEPTION = "dealexception";//异常处理
	private static final String VIEWALL = "viewall";//查看所有报价
	private static final String REFRESH = "refresh";//刷新
	private static final String BIDSTART = "bidstart";//暂停后启动
	
	@Override
	public void initialize() {
		super.initialize();
		// Either control may be missing from the layout, and a missing one is simply not listened
		// to; onCountDownEnd tells the two apart by control key.
		CountDown countdown = (CountDown) this.getControl("countdownap");
		if(countdown != null) countdown.addCountDownListener(this);
		CountDown autorefresh_cd = (CountDown) this.getControl("autorefresh_cd");
		if(autorefresh_cd != null) autorefresh_cd.addCountDownListener(this);
	}
	
	@Override
	public void onCountDownEnd(CountDownEvent countDownEvt) {
		IPageCache cache =  this.getPageCache();
		//页面自刷新定时器
		CountDown countDown = (CountDown) countDownEvt.getSource();

		// The auto-refresh timer is set back to one second after every expiry, so each expiry
		// leads to the next one-second cycle. The refresh runs only for the bidding, paused,
		// evaluating or end states, and only when isRefresh returns true.
		if("autorefresh_cd".equals(countDown.getKey())) {

			String bidStatus = (String) this.getModel().getValue("bidstatusval");
			if(bidStatus != null && (bidStatus.equals(BidStatusEnum.BIDDING.getVal()) || bidStatus.equals(BidStatusEnum.PAUSED.getVal()) 
					|| bidStatus.equals(BidStatusEnum.EVALUATING.getVal())|| bidStatus.equals(BidStatusEnum.END.getVal())) 
					&& this.isRefresh()){
				this.refresh();
			}
			countDown.setDuration(1);
		}
		
		// This block runs for both timers. Until firstEnd is put in the page cache, every expiry
		// reloads the bill from the database. Once the remaining time is zero or less, the flag is
		// set even if the status was not bidding, so the end handling happens at most once per
		// page.
		String firstEnd = cache.get("firstEnd");
		if(firstEnd == null) {
			//获取最新的招标单
			DynamicObject bidBill = this.getSouBidBill();
			if(bidBill !=null && SouBidHallUtil.getRestOfTime(bidBill) <= 0 ) {
				String bidStatus=bidBill.getString("bidstatus");
				// Only a bill still in bidding is changed and saved; a paused or evaluating bill
				// past its end time is just redisplayed.
				if(bidStatus.equals(BidStatusEnum.BIDDING.getVal())) {
					//倒计时到期后，将[预招标]、[投标中]单定时器到时置为[评标中]
					bidBill.set("bidstatus",BidStatusEnum.EVALUATING.getVal());
					//将[不参与竞价]且[报名状态=审核通过],参与投标,且投标次数=0的供应商,状态更改为[处理中]；
					SouBidBillUtil.updateSupEntryNotBiddingStatus(bidBill);
					//计算有效投标次数
					bidBill.set("bidnum", SouBidBillUtil.countQuoSup(bidBill));
					//将责任人、采购组信息更新到供应商报名信息
					SouBidBillUtil.updateSupplierInfo(bidBill);
					//保存招标单
					SaveServiceHelper.save(new DynamicObject[] { bidBill});
				}
				// The status label, buttons and quote grid are redrawn from the loaded object
				// whether or not it was saved.
				this.setBidStatus(bidBill);
				this.setSupQuoInfo(bidBill);
				cache.put("firstEnd", "1");
			}
		}
		
	}

	/**
	 * 定时器刷新报价是否新增
	 * @return
	 */
	public boolean isRefresh(){
		// The bill is reloaded on every call, and a bill that cannot be loaded means no refresh.
		DynamicObject bidBill = this.getSouBidBill();
		if(null == bidBill ){
			return false;
		}
		
		// curSecond counts calls. With no value it is set to 1, and a stored 1, 2 or 3 is
		// incremented. A stored 4 is reset to 1 and returns true at once, skipping the pause
		// check. So the first call stores 1, calls two to four store 2 to 4, and the fifth call
		// returns true, after which the pattern repeats every four calls.
		String curSecond = this.getPageCache().get("curSecond");
		if(null != curSecond ){
			int curSecondInt=Integer.parseInt(curSecond);
			if(curSecondInt % 4 == 0){
				curSecondInt = 1;
				this.getPageCache().put("curSecond", String.valueOf(curSecondInt));
				return true;
			}else{
				this.getPageCache().put("curSecond", String.valueOf(++curSecondInt));
			}
		}else{
			this.getPageCache().put("curSecond", "1");
		}
		
		String delaytimeStr = this.getPageCache().get("delaytime");
		// delaytime holds the pause instant in epoch milliseconds that was last acted on, or 0
		// before any.
		long delaytime=delaytimeStr==null?0:Long.parseLong(delaytimeStr);
		Date pausetime = bidBill.getDate("pausetime");
		Date pausestarttime = bidBill.getDate("pausestarttime");
		
		// When pausetime equals pausestarttime and that instant differs from the cached one, the
		// instant is cached and true is returned. This gives a single refresh per distinct
		// instant; bidStart stamps pausestarttime.
		if(null != pausetime && null != pausestarttime && pausetime.getTime()  == pausestarttime.getTime() && delaytime != pausetime.getTime()  ){
			this.getPageCache().put("delaytime", String.valueOf(pausetime.getTime()));
			return true;
		}
		return false;
	}
	
	/**
	 * 初始化数据
	 */
	public void afterCreateNewData(EventObject e) {
		// The form is filled once, and then the auto-refresh timer is started at one second, which
		// begins the tick cycle in onCountDownEnd.
		this.bindData();
		this.setAutoRefreshTime(1);
	}
	
	private void bindData() {
		DynamicObject souBidBill = this.getSouBidBill();
		// Without a bidBillId, or with an id that loads no bill, the form stays unfilled.
		if(souBidBill == null ) return;
		//标题
		this.setTitle(souBidBill);
		this.setBidStatus(souBidBill);
		//倒计时
		this.setRestOfTime(souBidBill);
		//投标规则
		this.setBidRuleInfo(souBidBill);
		//当前报价及排名
		this.setSupQuoInfo(souBidBill);
		//报价金额趋势图
		this.setTendencyChartData(souBidBill);
		DynamicObject org = souBidBill.getDynamicObject("org");
		// The org field receives the org's primary key, or 0L when the bill has no org.
		this.getModel().setValue("org", org!= null?org.getPkValue():0L);
	}

	private void setTitle(DynamicObject quoBidBill) {
		IFormView view = this.getView();
		DynamicObject org = quoBidBill.getDynamicObject("org");
		String name = quoBidBill.getString("name");
		Label titleLable = (Label)view.getControl("title");
		// With no org, the issuer placeholder is filled with an empty string.
		titleLable.setText(MessageFormat.format(ResManager.loadKDString("{0}（发起方：{1}）", "SouBidHallPlugin_0",
				"scm-sou-formplugin", new Object[0]), new Object[] { name, org != null ? org.getString("name") : "" }));
	}

	/*
	 * 按页面参数中的招标单id加载招标单及报价分录。
	 */
	private DynamicObject getSouBidBill() {
		FormShowParameter parameter = getView().getFormShowParameter();
		Map<String, Object> param = parameter.getCustomParams();
		Object bidBillIdObj = param.get("bidBillId");
		// Only the first result is returned, and null comes back when nothing matches.
		if (bidBillIdObj == null) {
			return null;
		} else {
			Map<String, Map<String, Object>> params = new HashMap(2);
			Map<String, Object> idMap = new HashMap(1);
			// The parameter is converted through its string form, so it must read as a whole
			// number or Long.valueOf throws NumberFormatException.
			idMap.put("=", Long.valueOf(String.valueOf(bidBillIdObj)));
			params.put("id", idMap);
			
			// The selected fields cover the header plus both entry collections, quoentry and
			// supquoentry.
			String selectFields = DynamicObjectUtil.getSelectfields("sou_bidbill", false);
			selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbill", "quoentry", false);
			selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbill", "supquoentry", false);
			
			DynamicObject[] objs = ORMUtil.load("sou_bidbill", selectFields, params, "quoentry.quotedate desc");
			return objs.length == 0 ? null : objs[0];
		}
	}
	
	/**
	 * 倒计时
	 * @param quoBidBill
	 */
	private void setRestOfTime(DynamicObject quoBidBill) {
		IFormView view = this.getView();
		String bidStatus = quoBidBill.getString("bidstatus");
		CountDown countdown = (CountDown) this.getControl("countdownap");

		//获取预招标单离结束时间时间还有多少毫秒
		long restOfTime = SouBidHallUtil.getRestOfTime(quoBidBill);
		// The remaining time is split into days, hours, minutes and seconds; for example,
		// 3,723,000 ms gives 0 days, 1 hour, 2 minutes and 3 seconds. Days are subtracted but have
		// no label, so the hours label shows only the hours within the current day.
		long days = restOfTime / (24 * 60 * 60 * 1000);				//获取天数
		long hours = (restOfTime - days*24*60*60*1000)/(60*60*1000);//获取小时数
		long minutes = (restOfTime-days*24*60*60*1000-hours*60*60*1000)/(60*1000); //分
		long second = (restOfTime/1000-days*24*60*60-hours*60*60-minutes*60); //秒

		Label hoursLable = (Label)view.getControl("hours");
		if(hoursLable != null) hoursLable.setText(String.valueOf(hours));
		Label minutesLable = (Label)view.getControl("minutes");
		if(minutesLable != null) minutesLable.setText(String.valueOf(minutes));
		Label secondsLable = (Label)view.getControl("seconds");
		if(secondsLable != null) secondsLable.setText(String.valueOf(second));
	
		if(countdown != null){
			// The duration is given in whole seconds, dropping the millisecond remainder; a
			// remaining time of exactly zero also pauses the timer.
			countdown.setDuration((int)(restOfTime/1000));
			if(restOfTime == 0){
				countdown.pause();
			}
			log.info("@@倒计时开始：" + restOfTime);
		}
		// A paused bill keeps its countdown frozen whatever time remains.
		if(countdown != null && bidStatus.equals(BidStatusEnum.PAUSED.getVal()) ){
			countdown.pause();
		}
		
	}
	
	/**
	 * 设置投标规则相关信息
	 * @param quoBidBill
	 */
	private void setBidRuleInfo(DynamicObject quoBidBill) {
		IPageCache cache = this.getPageCache();
		IFormView view = this.getView();
		//开标时间
		Date openDate = quoBidBill.getDate("opendate");
		this.getModel().setValue("opendate", openDate);
		
		//投标时长
		int bidTime = quoBidBill.getInt("bidtime");
		Label bidtimeLable = (Label)view.getControl("bidtime");
		bidtimeLable.setText(MessageFormat.format(ResManager.loadKDString("{0}分钟", "SouBidHallPlugin_1", 
				"scm-sou-formplugin", new Object[0]), new Object[] { bidTime}));
		//延时投标时长
		int lasttime = quoBidBill.getInt("lasttime");
		// The delay panel is shown only when lasttime is positive; otherwise it is hidden and its
		// labels are not touched.
		if(lasttime > 0){
			Label lasttimeLabel = (Label)view.getControl("lasttime");
			lasttimeLabel.setText(String.valueOf(lasttime));
			Label delaytimeLable = (Label)view.getControl("delaytime");
			delaytimeLable.setText(quoBidBill.getString("delaytime"));
			this.getView().setVisible(Boolean.TRUE, new String[]{"delayflexpanelap1"});
		}else{
			this.getView().setVisible(Boolean.FALSE, new String[]{"delayflexpanelap1"});
		}
		//币种
		DynamicObject curr = quoBidBill.getDynamicObject("curr");
		BigDecimal bid = BigDecimal.ZERO;
		String sign = "";
		if (curr != null ) {
			sign = curr.getString("sign");
			this.getModel().setValue("currency", curr.getPkValue());
			int precision = (Integer) curr.get("amtprecision");
			// The amount is rounded half up. For example, 12.345 with an amount precision
			// of 2 becomes 12.35.
			bid = new BigDecimal(String.valueOf(quoBidBill.get("sumtaxamount"))).setScale(precision, RoundingMode.HALF_UP);
		}else{
			// Without a currency, the sum is used unrounded at the scale of its string form, and
			// the sign used in the amount-type label stays empty.
			bid = new BigDecimal(String.valueOf(quoBidBill.get("sumtaxamount")));
		}
		
		//招标金额
		view.getModel().setValue("sumtaxamount", bid);
		// The cached value is the rounded amount as text, such as 12.35.
		String sumTaxamount = bid.toString();
		
		Label reducetypeLable = (Label)view.getControl("reducetype");
		//降价类型
		String reduceType = quoBidBill.getString("reducetype");
		// Reduce type A is labelled as a percentage and B as an amount in the currency sign; any
		// other value leaves the label as it was.
		if(reduceType.equals("A")){
			reducetypeLable.setText(ResManager.loadKDString("按比例(%)", "SouBidHallPlugin_3", 
					"scm-sou-formplugin", new Object[0]));
		}else if(reduceType.equals("B")){
			reducetypeLable.setText(MessageFormat.format(ResManager.loadKDString("按金额({0})", "SouBidHallPlugin_4", 
					"scm-sou-formplugin", new Object[0]), new Object[] { sign}));
		}
		
		//报价趋势
		DynamicProperty trendProp =  (DynamicProperty)quoBidBill.getDynamicObjectType().getProperty("quotationtrend");
		// The trend label shows the combo item looked up with the stored value; if the property is
		// not a combo, the label is not set.
		if(trendProp instanceof ComboProp){
			ComboProp trendComboProp = (ComboProp)trendProp;
			String trend = quoBidBill.getString("quotationtrend");
			Label quotationtrend = (Label)view.getControl("quotationtrend");
			String itemByName = trendComboProp.getItemByName(trend);
			if(quotationtrend != null) quotationtrend.setText(itemByName);
		}
		
		//降幅
		String reducePct = String.valueOf(quoBidBill.get("reducepct"));
		this.getModel().setValue("reducepct", quoBidBill.get("reducepct"));
		
		//可调价次数
		Label bidcountLable = (Label)view.getControl("bidcount");
		int bidCount = quoBidBill.getInt("bidcount");
		// A bid count of zero or less is shown as unlimited.
		if(bidCount > 0){
			bidcountLable.setText(MessageFormat.format(ResManager.loadKDString("{0}次", "SouBidHallPlugin_5", 
					"scm-sou-formplugin", new Object[0]), new Object[] {  String.valueOf(quoBidBill.get("bidcount"))}));
		}else{
			bidcountLable.setText(ResManager.loadKDString("不限", "SouBidHallPlugin_6", 
					"scm-sou-formplugin", new Object[0]));
		}
		
		//最小间隔金额
		String minAmount = String.valueOf(quoBidBill.get("minamount"));
		this.getModel().setValue("minamount", quoBidBill.get("minamount"));
		
		//公开排名
		Label open2Lable = (Label)view.getControl("open2");
		boolean isOpen = quoBidBill.getBoolean("open2");
		if(isOpen ){
			open2Lable.setText(ResManager.loadKDString("公开排名", "SouBidHallPlugin_8", 
					"scm-sou-formplugin", new Object[0]));
		}else{
			open2Lable.setText(ResManager.loadKDString("不公开排名", "SouBidHallPlugin_9", 
					"scm-sou-formplugin", new Object[0]));
		}
		
		// The rule values are also kept as strings in the page cache, written on each bind.
		cache.put("reduceType", reduceType);
		cache.put("reducePct", reducePct);
		cache.put("bidCount", String.valueOf(bidCount));
		cache.put("sumTaxamount", sumTaxamount);
		cache.put("minAmount", minAmount);
		
		this.setIsLargeBaseInfo(quoBidBill);
		
	}
	
	/**
	 * 设置islargebase标识的显示信息
	 * @param quoBidBill
	 */
	private void setIsLargeBaseInfo(DynamicObject quoBidBill) {
		Label islargebaseLabel = (Label)this.getView().getControl("islargebase");
		boolean islargebase = quoBidBill.getBoolean("islargebase");
		if(islargebase){
			islargebaseLabel.setText(ResManager.loadKDString("是", "SouBidHallPlugin_16",
					"scm-sou-formplugin", new Object[0]));
		} else {
			islargebaseLabel.setText(ResManager.loadKDString("否", "SouBidHallPlugin_17",
					"scm-sou-formplugin", new Object[0]));
		}
	}
	
	/**
	 * 设置报价相关信息
	 * @param quoBidBill
	 */
	private void setSupQuoInfo(DynamicObject quoBidBill) {
		DynamicObjectCollection quoCols = quoBidBill.getDynamicObjectCollection("quoentry"); // 供应商报价
	
		AbstractFormDataModel model=(AbstractFormDataModel)this.getModel();
		
		TableValueSetter ts = new TableValueSetter();
	
		int i=0;
		// The grid is rebuilt from scratch on every call, so repeated refreshes never pile up
		// rows.
		model.deleteEntryData("entryentity");
		
		// Walking quoentry from its last element backwards, at most five entries are copied, and i
		// is their row index. With eight entries, entries 7 down to 3 become rows 0 to 4.
		for (int j=quoCols.size()-1;j>=0;j--) {
		
			if(i<5){
				DynamicObject quoCol=quoCols.get(j);
				Object quoSupObj = quoCol.get("quotesupplier");
				Object quoSupplierPk = null;
				// The supplier column always receives a primary key, whether the entry holds a
				// loaded supplier object or a raw key value.
				if (quoSupObj instanceof DynamicObject) {
					quoSupplierPk = ((DynamicObject)quoSupObj).getPkValue();
				} else {
					quoSupplierPk = quoSupObj;
				}
				ts.set("supplier", quoSupplierPk,i);
				ts.set("quoteamt",quoCol.get("quoteamount"),i);
				ts.set("reduceamt",quoCol.get("suppreduceamt"),i);
				ts.set("quotetime",quoCol.get("quotedate"),i);
				i++;
			}
		}
		// 批量创新行
		model.batchCreateNewEntryRow("entryentity", ts);
		
	}
	
	/**
	 * 初始化报价趋势图
	 * @param quoBidBill
	 */
	private void setTendencyChartData(DynamicObject quoBidBill) {
		Control pointlineChart = this.getControl("tendencychart");
		// Nothing is drawn unless the tendencychart control is a point-line chart.
		if (pointlineChart instanceof PointLineChart) {
			PointLineChart lineChart = (PointLineChart) pointlineChart;
			lineChart.setMargin(Position.left, "30");
			lineChart.setMargin(Position.right, "50");
			// X轴：日期
			Axis xAxis = lineChart.createXAxis(
					ResManager.loadKDString("日期", "SouBidHallPlugin_10", "scm-sou-formplugin", new Object[0]),
					AxisType.category);
			// 图表名称
			lineChart.setName(new LocaleString(ResManager.loadKDString("报价金额趋势图", "SouBidHallPlugin_11",
					"scm-sou-formplugin", new Object[0])));
			LineSeries series = lineChart
					.createSeries(ResManager.loadKDString("报价金额", "SouBidHallPlugin_12", "scm-sou-formplugin", new Object[0]));

			ArrayList<String> quoDateList = new ArrayList<String>(6);
			ArrayList<Object> dataList = new ArrayList<Object>(6);

			DynamicObjectCollection quoCols = quoBidBill.getDynamicObjectCollection("quoentry"); // 供应商报价
			// Each quote entry, in collection order, adds one x category (its quote date as text)
			// and one y value (its amount), so categories and data stay aligned by index. Amounts
			// must be Number instances for the conversion to a Number array.
			for (DynamicObject quoCol : quoCols) {
				quoDateList.add(DateUtil.date2str(quoCol.getDate("quotedate"), null));
				dataList.add(quoCol.get("quoteamount"));
			}
			xAxis.setCategorys(quoDateList.toArray(new String[] {}));
			series.setData(dataList.toArray(new Number[] {}));

			DynamicObject currency = quoBidBill.getDynamicObject("curr");
			String currSign = currency != null ? currency.getString("sign") : "";
			lineChart.createYAxis(
					MessageFormat.format(ResManager.loadKDString("金额({0})", "SouBidHallPlugin_13", "scm-sou-formplugin", new Object[0]),
							new Object[] { currSign }),
					AxisType.value);
			lineChart.setShowTooltip(true);
			lineChart.bindData((BindingContext) null);
		}

	}
	
	/**
	 * 获取并显示招标单状态
	 * @param quoBidBill
	 */
	private void setBidStatus(DynamicObject quoBidBill ){
		
		String bidStatus = quoBidBill.getString("bidstatus");
		// The stored status value drives the status label, the hidden bidstatusval field and the
		// start and terminate buttons; the auto-refresh tick reads bidstatusval to decide whether
		// to refresh.
		BidStatusEnum bidStatusEnum = BidStatusEnum.fromVal(bidStatus);
		//招标单状态
		Label bidStatusLable = (Label)this.getView().getControl("bidstatus");
		bidStatusLable.setText(MessageFormat.format(ResManager.loadKDString("当前状态：{0}", "SouBidHallPlugin_14",
				"scm-sou-formplugin", new Object[0]), new Object[] {bidStatusEnum.getName()}));

		this.getModel().setValue("bidstatusval", bidStatus);

		IFormView view = this.getView();

		if (bidStatusEnum.equals(BidStatusEnum.BIDDING)) {
			// 启动按钮隐藏，停止按钮显示
			view.setVisible(Boolean.FALSE, new String[] { "tblstart" });
			view.setVisible(Boolean.TRUE, new String[] { "tblterminate" });
		} else if (bidStatusEnum.equals(BidStatusEnum.PAUSED)) {
			// 启动、停止按钮均显示
			view.setVisible(Boolean.TRUE, new String[] { "tblstart" });
			view.setVisible(Boolean.TRUE, new String[] { "tblterminate" });
		} else {
			// 启动、停止按钮均隐藏
			view.setVisible(Boolean.FALSE, new String[] { "tblstart" });
			view.setVisible(Boolean.FALSE, new String[] { "tblterminate" });
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs event) {
		super.beforeDoOperation(event);
		// Operation keys not listed are passed over here, and the event is not cancelled for any
		// key.
		String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
		//按操作标识分发处理
		switch (operateKey) {
		case VIEWALL:
			this.viewAllQuo();
			break;
		case DEALEXCEPTION:
			this.dealException();
			break;
		case REFRESH:
			this.refresh();
			break;
		case BIDSTART:
			this.bidStart();
			break;
		}
	}
	
	/**
	 * 查看所有报价
	 */
	private void viewAllQuo() {
		IFormView view = this.getView();
		FormShowParameter parameter = view.getFormShowParameter();
		Map<String, Object> paramMap = parameter.getCustomParams();
		// The quote view opens modally with the same custom parameters this form received, so it
		// sees the same bidBillId; its close callback is ignored.
		view.showForm(BillFormUtil.assembleShowDynamicFormParam("sou_quoteview", paramMap,
				new CloseCallBack(this, VIEWALL), ShowType.Modal));
	}

	
	/**
	 * 异常处理
	 */
	private void dealException() {
		IFormView view = this.getView();
		FormShowParameter parameter = view.getFormShowParameter();
		Map<String, Object> paramMap = parameter.getCustomParams();
		
		// The exception form opens modally with this form's own parameters, and closing it
		// triggers a refresh through closedCallBack.
		view.showForm(BillFormUtil.assembleShowDynamicFormParam("sou_exception", paramMap,
				new CloseCallBack(this, DEALEXCEPTION), ShowType.Modal));

	}
	
	private void bidStart() {
		//获取招标单
		DynamicObject bidBill = this.getSouBidBill();
		if(bidBill != null ){
			String bidStatus = bidBill.getString("bidstatus");
			// Only a paused bill is restarted. Its status returns to bidding, pausestarttime is
			// set to the current time from TimeServiceHelper, and the bill is saved; the status
			// and countdown are then redrawn from the saved object.
			if(bidStatus.equals(BidStatusEnum.PAUSED.getVal())){
				bidBill.set("bidstatus", BidStatusEnum.BIDDING.getVal());
				bidBill.set("pausestarttime", TimeServiceHelper.now());
				SaveServiceHelper.save(bidBill.getDataEntityType(), new Object[]{bidBill});

				this.setBidStatus(bidBill);
				this.setRestOfTime(bidBill);
			}else{
				this.getView().showErrorNotification(ResManager.loadKDString("不是暂停状态的无需启动。", "SouBidHallPlugin_15",
						"scm-sou-formplugin", new Object[0]));
			}
		}
	}
	
	/**
	 * 刷新
	 */
	private void refresh() {
		// The bill is reloaded and the status, countdown, quote grid and chart are redrawn; title
		// and rule labels keep their first-bound values. A bill that can no longer be loaded
		// leaves the form unchanged.
		DynamicObject bidBill = this.getSouBidBill();
		if( null != bidBill ){
			this.setBidStatus(bidBill);
			this.setRestOfTime(bidBill);
			this.setSupQuoInfo(bidBill);
			this.setTendencyChartData(bidBill);
		}
	}
	
	@Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Action ids other than DEALEXCEPTION have no effect here.
        switch (actionId) {
        case DEALEXCEPTION:
        	this.refresh();
        	break;
        case VIEWALL:
        	break;
        }
        
	}
	
	
	protected void setAutoRefreshTime(int second) {
		CountDown autorefresh_cd = (CountDown) this.getControl("autorefresh_cd");
		// The duration is in seconds, and unlike in initialize, the autorefresh_cd control must be
		// present here.
		autorefresh_cd.setDuration(second);
	}
	
}
