/*
 * Copies the phone and email of the user referenced by a row's user field into the supphone and
 * supemail fields of a data model.
 */
package kd.scm.sou.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.scm.common.ORMUtil;
import kd.scm.common.util.DynamicObjectUtil;

public final class SouContactChangeUtil {
    public static void ContactChange(IDataModel dataModel,DynamicObject dynamicObject){
        // 根据负责人id去bos_user取邮箱和手机号，赋值保存
        // 查询条件id
        HashMap<String, Object> uniqueMap = new HashMap<>();
        // The row must hold a user_id value; that id is the only lookup condition.
        uniqueMap.put("id", dynamicObject.getLong("user_id"));
        // 邮箱和手机号获取
        final DynamicObject user = ORMUtil.querySingleByPro("bos_user", "id,phone,email", uniqueMap);
        // 转map
        Map<String, Object> userMap = DynamicObjectUtil.plainObject2Map(user);
        // 遍历
        for (Map.Entry<String,Object> entry:userMap.entrySet()
             ) {
            final String key = entry.getKey();
            final Object value = entry.getValue();
            // isEqual compares the key bytes in full, acting as an exact string match; keys other
            // than phone and email, such as id, are ignored.
            if(MessageDigest.isEqual(key.getBytes(StandardCharsets.UTF_8),
                    "phone".getBytes(StandardCharsets.UTF_8))){
                dataModel.setValue("supphone",value);
            }else if(MessageDigest.isEqual(key.getBytes(StandardCharsets.UTF_8),
                    "email".getBytes(StandardCharsets.UTF_8))){
                dataModel.setValue("supemail",value);
            }
        }
    }



}
