/*
 * Sets up a card-list template over sou_bidbill records. In initialize it sets the page key,
 * starts the base filter on audited bill status, and then narrows it with the list permission
 * filters from PermissionFilterUtil for the current user, plus the group filter returned for the
 * current user.
 */
package kd.scm.sou.formplugin;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.parent.ScmCardTplPlugin;
import kd.scm.sou.service.ISouGroupParamerterService;
import kd.scm.sou.service.SouGroupParamerterServiceImp;

/**
 * 竞价招标单投标大厅卡片插件
 */
public class SouBidbillCardPlugin extends ScmCardTplPlugin {
	
	@Override
	public void initialize() {
		super.initialize();
		// 模板编号
		this.pageKey = "sou_bidbill";
		// 基础过滤条件
		this.qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal());
		
		MainEntityType dataEntityType=  EntityMetadataCache.getDataEntityType("sou_bidbill");  
		List<QFilter> filters= PermissionFilterUtil.getListPermissionFilters(dataEntityType, true, "SE7SAP7HR2N", null, new UserService());
		
		// Each permission filter is joined to qFilter with and, so every condition must hold.
		for(QFilter filter :filters){
			this.qFilter.and(filter);
		}
		this.addSouGroupFilter();
	}
	
	
	protected void addSouGroupFilter() {
		ISouGroupParamerterService groupService = new SouGroupParamerterServiceImp();
		QFilter filter = groupService.getCurrUserGroupFilter();
		// A null group filter leaves the query as it is.
		if (filter != null){
			this.qFilter.and(filter);
		}
	}



}
