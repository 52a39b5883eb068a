package kd.sdk.scm.sou.extpoint;

import kd.sdk.scm.sou.entity.SouCompareAssiRecentPriceArgs;

/**
 * Extension point "SCM_SOU_COMPARETOOL_RECENTPRICE": reads the recent order prices of the materials shown in the
 * compare assistant into the args' result.
 */
public interface ISouCompareAssistantRecentPriceSource {

	void doGetData(SouCompareAssiRecentPriceArgs args);
}
