/*
 * Scheduled job that opens inquiry bills whose end date has passed. It first reads the ids of
 * inquiries with an auto-open type, bizstatus A and billstatus C, then runs openbid on all of them
 * in one batch and logs either the successful ids or the failure message.
 */
package kd.scm.sou.formplugin.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.SouOpenTypeEnum;

/**
 * 招标询价单开标
 */
public class SouInqueryAutoOpenTask extends AbstractTask {
    private static Log log = LogFactory.getLog(SouInqueryAutoOpenTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info(this.getClass() + "自动开标开始");
        List<Object> pkIds = new ArrayList<>();

        // The query is keyed by the request trace id and returns only ids, ordered by id.
        DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "sou_inquiry", "id",
                new QFilter[]{new QFilter("opentype", "in",
                        new String[]{SouOpenTypeEnum.VISIBLE_AUTOOPEN.getVal(), SouOpenTypeEnum.INVISIBLE_AUTOOPEN.getVal()})
                        .and(new QFilter("bizstatus", "=", "A"))
                        .and(new QFilter("billstatus", "=", "C"))
                        .and(new QFilter("enddate", "<=", TimeServiceHelper.now()))}, "id"
        );
        // Ids are copied out first so the DataSet can be closed in finally, even when reading a
        // row throws, before the operation runs.
        try {
            dataSet.forEach(row -> pkIds.add(row.getLong("id")));
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        log.info("本批次需要处理的id是" + pkIds);
        OperateOption option = OperateOption.create();
        // Same option set as the bid opening task: non-strict, rights granted, no operation log.
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("writeLog", "false");

        // An empty id list still triggers the operation call.
        OperationResult operationResult = OperationServiceHelper.executeOperate("openbid", "sou_inquiry", pkIds.toArray(), option);
        if (operationResult.isSuccess()) {
            log.info(this.getClass() + "自动开标成功" + operationResult.getSuccessPkIds());
        } else {
            // A failure is logged only, not thrown.
            log.info(this.getClass() + "自动开标失败" + operationResult.getMessage());
        }
    }
}
