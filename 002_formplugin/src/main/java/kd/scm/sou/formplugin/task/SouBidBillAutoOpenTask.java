/*
 * Scheduled job that opens bidding bills in one batch. It selects bills in enrolment or deadline
 * status with billstatus C, opendate reached, checktype 3 and a deposit of zero or less, then runs
 * bidstart on all their ids in a single call.
 */
package kd.scm.sou.formplugin.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;

/**
 * @Description 竞价自动开标
 */
public class SouBidBillAutoOpenTask extends AbstractTask {

	private static Log logger = LogFactory.getLog(SouBidBillAutoOpenTask.class);
	
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		logger.info(ResManager.loadKDString("竞价自动开标开始", "SouBidBillAutoOpenTask_0", "scm-sou-formplugin"));
		List<String> bidStatusList = new ArrayList<>();
		// 竞价状态为报名中和递交截止
		bidStatusList.add(BidStatusEnum.ENROLMENT.getVal());
		bidStatusList.add(BidStatusEnum.DEADLINE.getVal());

		// 开标时间已到的单据进行定时自动开标
		QFilter filter = new QFilter("bidstatus", "in", bidStatusList).and(new QFilter("billstatus", "=", "C"))
				.and(new QFilter("opendate", "<=", TimeServiceHelper.now())).and(new QFilter("checktype", "=", "3"))
				.and(new QFilter("cashdeposit", "<=", BigDecimal.ZERO));

		// Only the ids are used afterwards; bidstatus is loaded but not read here.
		DynamicObject[] bills = BusinessDataServiceHelper.load("sou_bidbill", "id,bidstatus", new QFilter[] {filter});
		
		List<Long> ids = DynamicObjectUtil.array2ListId(bills, "id");
        
		OperateOption option = OperateOption.create();
		// The options disable strict mode and operation logging and mark the caller as having
		// rights.
		option.setVariableValue("isStrict", "false");
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("writeLog", "false");	// 不记录操作日志
        
		// When nothing matches, the operation is still called with an empty id array.
		OperationResult opResult = OperationServiceHelper.executeOperate("bidstart", "sou_bidbill", ids.toArray(), option);
		// One result covers the whole batch; a failure is only logged, so the task still ends
		// normally.
		if (opResult.isSuccess()) {
			logger.info(ResManager.loadKDString("竞价自动开标成功。", "SouBidBillAutoOpenTask_1", "scm-sou-formplugin"));
		} else {
			logger.info(String.format(ResManager.loadKDString("竞价自动开标失败%1$s", "SouBidBillAutoOpenTask_2", "scm-sou-formplugin"), ExceptionUtil.getErrorInfoDetails(opResult.getAllErrorOrValidateInfo())));
		}
	}

}
