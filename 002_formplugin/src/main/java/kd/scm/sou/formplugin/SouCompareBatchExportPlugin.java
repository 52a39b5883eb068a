/*
 * Exports the quote lines of every inquiry row on the form into an Excel template once the
 * quoexport operation succeeds. afterDoOperation shows a loading mask and calls export, which
 * merges the rows' quote_entry collections and builds the workbook through
 * SouCompareExcelServiceImp. The result is then passed to ExcelUtil for download. Inside export, a
 * callback prunes and renames the columns, and the tax type decides which of the two confirmed
 * price columns is dropped. The class also registers itself as an upload listener on the tbmain
 * toolbar.
 */
package kd.scm.sou.formplugin;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.util.StringUtils;
import kd.scm.common.service.IExcelDataEntityService;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.common.util.excel.ExcelUtil;
import kd.scm.sou.formplugin.service.impl.SouCompareExcelServiceImp;

public class SouCompareBatchExportPlugin extends AbstractFormPlugin implements UploadListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Toolbar toolBar = (Toolbar) this.getControl("tbmain");
		toolBar.addUploadListener(this);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		// Export runs only after the operation reports success, and only for quoexport.
		if (operationResult != null && operationResult.isSuccess() == true) {
			if ("quoexport".equals(afterDoOperationEventArgs.getOperateKey())) {
				// The finally block hides the loading mask on every path, including the early
				// return when export yields null.
				try {
					this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在引出中", "QuoToolBatchImportPlugin_0",
							"scm-quo-formplugin", new Object[0])));
					DynamicObjectCollection rows = this.getModel()
							.getEntryEntity("inquiry_entry");
					ExcelDataEntity excelDataEntity = this.export(rows);
					// export returns null when the form has no inquiry rows, so this message
					// carries an empty detail.
					if (excelDataEntity == null) {
						// excelDataEntity为空，导出模板失败
						this.getView()
								.showMessage(
										String.format(
												ResManager.loadKDString("导出失败。%1$s", "QuoToolBatchImportPlugin_3",
														"scm-quo-formplugin", new Object[0]),
												""));
						return;
					}
					// 导出模板
					ExcelUtil.exportExcel(this.getView(), excelDataEntity);
				} catch (Exception e) {
					this.getView()
							.showMessage(
									String.format(
											ResManager.loadKDString("导出失败。%1$s", "QuoToolBatchImportPlugin_3",
													"scm-quo-formplugin", new Object[0]),
											e.getMessage()));
				} finally {
					this.getView().hideLoading();
				}
			}
		}
	}

	/**
	 * 导出
	 */
	public ExcelDataEntity export(DynamicObjectCollection rows) throws Exception {
		// Keys in this map get a leading asterisk in their column header to mark them as required.
		// Only the keys are used; the empty values are never read.
		Map<String, String> mustInputPro = new HashMap<String, String>();
		mustInputPro.put("result2", "");
		mustInputPro.put("cfmqty2", "");
		mustInputPro.put("cfmtaxprice2", "");
		mustInputPro.put("cfmprice2", "");

		ExcelDataEntity excelDataEntity = null;
		if (rows == null || rows.size() < 1) {
			return excelDataEntity;
		}
		String taxType = (String) this.getModel().getValue("taxtype");
		DynamicObject currency = (DynamicObject) this.getModel().getDataEntity(true).get("curr");
		// Price scale falls back to 6 when there is no currency or its type has no priceprecision
		// property. Otherwise the currency's precision is used.
		int settleScale = 6;
		if (currency != null && currency.getDynamicObjectType().getProperty("priceprecision") != null) {
			settleScale = currency.getInt("priceprecision");
		}

		// All rows' quote_entry lines are merged into one collection. It starts from the first
		// row's entries and each later row's entries are appended, so the sheet has one line per
		// quote entry across all inquiry rows.
		DynamicObjectCollection quoteRntry = rows.get(0).getDynamicObjectCollection("quote_entry");
		DynamicObjectCollection infos = new DynamicObjectCollection(quoteRntry.getDynamicObjectType(),
				quoteRntry.getParent(), quoteRntry);
		for (int i = 1; i < rows.size(); i++) {
			infos.addAll(rows.get(i).getDynamicObjectCollection("quote_entry"));
		}
		final Set<String> noNeedExportProps = getNoNeedExportProps();// 不需要导出字段
		// Tax type 1 or 3 drops the confirmed untaxed price column, and tax type 2 drops the
		// confirmed taxed price column. Any other value keeps both.
		if ("1".equals(taxType) || "3".equals(taxType)) {
			noNeedExportProps.add("cfmprice2");
		}
		if ("2".equals(taxType)) {
			noNeedExportProps.add("cfmtaxprice2");
		}
		IExcelDataEntityService service = getExcelDataEntityService(taxType, settleScale);
		excelDataEntity = service.wrapExcelDataEntity(infos, items -> {
			Iterator<ControlAp<?>> iterator = items.iterator();
			// A one-element array is used because the lambda can only assign into an effectively
			// final holder. It keeps the entryid2 column so it can be put back at the end.
			final ControlAp<?>[] endList = new ControlAp<?>[1];
			while (iterator.hasNext()) {
				ControlAp<?> item = iterator.next();
				// “物料”字段不可见时不导出
				if (StringUtils.isBlank(item.getVisible()) && "material2".equals(item.getKey())) {
					iterator.remove();
					continue;
				}
				// A column is dropped if its key is in the excluded set, is null, or has id as its
				// second underscore-separated part. For example, supplier_id splits into supplier
				// and id and is dropped, while cfmqty2 has one part and is kept. The null test
				// comes before split, so a null key never reaches it.
				boolean isNotNeed = noNeedExportProps.contains(item.getKey()) || item.getKey() == null
						|| (item.getKey().split("_").length > 1 && "id".equals(item.getKey().split("_")[1]));

				if (isNotNeed) {
					// entryid2 is in the excluded set, so it leaves its original position. It is
					// still kept: it is renamed with a not-modifiable note and its key, then
					// appended after the loop, which makes it the last column.
					if ("entryid2".equals(item.getKey())) {
						endList[0] = item;
						endList[0]
								.setName(new LocaleString(MessageFormat.format("{0}{1}#{2}",
										item.getName().getLocaleValue(),
										ResManager.loadKDString("(不允许修改)", "QuoToolBatchImportPlugin_4",
												"scm-quo-formplugin", new Object[0]),
										item.getKey())));
					}
					iterator.remove();
					continue;
				} else {
					// The tax rate and note columns have their field marked as required. The cast
					// assumes these three keys are entry field items.
					if ("cfmtaxrate2".equals(item.getKey()) || "taxrate2".equals(item.getKey())
							|| "note2".equals(item.getKey())) {
						Field<?> field = ((EntryFieldAp) item).getField();
						field.setMustInput(true);
					}
					// Headers take the form name#key. For example, a column named Quantity with
					// key cfmqty2 becomes *Quantity#cfmqty2, and a column not in the map gets no
					// asterisk. The empty middle argument adds nothing.
					if (mustInputPro.containsKey(item.getKey())) {
						item.setName(new LocaleString(MessageFormat.format("*{0}{1}#{2}",
								item.getName().getLocaleValue(), "", item.getKey())));
					} else {
						item.setName(new LocaleString(MessageFormat.format("{0}{1}#{2}", item.getName().getLocaleValue(),
								"", item.getKey())));
					}
				}
			}
			for (ControlAp<?> entityItem : endList) {
				if (entityItem != null) {
					items.add(entityItem);
				}
			}
			// The callback does its work by editing the item list in place; its return value is
			// null.
			return null;
		});
		excelDataEntity.setFileName(ResManager.loadKDString("我要比价.xlsx", "QuoToolBatchImportPlugin_2",
				"scm-quo-formplugin", new Object[0]));
		return excelDataEntity;
	}

	/**
	 * 导出不需要的字段
	 */
	private Set<String> getNoNeedExportProps() {
		// 导出不需要的字段
		Set<String> noNeedExportProps = new HashSet<>(32);
		// A new set is built on each call, so the tax-type keys added in export do not carry over
		// to later exports.
		noNeedExportProps.add("prbillid2");
		noNeedExportProps.add("prentryid2");
		noNeedExportProps.add("billid2");
		noNeedExportProps.add("curr2");
		noNeedExportProps.add("supname2");
		noNeedExportProps.add("purleadday2");
		noNeedExportProps.add("minorderqty2");
		noNeedExportProps.add("basicunit2");
		noNeedExportProps.add("basicqty2");
		noNeedExportProps.add("cfmtaxrateid2");
		noNeedExportProps.add("entryid2");
		noNeedExportProps.add("tax");
		return noNeedExportProps;
	}

	/**
	 * 获取ExcelDatService
	 */
	private IExcelDataEntityService getExcelDataEntityService(String taxType, int settleScale) {
		// The service receives the tax type and price scale that export worked out.
		return new SouCompareExcelServiceImp(taxType, settleScale);
	}
}
