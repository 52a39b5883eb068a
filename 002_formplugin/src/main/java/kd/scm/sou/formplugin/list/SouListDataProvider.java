/*
 * Data provider installed by SouCoreBillListPlugin; it differs from MateriaListDataProvider only
 * in its select-all hook.
 */
package kd.scm.sou.formplugin.list;

import kd.scm.common.provider.MateriaListDataProvider;

/**
 * 寻源列表数据提供插件
 * 
 */
public class SouListDataProvider extends MateriaListDataProvider {

    /**
     * 全选行时是否只获取主键
     * 
     * @return boolean
     */
    @Override
    protected boolean isOnlyPK4SelectedAllRows() {
        return true;
    }

}
