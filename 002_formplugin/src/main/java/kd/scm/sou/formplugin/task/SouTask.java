/*
 * Background task that polls the state of one integration flow instance through a remote getState
 * call. It polls up to the given number of times, 500 ms apart, and reports progress after each
 * poll. In a final state, if the flow output has a result list, its formatted messages and success
 * ids are returned as custom data. Without instanceId it returns success false at once.
 */
package kd.scm.sou.formplugin.task;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 下推合同的后台任务，用于定时获取合同下达的结果
 */
public class SouTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

        // 这是运行后台任务位于任务栏的进度
        this.feedbackProgress(0, ResManager.loadKDString("已经进入下推合同任务执行环节，开始执行任务", "SouTask_0", "scm-sou-formplugin", new Object[0]), null);

        HashMap<String, Object> result = new HashMap<String, Object>();

        if (!params.containsKey("instanceId")) {
            result.put("success", "false");
            this.feedbackCustomdata(result);
            return;
        }

        // instanceId must arrive as a Long for this cast; time must be an Integer. The default of
        // 20 polls gives about 10 seconds.
        long instanceId = (long) params.get("instanceId");
        int time = 20;
        Object timeobj = params.get("time");
        if (timeobj != null) {
            time = (int) timeobj;
        }

        try {
            for (int i = 0; i < time; ++i) {
                int progress = 0;
                Map<String, Object> flowInfo = getFlowInfo(instanceId);
                String state = "";
                Map<String, Object> output = new HashMap<>(1);
                // A null flow info leaves state empty; that matches no case, so progress stays 0
                // and polling continues.
                if (flowInfo != null) {
                    state = (String) flowInfo.get("state");
                    output = (Map<String, Object>) flowInfo.get("output");
                }

                // Progress map: Created 0, Waiting 20, Running 50, Complete, Terminated and Failed
                // 100; any other state reports 0.
                switch (state) {
                    case "Created":
                        break;

                    case "Waiting":

                        progress = 20;
                        break;

                    case "Running":
                        progress = 50;
                        break;

                    case "Complete":
                    case "Terminated":
                    case "Failed":
                        progress = 100;
                        // A final state without a result list leaves the custom data without a
                        // success key.
                        if (output.get("result") != null) {

                            List<Object> results = (List<Object>) output.get("result");
                            List<Object> susIndexs = (List<Object>) output.get("successIds");
                            result.put("success", "true");
                            StringBuilder resultText = new StringBuilder();
                            for (Object message : results) {
                                // Each message is used as a MessageFormat pattern with an empty
                                // string as {0} and the localized contract number label as {1}.
                                resultText.append(MessageFormat.format((String) message, "", ResManager.loadKDString("生成合同编号", "SouTask_1", "scm-sou-formplugin", new Object[0]))).append("\n");
                            }
                            result.put("result", resultText);
                            result.put("successIds", susIndexs);
                        }
                        break;
                }
                feedbackProgress(progress, null, null);
                if (isStop()) {
                    stop();
                }

                // Polling stops at the first final state; otherwise it ends after the last try
                // with whatever result holds, possibly empty.
                if (state.equals("Failed") || state.equals("Complete") || state.equals("Terminated")) {
                    break;
                }
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the partial result is still returned below.
            Thread.currentThread().interrupt();
        }
        this.feedbackCustomdata(result);
    }

    private Map<String, Object> getFlowInfo(long instanceId) {
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                "isc", "iscb", "IscFlowService", "getState", new Object[]{instanceId});
    }
}
