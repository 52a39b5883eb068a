// Stand-in for the vendor SCM library's PdsNoticeTplContext: what a notice template is rendered with, the template
// (a pds_noticetpl record) and the bill that fills it.
package kd.scm.pds.common.noticetpl;

import kd.bos.dataentity.entity.DynamicObject;

public class PdsNoticeTplContext {
	private DynamicObject noticeTpl;
	private DynamicObject billObj;

	public DynamicObject getNoticeTpl() {
		return noticeTpl;
	}

	public PdsNoticeTplContext setNoticeTpl(DynamicObject noticeTpl) {
		this.noticeTpl = noticeTpl;
		return this;
	}

	public DynamicObject getBillObj() {
		return billObj;
	}

	public PdsNoticeTplContext setBillObj(DynamicObject billObj) {
		this.billObj = billObj;
		return this;
	}
}
