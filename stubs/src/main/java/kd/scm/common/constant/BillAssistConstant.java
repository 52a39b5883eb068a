// Stand-in for the vendor SCM library's BillAssistConstant: ids of base data records the code refers to. The supplier
// statuses are records of the base data entity the supplier field "supplier_status" refers to; the base data set
// ships them with these ids.
package kd.scm.common.constant;

public class BillAssistConstant {
	/** Supplier status "latent" (潜在). */
	public static final Long SUPPLIER_STATUS_LATENT = 1L;
	/** Supplier status "formal" (正式). */
	public static final Long SUPPLIER_STATUS_FORMAL = 2L;

	private BillAssistConstant() {
	}
}
