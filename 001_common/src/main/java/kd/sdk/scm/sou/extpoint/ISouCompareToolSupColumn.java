package kd.sdk.scm.sou.extpoint;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Extension point "SCM_SOU_COMPARETOOL_SUPCOLUMN": fills the supplier price columns of the compare assistant.
 */
public interface ISouCompareToolSupColumn {

	/**
	 * Fills the supplier columns of one inquiry line.
	 *
	 * @param supColumnInfo     the supplier column keys
	 * @param supColumnRelation column key -> supplier id
	 * @param priceMap          supplier id -> price of the line
	 * @param addInquiry        the inquiry line with its quote lines
	 */
	void dealSupColumn(List<String> supColumnInfo, Map<String, String> supColumnRelation, Map<String, BigDecimal> priceMap,
			DynamicObject addInquiry);

	/**
	 * Adds the totals row of the suppliers to the inquiry lines.
	 */
	void buildInquirySumColumns(IDataModel model, String sumTitle, Map<String, String> supColumnRelation, List<String> supColumns);
}
