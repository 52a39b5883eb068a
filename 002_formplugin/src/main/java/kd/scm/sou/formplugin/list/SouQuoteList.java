/*
 * Narrows the quote list, after the parent's filters, to all rows with origin 2. Origin 1 rows
 * show only when audited and either in one of four later business statuses or still in enrolment
 * with the manual-open open type.
 */
package kd.scm.sou.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.SouOpenTypeEnum;

public class SouQuoteList extends SouCoreBillListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilterList = e.getQFilters();

		// 来源为2的报价单全部展示；来源为1的只展示已审核--已开标，已确认，执行，完成的报价单以及 已审核--报名中且开标类型为手动开标的报价单
		List<String> bizStatusList = new ArrayList<>();
		bizStatusList.add(BizStatusEnum.OPENEDTHEBID.getVal());
		bizStatusList.add(BizStatusEnum.CONFIRMED.getVal());
		bizStatusList.add(BizStatusEnum.EXECUTED.getVal());
		bizStatusList.add(BizStatusEnum.END.getVal());
		// Example: an origin 1 audited quote in enrolment shows only when opentype equals the
		// manual-open value. The same quote with any other opentype is hidden.
		qFilterList.add(new QFilter("origin", QCP.equals, "2").or(new QFilter("origin", QCP.equals, "1")
				.and(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getVal()).and(new QFilter("bizstatus", QCP.in, bizStatusList)
						.or(new QFilter("bizstatus", QCP.equals, BizStatusEnum.ENROLMENT.getVal()).and(
								new QFilter("opentype", QCP.equals, SouOpenTypeEnum.VISIBLE_MANUALOPEN.getVal())))))));

	}

}
