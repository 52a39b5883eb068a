/*
 * Declares per-material price lookups over an inquiry form model, limited by a month count.
 */
package kd.scm.sou.formplugin.service;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;

public interface ISouCompareAssistantBatchService {

    Map<String, BigDecimal> getMinPrice(IDataModel model, int monthnum);

    Map<String, String> getLastComparePrice(IDataModel model, int monthnum);

}
