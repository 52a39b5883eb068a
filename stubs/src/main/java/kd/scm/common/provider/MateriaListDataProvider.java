// Stand-in for the vendor SCM library's MateriaListDataProvider: the list data provider of the SCM bill lists.
package kd.scm.common.provider;

import kd.bos.mvc.list.ListDataProvider;

public class MateriaListDataProvider extends ListDataProvider {
}
