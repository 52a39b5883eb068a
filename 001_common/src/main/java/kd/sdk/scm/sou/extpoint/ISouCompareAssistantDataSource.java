package kd.sdk.scm.sou.extpoint;

import kd.sdk.scm.sou.entity.SouCompareAssistantDoingArgs;

/**
 * Extension point "SCM_SOU_COMPARETOOL_DATASOURCE": reads the quotes the compare assistant shows. The implementation
 * puts the supplier totals ("supplier") and the quote lines ("quote") into the args' result.
 */
public interface ISouCompareAssistantDataSource {

	void doGetData(SouCompareAssistantDoingArgs args);
}
