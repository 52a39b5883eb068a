/*
 * Checks inquiry bills whose billstatus is "B". The quote deadline must be set and not before now,
 * the price validity range must not be reversed, and the delivery date must not be before the
 * quote deadline. When supscope is "2", the supplier entry must have rows. Each failed check adds
 * its own message, so one bill can collect several.
 */
package kd.scm.sou.opplugin.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 操作校验器
 */
public class SouInquiryAuditValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject inquiryBillObject = rowDataEntity.getDataEntity();
			String billstatus = inquiryBillObject.getString("billstatus");
			Date endDate = inquiryBillObject.getDate("enddate");
			Date datefrom = inquiryBillObject.getDate("datefrom");// 价格有效期从
			Date dateto = inquiryBillObject.getDate("dateto");// 价格有效期至
			Date delidate = inquiryBillObject.getDate("delidate");// 交货日期
			String supscope = inquiryBillObject.getString("supscope");

			// Sets the same operation name on every iteration.
			setOperationName(ResManager.loadKDString("提交", "SouInquiryAuditValidator_0", "scm-sou-opplugin", new Object[0]));

			// 参与供应商分录
			DynamicObjectCollection col = inquiryBillObject.getDynamicObjectCollection("entryentity");
			if (billstatus.equals("B")) {
				// A null deadline fails too; an instant equal to now passes because before is
				// strict.
				if (endDate == null || endDate.before(TimeServiceHelper.now())) {
					this.addErrorMessage(rowDataEntity, ResManager.loadKDString("报价截止时间不能小于当前时间。", "SouInquiryAuditValidator_1",
							"scm-sou-opplugin", new Object[0]));
				}
				if (datefrom != null && dateto != null && datefrom.after(dateto)) {
					this.addErrorMessage(rowDataEntity, ResManager.loadKDString("价格有效期至不能早于价格有效期从",
							"SouInquiryAuditValidator_2", "scm-sou-opplugin", new Object[0]));
				}
				// Needs both dates, so a null end date, already reported above, adds nothing here.
				if (delidate != null && endDate!=null && delidate.before(endDate)) {
					this.addErrorMessage(rowDataEntity, ResManager.loadKDString("交货日期应晚于报价截止时间",
							"SouInquiryAuditValidator_3", "scm-sou-opplugin", new Object[0]));
				}
				// size() <= 0 means the supplier entry has no rows.
				if ("2".equals(supscope) && col.size() <= 0) {
					this.addErrorMessage(rowDataEntity,
							ResManager.loadKDString("询价范围为：指定供应商时，参与供应商不能为空",
									"SouInquiryAuditValidator_4", "scm-sou-opplugin", new Object[0]));
				}
			}
		}

	}

}
