/*
 * Limits the sourcing home page inquiry statistics card to bills whose org is among those OrgUtil
 * returns for sou_inquiry.
 */
package kd.scm.sou.formplugin.index;

import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.BillStatsCardCustomFilter;
import kd.scm.common.util.OrgUtil;

/**
 * 寻源-首页-询价单
 */
public class SouMainPageInqueryCardFilterPlugin extends BillStatsCardCustomFilter {
    @Override
    public QFilter getCustomFilter(){
        return new QFilter("org", "in",	OrgUtil.getAllSettlePermssionOrgs("sou_inquiry"));
    }
}
