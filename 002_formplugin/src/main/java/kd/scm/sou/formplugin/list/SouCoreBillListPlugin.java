/*
 * Base list plugin for sourcing bills that swaps in SouListDataProvider before the list data is
 * built, so subclasses inherit it.
 */
package kd.scm.sou.formplugin.list;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 
 * @description: 寻源列表插件
 */
public class SouCoreBillListPlugin extends AbstractListPlugin {

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new SouListDataProvider());
    }
}
