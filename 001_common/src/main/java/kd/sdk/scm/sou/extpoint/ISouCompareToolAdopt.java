package kd.sdk.scm.sou.extpoint;

import kd.sdk.scm.sou.entity.AdoptionRule;

/**
 * Extension point "SCM_SOU_COMPARETOOL_ADOPT": gives the adoption rule the compare assistant adopts quotes by.
 */
public interface ISouCompareToolAdopt {

	AdoptionRule wrapAdoptRule();
}
