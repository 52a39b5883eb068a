/*
 * Lists the bidding bills the current user may open in the bid hall and opens the hall for a
 * clicked row. The list holds audited bills in the user's permitted organizations, optionally
 * narrowed by the user's group filter, excludes bills still in enrolment and is sorted by open
 * date, newest first. The list is built on creation and rebuilt by the "refresh" operation.
 * initialize registers this plugin as the grid's hyperlink listener, which is what routes row
 * clicks to hyperLinkClick. A click reloads the bill, checks its status, and chooses the bid hall
 * form by quote mode.
 */
package kd.scm.sou.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.sou.service.ISouGroupParamerterService;
import kd.scm.sou.service.SouGroupParamerterServiceImp;

/**
 *<p>竞价管理单据插件</p>
 */

public class SouSelectBidBillPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
	
	/**
	 * 初始化控件
	 */
	@Override
	public void initialize() {
		super.initialize();
		IFormView view = this.getView();
		EntryGrid bidBillGrid = view.getControl("entryentity");
		// Without this registration, hyperLinkClick would never be called for grid links.
		bidBillGrid.addHyperClickListener(this);
	}

    @Override
	public void afterCreateNewData(EventObject e) {
		setBidBillInfo(getBidBillData());
	}

	/**
	 * 按钮事件
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
		switch (operateKey) {
			case "refresh":
				AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
				// Empties the grid before the bills are queried and loaded again.
				model.deleteEntryData("entryentity");
                setBidBillInfo(getBidBillData());
				break;
			default:
				break;
		}
	}

	/**
	 * 获取单据数据
	 */
	private DynamicObject[] getBidBillData() {
		// 单据状态为审核且竞价状态不为报名中的单据
        Map<String, Map<String, Object>> params = new HashMap<>(8);
        // 用户有权限的组织
        List<Long> permissionOrgs=PermissionServiceHelper.getAllPermissionOrgs(Long.valueOf(RequestContext.get().getUserId()), "sou_bidhall", "47150e89000000ac");
        Map<String, Object> orgsMap = new HashMap<>(2);
        orgsMap.put("in", permissionOrgs);
        // Restricts the bills to the organizations the permission service returns for the current
        // user on the sou_bidhall form.
        params.put("org", orgsMap);
        Map<String, Object> statusMap = new HashMap<>(2);
        statusMap.put("=", BillStatusEnum.AUDIT.getVal());
        params.put("billstatus", statusMap);

        ISouGroupParamerterService service = getSouGroupService();
        QFilter filter = service.getCurrUserGroupFilter();
        // The group condition is added only when the service returns a filter, and it goes under
        // the "qfilter" operator on person.group.
        if (filter != null) {
            Map<String, Object> groupMaps = new HashMap<>(1);
            groupMaps.put("qfilter", filter);
            params.put("person.group", groupMaps);
        }

        Map<String, Object> bidStatusMap = new HashMap<>(4);
        String[] bidStatusArray = new String[]{BidStatusEnum.ENROLMENT.getVal()};
        // The "not in" array holds a single status, ENROLMENT; the "!=" entry also excludes a
        // bidstatus equal to one space.
        bidStatusMap.put("not in", bidStatusArray);
        bidStatusMap.put("!=", " ");
        params.put("bidstatus", bidStatusMap);
		String selectFields = DynamicObjectUtil.getSelectfields("sou_bidbill", false);
		// The trailing sort sorts the rows by open date, newest first.
		return ORMUtil.load("sou_bidbill", selectFields, params, " opendate desc");
	}

	/**
	 * 获取分组参数服务
	 */
	protected ISouGroupParamerterService getSouGroupService() {
		return new SouGroupParamerterServiceImp();
	}

	/**
	 * 设置单据信息
	 */
	private void setBidBillInfo(DynamicObject[] bidBillObjs) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		TableValueSetter ts = new TableValueSetter();

		int i = 0;
		model.deleteEntryData("entryentity");
		// With no bills, the grid stays empty; this return also keeps the index [0] below from
		// being reached on an empty array.
		if (bidBillObjs.length == 0) {
			return;
		}
		// The property descriptors are taken once from the first bill's type and reused for every
		// bill, because all of them come from the same sou_bidbill load.
		IDataEntityProperty billNoProperty = bidBillObjs[0].getDynamicObjectType().getProperties().get("billno");
		IDataEntityProperty bidBillNameProperty = bidBillObjs[0].getDynamicObjectType().getProperties().get("name");
		IDataEntityProperty openDateProperty = bidBillObjs[0].getDynamicObjectType().getProperties().get("opendate");
		IDataEntityProperty bidStatusProperty = bidBillObjs[0].getDynamicObjectType().getProperties().get("bidstatus");
		IDataEntityProperty personProperty = bidBillObjs[0].getDynamicObjectType().getProperties().get("person_id");
		for (DynamicObject bidBillObj : bidBillObjs) {
			Object bidStatus = bidStatusProperty.getValueFast(bidBillObj);
			BidStatusEnum bidStatusEnum = BidStatusEnum.fromVal(bidStatus.toString());
			ts.set("billno", billNoProperty.getValueFast(bidBillObj), i);
			ts.set("billname", bidBillNameProperty.getValueFast(bidBillObj), i);
			ts.set("opendate", openDateProperty.getValueFast(bidBillObj), i);
			ts.set("bidstatus", bidStatusEnum.getVal(), i);
			// Stores the primary key in each row, so hyperLinkClick can query the bill again by
			// id.
			ts.set("bidbillid", bidBillObj.getPkValue(), i);
			ts.set("person_id", personProperty.getValueFast(bidBillObj), i);
			i += 1;
		}
		model.batchCreateNewEntryRow("entryentity", ts);
	}

	/**
	 * 分录行的操作
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent heperLinkEvent) {
		EntryGrid grid = (EntryGrid) heperLinkEvent.getSource();
		String gridKey = grid.getKey();
		// Reads the clicked row from the grid's own model, using the event's row index.
		DynamicObject selectedObj = grid.getModel().getEntryRowEntity(gridKey, heperLinkEvent.getRowIndex());
		IFormView view = this.getView();
		if (selectedObj != null) {
			String billBidId = selectedObj.getString("bidbillid");
			// Used as an output parameter, because checkBidStatus returns only a boolean.
			StringBuilder quoteMode = new StringBuilder();
			// quoteMode receives quotemode only when the check passes.
			if (checkBidStatus(billBidId,quoteMode)) {
				Map<String, Object> paramMap = new HashMap<>();
				paramMap.put("bidBillId", billBidId);
				// Quote mode "2" opens sou_bidhallbyentry and any other value opens sou_bidhall;
				// both open in a new main tab and receive the same bidBillId parameter.
				if(quoteMode.toString().equals("2")) {
                    view.showForm(BillFormUtil.assembleShowDynamicFormParam("sou_bidhallbyentry",paramMap,null, ShowType.MainNewTabPage));
                }else {
                    view.showForm(BillFormUtil.assembleShowDynamicFormParam("sou_bidhall",paramMap,null, ShowType.MainNewTabPage));
                }
			}			
		}
	}

	/**
	 * 判断项目是否可进入竞价大厅
	 * @param billBidId 项目id
	 * @param quoteMode 报价方式
	 */
	private boolean checkBidStatus(String billBidId, StringBuilder quoteMode) {
        IFormView view = this.getView();
		String selectFields = DynamicObjectUtil.getSelectfields("sou_bidbill", false);
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbill", "supquoentry", false);
		// Queries the bill fresh by id, so the check uses its current status rather than the value
		// shown in the grid.
		DynamicObject souBidHallDO = QueryServiceHelper.queryOne("sou_bidbill", selectFields, new QFilter[]{new QFilter("id", "=", Long.valueOf(billBidId))});
		String bidStatus = souBidHallDO.getString("bidstatus");
		// Bills in ENROLMENT, BEENEXAMINED or DEADLINE status are refused with a message, and no
		// form is opened.
		if (BidStatusEnum.ENROLMENT.getVal().equals(bidStatus) || BidStatusEnum.BEENEXAMINED.getVal().equals(bidStatus) || BidStatusEnum.DEADLINE.getVal().equals(bidStatus)) {
			view.showMessage(ResManager.loadKDString("项目状态为报名中，报名截止或已资审的无法进入竞价大厅。", "SouSelectBidBillPlugin_0", "scm-sou-formplugin",new Object[0]));
			return false;
		}
		String autoConfirm = souBidHallDO.getString("autoconfirm");
		// An auto-confirmed bill opens only in CONFIRMED, EXECUTED or END status; one in any other
		// status that passed the first check, for example EXECUTING, is refused.
		if ("true".equals(autoConfirm)) {
			if (!BidStatusEnum.CONFIRMED.getVal().equals(bidStatus) && !BidStatusEnum.EXECUTED.getVal().equals(bidStatus) && !BidStatusEnum.END.getVal().equals(bidStatus)) {
				view.showMessage(ResManager.loadKDString("自动定标的项目在定标前不能查看竞价大厅。", "SouSelectBidBillPlugin_1", "scm-sou-formplugin",new Object[0]));
				return false;
			}
		}
		// Reached only when both checks pass, so the caller sees an empty quote mode whenever the
		// method returns false.
		quoteMode.append(souBidHallDO.getString("quotemode"));
		return true;
	}
}
