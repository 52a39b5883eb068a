/*
 * Query helpers for price comparison. getInquiryNoByQuoInfo builds parameterised SQL over the
 * quote table to list inquiry numbers that have enough audited quotes matching the given filters.
 * When no org is given, it limits results to the orgs the user may view. getQuoteByInquiry loads
 * quote lines with settlement values converted by the entry exchange rate and returns them both as
 * per-supplier totals and as lines ordered for comparison. getInquiryData loads an entity's select
 * fields into a plain collection.
 */
package kd.scm.sou.common;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.orm.ORM;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.OrgUtil;

public class SouCompareToolUtil {
    /**
     * Each appended ? is paired with one SqlParameter added right after it, and the list order
     * must match the placeholder order in the SQL; an absent or null param key simply drops its
     * condition.
     */
    public static List<String> getInquiryNoByQuoInfo(Map<String, Object> param) {
        StringBuilder sql = new StringBuilder("select a.finquiryno from t_pur_quote a ");
        List<SqlParameter> sqlParamList = new ArrayList<>();

        sql.append(" where  a.fbillstatus=?");
        SqlParameter billStatusSqlParam = new SqlParameter(":a.fbillstatus", Types.VARCHAR, BillStatusEnum.AUDIT.getVal());
        sqlParamList.add(billStatusSqlParam);

        Object endDate = param.get("enddate");
        if (null != endDate) {
            sql.append(" and a.FendDate<=?");
            SqlParameter endDateSqlParam = new SqlParameter(":a.FendDate", Types.DATE, endDate);
            sqlParamList.add(endDateSqlParam);
        }

        // fromdate and enddate both bound FendDate, giving an inclusive range when both are
        // present.
        Object FromDate = param.get("fromdate");
        if (null != FromDate) {
            sql.append(" and a.FendDate>=?");
            SqlParameter fromDateSqlParam = new SqlParameter(":a.FendDate", Types.DATE, FromDate);
            sqlParamList.add(fromDateSqlParam);
        }
        Object inquiryno = param.get("inquiryno");
        if (null != inquiryno) {
            // The value is bound as given, so any wildcards for like must already be part of
            // inquiryno.
            sql.append(" and a.finquiryno like ?");
            SqlParameter sqlParam = new SqlParameter(":a.finquiryno", Types.VARCHAR, inquiryno);
            sqlParamList.add(sqlParam);
        }


        Object org = param.get("org");
        if (null != org) {
            sql.append(" and a.FORGID = ?");
            SqlParameter sqlParam = new SqlParameter(":a.FORGID", Types.BIGINT, org);
            sqlParamList.add(sqlParam);
        } else {
            /**
             * 权限:询比价/寻源报价单查看权限
             */
            List<Long> quotePermissionOrgs = OrgUtil.getAllPurViewPermissionOrgs("sou_quote");
            List<Long> inquiryPermissionOrgs = OrgUtil.getAllPurViewPermissionOrgs("sou_inquiry");

            // Only orgs granting view on both quotes and inquiries remain; retainAll changes the
            // quote list in place.
            quotePermissionOrgs.retainAll(inquiryPermissionOrgs);
            List<Long> permissionOrgs = quotePermissionOrgs;
            if (permissionOrgs.size() == 0) {
                // An empty intersection uses a literal 0 so the IN clause stays valid without
                // placeholders.
                sql.append(" and a.FORGID in (0)");
            } else {
                // One placeholder per org: three orgs give in (?,?,?), followed by three BIGINT
                // parameters in the same order.
                sql.append(" and a.FORGID in (?");
                for (int i = 1; i < permissionOrgs.size(); i++) {
                    sql.append(",?");
                }
                sql.append(')');
                for (Long orgId : permissionOrgs) {
                    SqlParameter sqlParam = new SqlParameter(":a.FORGID", Types.BIGINT, orgId);
                    sqlParamList.add(sqlParam);
                }
            }
        }
        //业务状态条件过滤
        Object bizStatus = param.get("bizstatus");
        if (null != bizStatus) {
            sql.append(" and a.Fbizstatus = ?");
            SqlParameter sqlParam = new SqlParameter(":a.Fbizstatus", Types.VARCHAR, bizStatus);
            sqlParamList.add(sqlParam);
        }

        Object quoteCount = param.get("quotenum");
        if(null != quoteCount) {
            // 仅允许数值拼入SQL
            sql.append(" group by a.finquiryno having count(*)>=").append(new BigDecimal(String.valueOf(quoteCount).trim()).toPlainString());
        }else {
            // Without quotenum the having clause still applies with 1, so every inquiry with at
            // least one matching quote is listed.
            sql.append(" group by a.finquiryno having count(*)>=").append(1);
        }
        sql.append(" order by a.finquiryno desc");
        // Reads finquiryno from each row in result order, so the list runs from the highest
        // inquiry number down.
        ResultSetHandler<List<String>> action = new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet resultSet) throws Exception {
                List<String> list = new ArrayList<>(resultSet.getRow());
                while (resultSet.next()) {
                    list.add(resultSet.getString("finquiryno"));
                }
                return list;
            }
        };
        // Runs on the pur route with the collected parameters and returns the handler's list.
        return DB.query(DBRoute.of("pur"), sql.toString(), sqlParamList.toArray(new SqlParameter[0]), action);
    }

    /**
     * @description：找价购行报价单查询
     * @param entityName
     * @param params
     * @param orderBys
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    public static Map<String, Object> getQuoteByInquiry(String entityName, Map<String, Map<String, Object>> params, String orderBys) {
        // 按汇率折算的结算金额与单价
        String settletaxamount = ",materialentry.taxamount*materialentry.exrate settletaxamount," +
                "materialentry.taxprice*materialentry.exrate settletaxprice," +
                "materialentry.price*materialentry.exrate settleprice";
        ORM orm = ORM.create();
        StringBuilder selectFieldsSB = new StringBuilder();
        selectFieldsSB.append("id billid,exchrate exchrate,billno,inquiryno,turns,turnscount,supplier.name supplierName,supplier.simplename simplename,supplier.id supplier,curr.id curr,billdate,sumtax," +
                "sumtaxamount,sumamount,sumcost,totalamount,")
                .append("materialentry.id entryid,materialentry.material material,materialentry.unit unit,materialentry.qty qty,materialentry.price price,materialentry.basicqty basicqty," +
                "materialentry.basicunit basicunit,materialentry.minorderqty minorderqty,materialentry.purleadday purleadday,")
                .append("materialentry.prbillid prbillid,materialentry.srcbillid srcbillid,materialentry.srcentryid srcentryid,materialentry.prentryid prentryid,materialentry.materialdesc materialdesc,materialentry.entryrcvorg entryrcvorg, materialentry.entryreqorg entryreqorg,")
                .append("materialentry.taxprice taxprice,materialentry.taxrateid taxrateid,materialentry.taxrate taxrate,materialentry.taxamount taxamount,loccurr.amtprecision amtprecision,")
                .append("loccurr.priceprecision priceprecision,auditdate,")
                .append("materialentry.quotecurr quotecurr,materialentry.quotecurr.amtprecision quoteamtprecision,materialentry.quotecurr.priceprecision quotepriceprecision,materialentry.exrate exrate," +
                        "curr.amtprecision settleamtprecision,curr.priceprecision settlepriceprecision," +
                        "materialentry.seq");
        // Settlement columns are appended last; e.g. taxprice 5 with exrate 7 gives settletaxprice
        // 35.
        selectFieldsSB.append(settletaxamount);
        DataSet dataSet = ORMUtil.queryDataSet(entityName, selectFieldsSB.toString(), params, orderBys);
        // Separate copies feed the supplier grouping and the line ordering, so each pipeline works
        // on its own dataset.
        DataSet dataSetForSup = dataSet.copy();
        DataSet dataSetForQuoteSet = dataSet.copy();
        //供应商排序
        GroupbyDataSet groupDateSet = dataSetForSup.groupBy(new String[]{"supplier", "supplierName", "simplename"});
        groupDateSet.sum("settletaxamount");

        //获得总表数据
        DynamicObjectCollection supplierCols = orm.toPlainDynamicObjectCollection(groupDateSet.finish().orderBy(new String[]{"settletaxamount"}));
        //物料排序
        DynamicObjectCollection cols = orm.toPlainDynamicObjectCollection(dataSetForQuoteSet.orderBy(new String[]{"materialentry.seq asc", "settletaxprice asc", "settletaxamount asc", "settleprice asc"}));
        // Result keys: supplier holds the per-supplier totals, quote holds the ordered lines.
        Map<String, Object> dataMap = new HashMap<>(2);
        dataMap.put("supplier", supplierCols);
        dataMap.put("quote", cols);
        return dataMap;
    }

    /** 
    * @description：找价购行询价单查询
    * @param entityName
    * @param params
    * @param orderBys
    * @return kd.bos.dataentity.entity.DynamicObjectCollection
    */ 
    public static DynamicObjectCollection getInquiryData(String entityName, Map<String, Map<String, Object>> params, String orderBys) {
        ORM orm = ORM.create();
        // Prefixes id to the fields DynamicObjectUtil lists for the entity, then converts the
        // query result into a plain collection.
        String selectFields = "id," + DynamicObjectUtil.getSelectfields(entityName, true);
        DataSet dataSet = ORMUtil.queryDataSet(entityName, selectFields, params, orderBys);
        return orm.toPlainDynamicObjectCollection(dataSet);
    }
}
