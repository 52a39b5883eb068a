package kd.scm.sou.common.constant;

/**
 * 寻源单据公共辅助常量类
 */
public class SouBillAssistConstant {

    //询价单单号
    public static final String INQUIRYNO = "inquiryno";

    //询价数量
    public static final String INQUIRY_QTY = "inquiryqty";

    // 交货日期
    public static final String ENTRY_DELIDATE= "entrydelidate";
    
    //最低报价
    public static final String MIN_PRICE = "minprice";
    // 平均值
    public static final String AVG_PRICE = "avgprice";
    // 报价最高收集期内最高本币报价
    public static final String MAX_PRICE = "maxprice";
    //本期最新含税本币报价
    public static final String NEW_PRICE = "newprice";
    //对比数量汇总
    public static final String SUM_COMPAREQTY = "sumcompareqty";
    //历史最低含税价
    public static final String HISMINPRICE = "hisminprice";
    //上次有效报价《来源单价》
    public static final String LASTCOMPAREPRICE = "lastcompareprice";
    //上轮对比单ID
    public static final String LASTCOMPAREID = "lastcompareid";
    //报价收集期内报价供应商数量汇总
    public static final String VALIDNUM = "validnum";


}
