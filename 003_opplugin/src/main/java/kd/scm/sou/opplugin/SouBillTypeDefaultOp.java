/*
 * Before the operation's transaction runs, any bill whose billtype_id is 0 gets the default bill
 * type of its own entity. The default is an enabled bill type with status C, flagged isdefault,
 * whose billformid equals the bill's entity name.
 */
package kd.scm.sou.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SouBillTypeDefaultOp extends AbstractOperationServicePlugIn {
    private long defaultTypeId = 0L;
    /**
     * Asks for billtype_id to be loaded so that the check below can read it from each data entity.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e){
        e.getFieldKeys().add("billtype_id");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        for (DynamicObject dataEntity : dataEntities) {
            long billType = dataEntity.getLong("billtype_id");
            if (billType == 0) {
                // If no default bill type is found, this returns 0 and the field keeps its value
                // of 0.
                long defaultBillType = getDefaultBillType(dataEntity.getDataEntityType().getName());
                dataEntity.set("billtype_id", defaultBillType);
            }
        }
    }
    public long getDefaultBillType(String formId) {

        // A nonzero defaultTypeId is returned without running the query, whatever formId is
        // passed.
        if(this.defaultTypeId!=0L){
            return this.defaultTypeId;
        }
        QFilter qFilter = new QFilter("isdefault","=",Boolean.TRUE);
        qFilter.and("billformid","=",formId);
        qFilter.and("enable","=","1");
        qFilter.and("status", "=","C");
        DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", "id",
                new QFilter[]{qFilter});
        if(billType!=null){
            return billType.getLong("id");
        }
        return 0L;
    }
}
