/*
 * Base form plugin for a sourcing bid hall that shows one bid bill, identified by the "bidBillId"
 * form parameter, and keeps it current on a count-down timer. Each timer tick may ask subclasses
 * to refresh, throttled by a page-cache counter and by a check on the pause fields. The first tick
 * after the remaining time runs out moves a still-bidding bill to evaluating and saves it. Toolbar
 * operations dispatch to exception handling, restarting a paused bid, forced refresh and viewing
 * all quotes. Subclasses supply the quote-specific display and the real refresh logic.
 */
package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.plugin.AbstractBidHall;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SouBidHallUtil;
import kd.scm.sou.common.SouBidBillUtil;

public abstract class AbstractSouBidHall extends AbstractBidHall {

    protected final static String MATERIALENTRY = "materialentry";
    protected final static String SUPQUOENTRY = "supquoentry";
    protected final static String QUOENTRY = "quoentry";
    protected final static String DEALEXCEPTION = "dealexception";
    protected final static String VIEWALL = "viewall";
    protected final static String REFRESH = "refresh";
    protected final static String BIDSTART = "bidstart";

    /**
     * Any count-down that ends runs the time-out check below, not only "autorefresh_cd". The
     * status test is evaluated before isRefresh, so the throttle counter only advances while the
     * bill is bidding, paused, evaluating or ended.
     */
    public void onCountDownEnd(CountDownEvent evt) {

        IPageCache cache = this.getPageCache();
        CountDown countDown = (CountDown) evt.getSource();
        if ("autorefresh_cd".equals(countDown.getKey())) {
            String bidStatus = (String) this.getModel().getValue("bidstatusval");
            if ((bidStatus.equals(BidStatusEnum.BIDDING.getVal()) || bidStatus.equals(BidStatusEnum.PAUSED.getVal())
                    || bidStatus.equals(BidStatusEnum.EVALUATING.getVal()) || bidStatus.equals(BidStatusEnum.END.getVal()))
                    && this.isRefresh()) {
                this.refresh(null, false);
            }
            // Re-arming the timer after every auto-refresh tick keeps it firing for the life of
            // the page.
            countDown.setDuration(getRefreshTime());
        }
        // "firstEnd" is set once the time-out has been handled, so until then every tick reloads
        // the bill from the database, and afterwards none do.
        String firstEnd = cache.get("firstEnd");
        // 变成评估中时需要刷新下页面状态
        if (null == firstEnd) {
            DynamicObject bidBill = this.getSouBidBill();
            if (null != bidBill && 0 >= SouBidHallUtil.getRestOfTime(bidBill)) {
                String bidStatus = bidBill.getString("bidstatus");
                // Only a bill still in BIDDING is converted and saved; other states are just
                // redisplayed, so repeated handling cannot overwrite a paused or ended status.
                if (bidStatus.equals(BidStatusEnum.BIDDING.getVal())) {
                    bidBill.set("bidstatus", BidStatusEnum.EVALUATING.getVal());
                    SouBidBillUtil.updateSupEntryNotBiddingStatus(bidBill);
                    // bidnum is recalculated after the supplier entries are updated, so the count
                    // reflects the adjusted entries.
                    bidBill.set("bidnum", SouBidBillUtil.countQuoSup(bidBill));
                    SaveServiceHelper.save(new DynamicObject[] { bidBill });
                }
                this.setBidStatus(bidBill);
                this.setSupQuoInfo(bidBill);
                cache.put("firstEnd", "1");
            }

        }
    }

    /**
     * Duration handed to the auto-refresh count-down each time it is re-armed; subclasses may
     * override it.
     */
    protected int getRefreshTime() {
        return 2;
    }

    /**
     * Throttles timer-driven refreshes and returns false when the bill cannot be loaded. The
     * counter in "curSecond" goes 1, 2, 3, 4 over successive calls. On the call that finds 4 it
     * resets to 1 and returns true, so about one call in four refreshes. Otherwise a bill whose
     * pausetime equals pausestarttime and differs from the cached "delaytime" returns true exactly
     * once per distinct timestamp.
     */
    public boolean isRefresh() {

        DynamicObject bidBill = this.getSouBidBill();
        if (null == bidBill) {
            return false;
        }

        // 当前已经4s了吗？
        int curSecondInt = 0;
        String curSecond = this.getPageCache().get("curSecond");
        if (null != curSecond) {
            curSecondInt = Integer.parseInt(curSecond);
            if (curSecondInt % 4 == 0) {
                curSecondInt = 1;
                this.getPageCache().put("curSecond", String.valueOf(curSecondInt));
                // This early return skips the pause check, so a pause change seen on that call is
                // only caught on a later call.
                return true;
            } else {
                this.getPageCache().put("curSecond", String.valueOf(++curSecondInt));
            }
        } else {
            this.getPageCache().put("curSecond", "1");
        }

        // 暂停结束时间是否与缓存的 delaytime 不同
        String delaytimeStr = this.getPageCache().get("delaytime");
        // With no cached value the comparison baseline is 0, so the first matching pause timestamp
        // always triggers a refresh.
        long delaytime = delaytimeStr == null ? 0 : Long.parseLong(delaytimeStr);

        Date pausetime = bidBill.getDate("pausetime");
        Date pausestarttime = bidBill.getDate("pausestarttime");
        if (null != pausetime && null != pausestarttime && pausetime.getTime() == pausestarttime.getTime()
                && delaytime != pausetime.getTime()) {
            // Caching the timestamp makes later calls return false for the same pause until the
            // fields change again.
            this.getPageCache().put("delaytime", String.valueOf(pausetime.getTime()));
            return true;
        }

        return false;
    }

    /**
     * 设置竞价状态
     */
    protected void setBidStatus(DynamicObject quoBidBill) {

        // Shows the localized status name, copies the raw value into "bidstatusval" for
        // onCountDownEnd, and sets the toolbar: BIDDING shows only terminate, PAUSED shows start
        // and terminate, and every other status hides both.
        String bidStatus = quoBidBill.getString("bidstatus");
        BidStatusEnum bidStatusEnum = BidStatusEnum.fromVal(bidStatus);
        Label bidStatusLable = this.getView().getControl("bidstatus");
        bidStatusLable.setText(MessageFormat
                .format(ResManager.loadKDString("当前状态：{0}", "SouBidHallPlugin_14", "scm-sou-formplugin", new Object[0]),
                        bidStatusEnum.getName()));
        this.getModel().setValue("bidstatusval", bidStatus);

        IFormView view = this.getView();
        if (bidStatusEnum.equals(BidStatusEnum.BIDDING)) {
            view.setVisible(false, new String[] { "tblstart" });
            view.setVisible(true, new String[] { "tblterminate" });
        } else if (bidStatusEnum.equals(BidStatusEnum.PAUSED)) {
            view.setVisible(true, new String[] { "tblstart" });
            view.setVisible(true, new String[] { "tblterminate" });
        } else {
            view.setVisible(false, new String[] { "tblstart" });
            view.setVisible(false, new String[] { "tblterminate" });
        }

    }

    /**
     * 需要更新供应商的信息
     */
    protected void updateSupplierInfo(DynamicObject souBidBill) {
    };

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new form immediately does a forced refresh, which in subclasses is where the bill is
        // loaded and bound.
        this.refresh(null, true);
    }

    /**
     * Fills the whole page from one loaded bill, header texts first and then quote information,
     * and finally sets the purchasing org field.
     */
    protected void bindData(DynamicObject souBidBill) {

        this.setTitle(souBidBill);
        this.setBidStatus(souBidBill);
        this.setRestOfTime(souBidBill);
        this.setBidRuleInfo(souBidBill);
        this.initCurrQuoInfo(souBidBill);
        this.setSupQuoInfo(souBidBill);

        // 设置采购组织的值
        this.getModel().setValue("org", souBidBill.getDynamicObject("org"));
    }

    /**
     * 初始化当前物料的报价信息
     */
    protected abstract void initCurrQuoInfo(DynamicObject souBidBill);

    /**
     * 更新当前物料的报价信息
     */
    protected void updateCurrQuoInfo(DynamicObject souBidBill) {

    }

    /**
     * 设置供应商报价信息
     */
    protected abstract void setSupQuoInfo(DynamicObject souBidBill);

    @Override
    protected void setBidRuleInfo(DynamicObject souBidBill) {
        super.setBidRuleInfo(souBidBill);

        IFormView view = this.getView();
        IPageCache cache = this.getPageCache();

        // 开标时间
        Date openDate = souBidBill.getDate("opendate");
        this.getModel().setValue("opendate", openDate);

        // 竞价时间
        int bidTime = souBidBill.getInt("bidtime");
        Label bidtimeLable = view.getControl("bidtime");
        bidtimeLable.setText(
                MessageFormat.format(ResManager.loadKDString("{0}分钟", "SouBidHallPlugin_1", "scm-sou-formplugin", new Object[0]),
                        bidTime));

        // 起始价及币别
        DynamicObject curr = souBidBill.getDynamicObject("curr");
        BigDecimal bid = new BigDecimal(0);
        String sign = "";
        // With a currency, the start price is rounded half-up to its amount precision; for example
        // 1234.567 with amtprecision 2 becomes 1234.57. Without one, the value is kept unrounded
        // and the sign stays empty.
        if (curr != null) {
            sign = curr.getString("sign");
            this.getModel().setValue("currency", curr.getPkValue());
            int precision = (int) curr.get("amtprecision");
            bid = new BigDecimal(String.valueOf(souBidBill.get("sumtaxamount"))).setScale(precision, BigDecimal.ROUND_HALF_UP);
        } else {
            bid = new BigDecimal(String.valueOf(souBidBill.get("sumtaxamount")));
        }

        view.getModel().setValue("sumtaxamount", bid);
        String sumTaxamount = bid.toString();
        // 降价方式
        Label reducetypeLable = view.getControl("reducetype");
        String reduceType = souBidBill.getString("reducetype");
        // "A" means reduction by percentage and "B" by amount in the currency sign; any other
        // value leaves the label text unchanged.
        if (reduceType.equals("A")) {
            reducetypeLable.setText(ResManager.loadKDString("按比例(%)", "SouBidHallPlugin_3", "scm-sou-formplugin", new Object[0]));
        } else if (reduceType.equals("B")) {
            reducetypeLable.setText(MessageFormat.format(
                    ResManager.loadKDString("按金额({0})", "SouBidHallPlugin_4", "scm-sou-formplugin", new Object[0]), sign));
        }

        // 降价幅度
        String reducePct = String.valueOf(souBidBill.get("reducepct"));
        this.getModel().setValue("reducepct", souBidBill.get("reducepct"));
        // 报价次数
        Label bidcountLable = view.getControl("bidcount");
        int bidCount = souBidBill.getInt("bidcount");
        // A count of zero or less is shown as unlimited.
        if (bidCount > 0) {
            bidcountLable.setText(
                    MessageFormat.format(ResManager.loadKDString("{0}次", "SouBidHallPlugin_5", "scm-sou-formplugin", new Object[0]),
                            bidCount));
        } else {
            bidcountLable.setText(ResManager.loadKDString("不限", "SouBidHallPlugin_6", "scm-sou-formplugin", new Object[0]));
        }

        // 最小降价幅度
        String minAmount = String.valueOf(souBidBill.get("minamount"));
        this.getModel().setValue("minamount", souBidBill.get("minamount"));

        // 排名公开
        Label open2Lable = view.getControl("open2");
        boolean isOpen = souBidBill.getBoolean("open2");
        if (isOpen) {
            open2Lable.setText(ResManager.loadKDString("公开排名", "SouBidHallPlugin_8", "scm-sou-formplugin", new Object[0]));
        } else {
            open2Lable.setText(ResManager.loadKDString("不公开排名", "SouBidHallPlugin_9", "scm-sou-formplugin", new Object[0]));
        }

        // 存到缓存
        cache.put("reduceType", reduceType);
        cache.put("reducePct", reducePct);
        cache.put("bidCount", String.valueOf(bidCount));
        cache.put("sumTaxamount", sumTaxamount);
        cache.put("minAmount", minAmount);
    }

    /**
     * 设置延时规则信息
     *
     * @param lasttime 倒计时（分钟）
     * @param delaytime 顺延时间（分钟）
     */
    protected void setDelayRuleInfo(int lasttime, int delaytime) {
        // Shows the extension rule in panel "flexpanelap13" only when lasttime is positive;
        // otherwise the panel is hidden and delaytime is ignored.
        String lasttimeLbl = "lasttime";
        IFormView view = this.getView();
        if (lasttime > 0) {
            Label lasttimeLabel = view.getControl(lasttimeLbl);
            lasttimeLabel.setText(MessageFormat.format(ResManager.loadKDString("倒计时{0}分钟内有报价，延时{1}分钟",
                    "AbstractSouBidHall_0", "scm-sou-formplugin", new Object[0]), lasttime, delaytime));
            view.setVisible(true, new String[] { "flexpanelap13" });
        } else {
            view.setVisible(false, new String[] { "flexpanelap13" });
        }
    }

    /**
     * 设置标题
     */
    protected void setTitle(DynamicObject quoBidBill) {

        IFormView view = this.getView();
        // Assumes the bill has an org; its name is shown as the initiating party next to the bill
        // name.
        DynamicObject org = quoBidBill.getDynamicObject("org");
        String name = quoBidBill.getString("name");
        Label titleLable = view.getControl("title");
        titleLable.setText(MessageFormat.format(
                ResManager.loadKDString("{0}（发起方：{1}）", "SouBidHallPlugin_0", "scm-sou-formplugin", new Object[0]), name,
                org.getString("name")));

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Routes toolbar operations by key; unknown keys fall through and do nothing here, so the
        // operation proceeds through the parent's handling.
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (operateKey) {
            case DEALEXCEPTION:
                this.dealException();
                break;
            case BIDSTART:
                this.bidStart();
                break;
            case REFRESH:
                // The "hashCache" entry is overwritten with null before a forced refresh, so the
                // refresh does not reuse the previously cached hash.
                this.getPageCache().put("hashCache", null);
                this.refresh(null, true);
                break;
            case VIEWALL:
                this.viewAllQuo();
                break;
            default:
                break;
        }
    }

    /**
     * 显示所有供应商报价
     */
    protected abstract void viewAllQuo();

    /**
     * No-op in this class; force is true for user-triggered and initial refreshes and false for
     * timer ticks, and subclasses decide what each means.
     */
    protected void refresh(DynamicObject souBidBill, boolean force) {
    };

    /**
     * Resumes a paused bid. Any other status only shows an error and changes nothing.
     */
    protected void bidStart() {
        DynamicObject souBidBill = this.getSouBidBill();
        String bidStatus = souBidBill.getString("bidstatus");
        if (!bidStatus.equals(BidStatusEnum.PAUSED.getVal())) {
            this.getView().showErrorNotification(ResManager.loadKDString("不是暂停状态的无需启动。",
                    "SouBidHallPlugin_15", "scm-sou-formplugin", new Object[0]));
            return;
        }
        souBidBill.set("bidstatus", BidStatusEnum.BIDDING.getVal());
        // pausestarttime is one of the two fields isRefresh compares to detect a pause change.
        souBidBill.set("pausestarttime", TimeServiceHelper.now());
        SaveServiceHelper.save(souBidBill.getDataEntityType(), new Object[] { souBidBill });
        // Recalculates the remaining time so the page reflects the resumed bid at once.
        this.setRestOfTime(souBidBill);

        // 更新全局缓存信息
        this.getAppCache().put(String.valueOf(souBidBill.getPkValue()), TimeServiceHelper.now());
    }

    /**
     * 处理异常
     */
    protected void dealException() {

        // Opens the "sou_exception" form modally with this page's own custom parameters, so it
        // receives the same bidBillId; closing it returns through closedCallBack with action id
        // DEALEXCEPTION.
        IFormView view = this.getView();
        FormShowParameter parameter = view.getFormShowParameter();
        Map<String, Object> paramMap = parameter.getCustomParams();
        view.showForm(BillFormUtil.assembleShowDynamicFormParam("sou_exception", paramMap,
                new CloseCallBack(this, DEALEXCEPTION), ShowType.Modal));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        switch (actionId) {
            case DEALEXCEPTION:
                // After the exception form closes, a forced refresh shows whatever it changed.
                this.refresh(null, true);
                break;
            default:
                break;
        }
    }

    /**
     * 获取竞价单
     */
    protected DynamicObject getSouBidBill() {

        // Each call reloads the bill from the database with the header fields and the material,
        // quote and supplier-quote entries, so callers always see the stored state. A missing
        // parameter or a missing bill raises KDBizException, and a non-numeric id makes
        // Long.parseLong throw NumberFormatException.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object bidBillIdObj = param.get("bidBillId");
        if (bidBillIdObj == null) {
            throw new KDBizException(
                    ResManager.loadKDString("获取竞价单据信息失败。", "SouBidHallPlugin_16", "scm-quo-formplugin", new Object[0]));
        }
        long bidBillIdLong = Long.parseLong(bidBillIdObj.toString());

        String selectFields = DynamicObjectUtil.getSelectfields("sou_bidbill", false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbill", MATERIALENTRY, false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbill", QUOENTRY, false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbill", SUPQUOENTRY, false);
        DynamicObject bidBill = BusinessDataServiceHelper.loadSingle("sou_bidbill", selectFields,
                new QFilter[] { new QFilter("id", "=", bidBillIdLong) });

        if (bidBill == null) {
            throw new KDBizException(
                    ResManager.loadKDString("获取竞价单据信息失败。", "SouBidHallPlugin_16", "scm-quo-formplugin", new Object[0]));
        }

        return bidBill;
    }

}
