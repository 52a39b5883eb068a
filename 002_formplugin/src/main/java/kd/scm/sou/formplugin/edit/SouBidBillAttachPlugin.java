/*
 * Fills the "entryentity" grid of a new form with the supplier, remark and attachments of each
 * quote row in the sou_bidbill whose id is passed as the "bidBillId" custom parameter.
 */
package kd.scm.sou.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SouBidBillAttachPlugin extends AbstractBillPlugIn {
	@Override
	public void afterCreateNewData(EventObject e) {
		Object billId = this.getView().getFormShowParameter().getCustomParam("bidBillId");
		// The grid is cleared before loading, so it ends up empty if no bid bill is found for the
		// id.
		this.getModel().deleteEntryData("entryentity");
		DynamicObject info = BusinessDataServiceHelper.loadSingle(billId, "sou_bidbill", "id,supquoentry.entrysupplier,supquoentry.supremark,supquoentry.attachment");
		if(info != null){			
			DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
			DynamicObjectCollection supquoentry = info.getDynamicObjectCollection("supquoentry");
			int i = 0;
			for(DynamicObject quoteEntry : supquoentry){
				DynamicObject newEntry = entryentity.addNew();
				newEntry.set("supplier", quoteEntry.get("entrysupplier"));
				newEntry.set("attachment", quoteEntry.get("attachment"));
				newEntry.set("remark", quoteEntry.get("supremark"));
				DynamicObjectCollection attachments = quoteEntry.getDynamicObjectCollection("attachment");
				if(!attachments.isEmpty()){
					StringBuilder stringBuilder = new StringBuilder();
					for(DynamicObject attachment : attachments){
						String fileName = attachment.getString("fbasedataid.name");
						// Names are joined with a trailing separator, e.g. two files a and b give
						// "a;b;".
						stringBuilder.append(fileName).append(";");
					}
					// The same joined text goes into both filename and filename_tag; rows without
					// attachments leave both unset.
					newEntry.set("filename", stringBuilder.toString());
					newEntry.set("filename_tag", stringBuilder.toString());
				}
				i++;
			}
			// Rows were added to the data entity directly rather than through the model setters,
			// so the view is refreshed to show them.
			this.getView().updateView();
		}
	}
}
