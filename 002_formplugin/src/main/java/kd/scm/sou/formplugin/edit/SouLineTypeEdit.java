/*
 * Drives the line-type rules on a sourcing bill with a material entry. It narrows the F7 pickers
 * for business type, line type and material by the current bill type and business type, and keeps
 * rows consistent when those fields change. A business-type change asks for confirmation and
 * stashes the previous id in the page cache, so confirmCallBack can either wipe and reseed the
 * entry or restore the old value. New rows get the business type's default line type through a
 * page-cache lookup that is cleared after each batch, and material name text follows the chosen
 * material on edit and after import.
 */
package kd.scm.sou.formplugin.edit;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.scm.common.util.BizTypeHelper;
import kd.scm.common.util.cal.CalImpl;
import kd.scm.common.util.cal.ICal;

/**
 * description: 行类型表单插件
 *
 */
public class SouLineTypeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

	/**
	 * Page-cache key for the business type id held before a change, stored as a string, with "0"
	 * meaning there was no previous value. It is written in propertyChanged and removed in
	 * confirmCallBack whatever the answer.
	 */
	private static final String CACHE_KEY_BIZTYPEID = "cache_key_biztype_id";
	/**
	 * Page-cache key for the default line type id, so one batch of new rows queries it only once.
	 * afterAddRow and afterCreateNewData remove it so that a later business type is looked up
	 * afresh.
	 */
	private static final String CACHE_KEY_DEF_LINETYPEID = "cache_key_def_linetype_id";

	/**
	 * 注册字段的监听
	 * 
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Any of the three controls may be absent on a given form, hence the null checks. All
		// three route to the same beforeF7Select, which branches on the property name.
		BasedataEdit material = (BasedataEdit) this.getControl("material");
		BasedataEdit businesstype = (BasedataEdit) this.getControl("businesstype");
		BasedataEdit linetype = (BasedataEdit) this.getControl("linetype");
		if (material != null) {
			material.addBeforeF7SelectListener(this::beforeF7Select);
		}
		if (businesstype != null) {
			businesstype.addBeforeF7SelectListener(this::beforeF7Select);
		}
		if (linetype != null) {
			linetype.addBeforeF7SelectListener(this::beforeF7Select);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String name = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		// 单据类型
		DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
		// 业务类型
		DynamicObject bizType = (DynamicObject) this.getModel().getValue("businesstype");
		// 增加过滤条件
		switch (name) {
			case "material":
				//物料服务
				DynamicObject lineType = (DynamicObject) getModel().getValue("linetype", e.getRow());
				if (lineType != null && billType != null && bizType != null) {
					// The helper turns bill type, business type and line type into filters, and
					// only the first filter's value is used below. If any of the three is empty,
					// no filter is added and the full material list shows.
					List<QFilter> qf = BizTypeHelper.getQFilterByLineType((Long) billType.getPkValue(), (Long) bizType.getPkValue(), (Long) lineType.getPkValue(), false);
					// 仅获取一个Value
					if (qf != null && qf.size() > 0) {
						QFilter qFilter = qf.get(0);
						// Keeps only materials whose id has a row in t_bd_mtsserviceattribute with
						// fbasedataid equal to that value.
						QFilter serviceAttrFilter = QFilter.sqlExpress("id", "in", " ( select fid from t_bd_mtsserviceattribute where fbasedataid = " + qFilter.getValue() + " ) ");
						// 服务属性
						showParameter.getListFilterParameter().getQFilters().add(serviceAttrFilter);
					}
				}
				break;
			case "businesstype":
				// 业务类型
				if (billType != null) {
					// Business types allowed for this form and bill type. With no bill type
					// chosen, the picker is left unfiltered.
					final List<Long> bizTypes = BizTypeHelper.getAllBizTypes(getView().getEntityId(),(Long)billType.getPkValue());

					if(bizTypes != null && !bizTypes.isEmpty()) {
						QFilter qFilter = new QFilter("id", "in", bizTypes);
						showParameter.getListFilterParameter().getQFilters().add(qFilter);
					} else {
						// With no allowed business types, the existing filters are replaced rather
						// than appended to, so this single id = 0 condition is the only one
						// restricting the list.
						QFilter qFilter = new QFilter("id", "=", 0);
						final List<QFilter> qfList = Collections.singletonList(qFilter);
						showParameter.getListFilterParameter().setQFilters(qfList);
					}
				}
				break;
			case "linetype":
				// 行类型
				DynamicObject biztype = (DynamicObject) this.getModel().getValue("businesstype");
				// Opening the line-type picker before a business type is chosen is cancelled with
				// a tip.
				if(null == bizType) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择业务类型。", "SouLineTypeEdit_1", "scm-sou-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}
				List<QFilter> qFilters = BizTypeHelper.getAllLineTypes(biztype != null ? (Long)biztype.getPkValue() : 0);
				showParameter.getListFilterParameter().getQFilters().addAll(qFilters);

                break;
            default:
                break;
        }

    }

	/**
	 * 属性变化监听
	 *
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		DynamicObject oldValue = null;

		// One event can carry several rows. For example, a paste over three material cells gives
		// three ChangeData entries, each applied to its own row index.
		for (ChangeData changeData : changeSet) {
			switch (name) {
				case "material":
					DynamicObject material = (DynamicObject) changeData.getNewValue();
					if (material != null) {
						// Keeps the free-text material name in step with the picked material on
						// the same row; clearing the material clears the text.
						this.getModel().setValue("materialnametext", material.getString("name"),
								changeData.getRowIndex());
					} else {
						this.getModel().setValue("materialnametext", null, changeData.getRowIndex());
					}
					break;
				case "businesstype":
					oldValue = (DynamicObject) changeData.getOldValue();
					// 若业务类型不一致，则提示是否清空物料信息
					if (!Objects.equals(changeData.getNewValue(), oldValue)) {
						// The old id is saved before the dialog because the model already holds
						// the new value. A missing old value is stored as "0" so that Cancel can
						// set the field back to empty.
						this.getPageCache().put(CACHE_KEY_BIZTYPEID, String
								.valueOf(oldValue == null ? Long.valueOf("0"):oldValue.getPkValue()));
						// The property name doubles as the callback id that confirmCallBack
						// matches on.
						this.getView().showConfirm(ResManager.loadKDString("“业务类型”切换，将清除当前单据物料明细信息，是否确认切换？", "SouLineTypeEdit_0", "scm-sou-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(name, this));
					}
					break;
				case "linetype":
					oldValue = (DynamicObject) changeData.getOldValue();
					// 行类型变化时清空该行物料
					if (!Objects.equals(changeData.getNewValue(), oldValue)) {
	                    // Clearing the row's material also clears its name text through the
	                    // material branch above.
	                    this.getModel().setValue("material", null, changeData.getRowIndex());
	                }
	                break;
	            default:
	                break;
	        }
	    }
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		if ("businesstype".equals(event.getCallBackId())) {
			if (event.getResult() == MessageBoxResult.Yes) {
				// On OK the material entry is emptied, one blank row is created and given the new
				// business type's default line type, and quantity totals are recomputed.
				this.getModel().deleteEntryData("materialentry");
				if ("materialentry".equals(getView().getEntityId())) {
					this.getModel().deleteEntryData("materialentry");
				}
				this.getModel().createNewEntryRow("materialentry");
				this.initNewDataEntry(0);

				ICal cal = new CalImpl();
				cal.calSumQty(getModel(), "materialentry");

			} else if (event.getResult() == MessageBoxResult.Cancel) {
				// 还原原业务类型
				String biztypeId = this.getPageCache().get(CACHE_KEY_BIZTYPEID);
				// The saved id is set between beginInit and endInit, so the restore is applied as
				// initialization rather than as a user edit; the field is then refreshed on
				// screen.
				if (StringUtils.isNotEmpty(biztypeId)) {
					this.getModel().beginInit();
					if ("0".equals(biztypeId)) {
						this.getModel().setValue("businesstype", null);
					} else {
						this.getModel().setValue("businesstype", Long.parseLong(biztypeId));
					}
					this.getModel().endInit();
					this.getView().updateView("businesstype");
				}
			}
			// Removed after either answer, so the next change starts without a stale value.
			this.getPageCache().remove(CACHE_KEY_BIZTYPEID);
		}

	}

	/**
	 * 新增行，初始化值
	 * 
	 * @param e
	 */
	@Override
	public void afterAddRow(final AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		if ("materialentry".equals(entryName)) {
			final RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			// Rows added in one operation share the cached default line type, so only the first
			// row triggers the lookup.
			for (RowDataEntity rowDataEntity : rowDataEntities) {
				final int rowIndex = rowDataEntity.getRowIndex();
				initNewDataEntry(rowIndex);
			}
			this.getPageCache().remove(CACHE_KEY_DEF_LINETYPEID);
		}
	}

	@Override
    public void afterCreateNewData(EventObject eventobject) {
        DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
		// The bill type's default business type is set first, so the line-type defaults below are
		// looked up against it.
		changeBillType(billType);
		int entryRowCount = getModel().getEntryRowCount("materialentry");

		for (int i = 0; i < entryRowCount; i++) {
			initNewDataEntry(i);
		}
		this.getPageCache().remove(CACHE_KEY_DEF_LINETYPEID);
    }


	/**
	 * 优先从pagecache取值，没有再查询，并存入pagecache
	 *
	 * @param biztype 业务类型
	 * @return
	 */
	private Long getDefLineTypeFromPageCache(DynamicObject biztype) {
		// No business type, or one with primary key 0, yields null, which leaves the row's line
		// type empty.
		if (biztype == null || Objects.equals(0L, biztype.getPkValue())) {
			return null;
		}
		String lineTypeIDCache = this.getPageCache().get(CACHE_KEY_DEF_LINETYPEID);
		if (StringUtils.isNotEmpty(lineTypeIDCache)) {
			return Long.valueOf(lineTypeIDCache);
		}

		Long lineTypeID = BizTypeHelper.getDefaultLineType((Long) biztype.getPkValue());
		// A missing or zero default is returned as null and not cached, so the next row queries
		// again.
		if (lineTypeID == null || Objects.equals(0L, lineTypeID)) {
			return null;
		}

		this.getPageCache().put(CACHE_KEY_DEF_LINETYPEID, String.valueOf(lineTypeID));

		return lineTypeID;
	}

	/**
     * 初始行类型默认值
     * 
     */
    private void initNewDataEntry(int rowIndex) {
        IDataModel model = this.getModel();
        // 业务类型
        DynamicObject bizType = (DynamicObject) model.getValue("businesstype");
        this.getModel().setValue("linetype", getDefLineTypeFromPageCache(bizType), rowIndex);
    }

    /**
	 * 单据类型变更，设置默认业务类型
	 * 
	 * @param billType
	 */
    private void changeBillType(DynamicObject billType) {
		if (billType == null) {
			// With no bill type, the business type is left untouched.
			this.getModel().setValue("billtype", null);
		} else {
			// 从上下文取元数据，如无，则中断执行
			BillEntityType entityType = (BillEntityType) this.getModel().getDataEntityType();
			if (entityType == null) {
				return;
			}
			String formid = this.getView().getEntityId();
			// Whatever id the helper returns for this form and bill type, null included, is
			// written as the business type.
			Long biztype = BizTypeHelper.getDefaultBizType(formid, (Long) billType.getPkValue());
			this.getModel().setValue("businesstype", biztype);
		}
	}

    /**
     * 导入数据后重新赋值物料名称
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        // 重新赋值物料名称
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        // Forms without a material entry, or whose entry lacks either field, are left alone.
        if (properties.containsKey("materialentry")) {
            DynamicObjectCollection billentrys = (DynamicObjectCollection) this.getModel().getValue("materialentry");
            DataEntityPropertyCollection entryProperties = billentrys.getDynamicObjectType().getProperties();
            if (entryProperties.containsKey("materialnametext") && entryProperties.containsKey("material")) {
                for (DynamicObject billentry : billentrys) {
                    DynamicObject material = billentry.getDynamicObject("material");
                    if (material == null) {
                        continue;
                    }
                    // Disposable materials keep a name text that came in with the import and get
                    // the material's name only when that text is blank. All other materials always
                    // take the material's name, overwriting imported text.
                    if (material.getBoolean("isdisposable")) {
                        if (org.apache.commons.lang.StringUtils.isBlank(billentry.getString("materialnametext"))) {
                            billentry.set("materialnametext",
                                    material.getLocaleString("name").getLocaleValue());
                        }
                    } else {
                        billentry.set("materialnametext", material.getLocaleString("name").getLocaleValue());
                    }

                }
            }
        }
    }

}
