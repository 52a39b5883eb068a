// Part of the host stand-in: the form runtime. A form opens from its metadata ("plugins", "operations", "controls"),
// raises the plug-in events in the host's order (initialize, registerListener, afterCreateNewData or afterLoadData,
// beforeBindData, afterBindData), runs toolbar items and operations, opens child forms (custom parameters cross as
// JSON) and records what the user would see: messages, notifications, confirm boxes, shown forms, visibility.
// What the user does (a click, an operation, an answer, an upload, closing a child form) is one action, with what
// the plug-ins do within it; entry grids take a plug-in's selection as the user's from the next action on.
// A bill list is a view of the same kind: its "listPlugins" set its filters and data provider, its toolbar is the
// control "toolbarap", and its operations run on the selected rows of its grid "billlistap".
package stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.chart.PointLineChart;
import kd.bos.ext.form.control.CountDown;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.TimeServiceHelper;

public class FormView implements IFormView, AbstractFormDataModel.Listener {
	/** What the user saw: kind (message, error, tip, success, confirm, form, download) and text. */
	public static final class Shown {
		public final String kind;
		public final String text;

		Shown(String kind, String text) {
			this.kind = kind;
			this.text = text;
		}

		@Override
		public String toString() {
			return kind + ": " + text;
		}
	}

	private static int pages;
	private static int actions;
	private static boolean acting;

	private final FormShowParameter parameter;
	private final String entityId;
	private final boolean list;
	private final JSONObject meta;
	private final FormView parent;
	private final AbstractFormDataModel model;
	private final List<AbstractFormPlugin> plugins = new ArrayList<>();
	private final Map<String, Control> controls = new HashMap<>();
	private final Map<String, String> cache = new HashMap<>();
	private final List<Shown> shown = new ArrayList<>();
	private final List<ConfirmCallBackListener> confirms = new ArrayList<>();
	private final List<FormShowParameter> forms = new ArrayList<>();
	private final List<FormView> children = new ArrayList<>();
	private final Map<String, Boolean> visible = new HashMap<>();
	private final Map<String, Boolean> enabled = new HashMap<>();
	private final String pageId = "page" + (++pages);
	private final SetFilterEvent listFilter = new SetFilterEvent();
	private ListDataProvider listDataProvider = new ListDataProvider();
	private Object returnData;
	private boolean closed;

	private FormView(FormShowParameter parameter, FormView parent) {
		this.parameter = parameter;
		this.parent = parent;
		this.list = parameter instanceof ListShowParameter;
		this.entityId = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
		this.meta = Meta.json(entityId);
		if (meta == null) {
			throw new KDBizException("No metadata for form " + entityId);
		}
		parameter.setPageId(pageId);
		MainEntityType type = Meta.type(entityId);
		this.model = parameter instanceof BillShowParameter ? new BillModel(type, this) : new FormDataModel(type, this);
	}

	/** The number of the user's action that runs, or ran last. */
	public static int action() {
		return actions;
	}

	/** Runs what the user does as a new action; what runs within an action is part of it. */
	public static <T> T act(Supplier<T> work) {
		if (acting) {
			return work.get();
		}
		acting = true;
		actions++;
		try {
			return work.get();
		} finally {
			acting = false;
		}
	}

	/** The same, for work without a result. */
	public static void act(Runnable work) {
		act(() -> {
			work.run();
			return null;
		});
	}

	/** Opens a form as the host does; a bill form loads its bill when the parameter names one. */
	public static FormView open(FormShowParameter parameter, FormView parent) {
		FormView view = new FormView(parameter, parent);
		String plugins = view.list ? "listPlugins" : "plugins";
		for (Object name : view.meta.getJSONArray(plugins) == null ? List.of() : view.meta.getJSONArray(plugins)) {
			AbstractFormPlugin plugin = Operations.create((String) name);
			plugin.setView(view);
			view.plugins.add(plugin);
		}
		EventObject event = new EventObject(view);
		view.raise(p -> p.initialize());
		view.raise(p -> p.registerListener(event));
		if (view.list) {
			BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs();
			view.raise(p -> ((AbstractListPlugin) p).beforeCreateListDataProvider(args));
			if (args.getListDataProvider() != null) {
				view.listDataProvider = args.getListDataProvider();
			}
			view.raise(p -> ((AbstractListPlugin) p).setFilter(view.listFilter));
		}
		Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
		if (pk != null && Values.toLong(pk) != 0L) {
			((BillModel) view.model).load(pk);
			view.raise(p -> p.afterLoadData(event));
		} else {
			view.newData();
			if (!view.list) {
				// The host creates new data in its init state: values the plug-ins set here raise no change events.
				view.model.beginInit();
				view.raise(p -> p.afterCreateNewData(event));
				view.model.endInit();
			}
		}
		view.bind();
		return view;
	}

	/** New data with the field defaults; a default "$org", "$user" or "$now" is the current org, user or time, and a
	 * basedata default is the id of the record it refers to. */
	private void newData() {
		model.beginInit();
		model.createNewData();
		for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
			Object value = ((DynamicProperty) p).getDefaultValue();
			if (p instanceof BasedataProp && value instanceof Number) {
				model.setValue(p.getName(), value);
			} else if ("$org".equals(value)) {
				model.setValue(p.getName(), RequestContext.get().getOrgId());
			} else if ("$user".equals(value)) {
				model.setValue(p.getName(), RequestContext.get().getUserId());
			} else if ("$now".equals(value)) {
				model.setValue(p.getName(), TimeServiceHelper.now());
			}
		}
		model.endInit();
	}

	private void bind() {
		EventObject event = new EventObject(this);
		raise(p -> p.beforeBindData(event));
		raise(p -> p.afterBindData(event));
	}

	private void raise(Consumer<AbstractFormPlugin> event) {
		plugins.forEach(event);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		raise(p -> p.propertyChanged(e));
	}

	/** Opens the list of an entity's bills. */
	public static FormView openList(String entity, Map<String, Object> params) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_list");
		parameter.setBillFormId(entity);
		parameter.setCustomParams(params);
		return open(parameter, null);
	}

	/** The bills the list shows. */
	public List<DynamicObject> rows() {
		List<QFilter> filters = new ArrayList<>(listFilter.getQFilters());
		filters.addAll(listFilter.getCustomQFilters());
		return listDataProvider.getData(entityId, filters, listFilter.getOrderBy());
	}

	/** The bills a bill list control of this form shows: the filters its list plug-ins set (setFilter), then the store. */
	public List<DynamicObject> billListRows(String entity) {
		SetFilterEvent filter = new SetFilterEvent();
		raise(p -> {
			if (p instanceof IListPlugin) {
				((IListPlugin) p).setFilter(filter);
			}
		});
		List<QFilter> filters = new ArrayList<>(filter.getQFilters());
		filters.addAll(filter.getCustomQFilters());
		return new ListDataProvider().getData(entity, filters, filter.getOrderBy());
	}

	/** The user selects a page of a tab control. */
	public void selectTab(String tabKey, String pageKey) {
		((Tab) getControl(tabKey)).select(pageKey);
	}

	/** The user selects rows of the list. */
	public void select(Object... pks) {
		BillList grid = getControl("billlistap");
		grid.getSelectedRows().clear();
		for (Object pk : pks) {
			grid.getSelectedRows().add(new ListSelectedRow(pk));
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		raise(p -> p.afterAddRow(e));
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		Control control = controls.get(key);
		if (control == null) {
			JSONObject spec = meta.getJSONObject("controls") == null ? null : meta.getJSONObject("controls").getJSONObject(key);
			IDataEntityProperty p = model.getProperty(key);
			if (list && "billlistap".equals(key)) {
				control = new BillList(entityId);
			} else if (spec != null && "billlist".equals(spec.getString("type"))) {
				control = new BillList(spec.getString("entity"));
			} else if (spec != null) {
				String type = spec.getString("type");
				control = "toolbar".equals(type) ? new Toolbar() : "treeview".equals(type) ? new TreeView()
						: "container".equals(type) ? new Container(spec.getJSONArray("fields").toJavaList(String.class))
						: "tab".equals(spec.getString("type")) ? new Tab()
						: "attachmentpanel".equals(spec.getString("type")) ? new AttachmentPanel()
						: "richtexteditor".equals(spec.getString("type")) ? new RichTextEditor()
						: "html".equals(spec.getString("type")) ? new Html()
						: "label".equals(type) ? new Label() : "countdown".equals(type) ? new CountDown()
						: "pointlinechart".equals(type) ? new PointLineChart() : new Control();
			} else if (p instanceof EntryProp) {
				control = new EntryGrid();
			} else if (p instanceof BasedataProp) {
				control = new BasedataEdit();
			} else if (p instanceof ComboProp) {
				control = new ComboEdit();
			} else if (p != null) {
				control = new FieldEdit();
			} else {
				return null;
			}
			control.bind(key, this);
			controls.put(key, control);
		}
		return (T) control;
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return parameter;
	}

	@Override
	public IPageCache getPageCache() {
		return new IPageCache() {
			@Override
			public String get(String key) {
				return cache.get(key);
			}

			@Override
			public void put(String key, String value) {
				cache.put(key, value);
			}

			@Override
			public void remove(String key) {
				cache.remove(key);
			}

			@Override
			public void put(Map<String, String> values) {
				cache.putAll(values);
			}

			@Override
			public Map<String, String> getAll() {
				return new HashMap<>(cache);
			}
		};
	}

	@Override
	public String getEntityId() {
		return entityId;
	}

	@Override
	public String getPageId() {
		return pageId;
	}

	private void show(String kind, String text) {
		shown.add(new Shown(kind, text));
	}

	@Override
	public void showMessage(String msg) {
		show("message", msg);
	}

	@Override
	public void showMessage(String msg, String detail, MessageTypes type) {
		show("message", detail == null || detail.isEmpty() ? msg : msg + "\n" + detail);
	}

	@Override
	public void showErrorNotification(String msg) {
		show("error", msg);
	}

	@Override
	public void showTipNotification(String msg) {
		show("tip", msg);
	}

	@Override
	public void showTipNotification(String msg, int milliseconds) {
		show("tip", msg);
	}

	@Override
	public void showLoading(LocaleString text) {
	}

	@Override
	public void hideLoading() {
	}

	@Override
	public void download(String url) {
		show("download", url);
	}

	@Override
	public void showSuccessNotification(String msg) {
		show("success", msg);
	}

	@Override
	public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener) {
		show("confirm", msg);
		confirms.add(listener);
	}

	@Override
	public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
		showConfirm(msg, options, ConfirmTypes.Default, listener);
	}

	@Override
	public void showConfirm(String msg, MessageBoxOptions options) {
		showConfirm(msg, options, ConfirmTypes.Default, new ConfirmCallBackListener(null));
	}

	/** The user answers the oldest open confirm box; OK counts as Yes. */
	public void answer(MessageBoxResult result) {
		act(() -> confirmed(result));
	}

	private void confirmed(MessageBoxResult result) {
		ConfirmCallBackListener listener = confirms.remove(0);
		MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(),
				result == MessageBoxResult.OK ? MessageBoxResult.Yes : result);
		if (listener.getPlugin() == null) {
			raise(p -> p.confirmCallBack(event));
		} else {
			((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(event);
		}
	}

	@Override
	public void showForm(FormShowParameter shownParameter) {
		Map<String, Object> params = JSON.parseObject(JSON.toJSONString(shownParameter.getCustomParams()));
		shownParameter.setCustomParams(params);
		show("form", shownParameter.getFormId());
		forms.add(shownParameter);
		if (!(shownParameter instanceof ListShowParameter) && Meta.json(shownParameter.getFormId()) != null) {
			children.add(open(shownParameter, this));
		}
	}

	@Override
	public void setVisible(Boolean visible, String... keys) {
		for (String key : keys) {
			this.visible.put(key, visible);
		}
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		for (String key : keys) {
			enabled.put(key, enable);
		}
	}

	@Override
	public void updateView() {
	}

	@Override
	public void updateView(String key) {
	}

	@Override
	public void updateView(String key, int row) {
	}

	@Override
	public void sendFormAction(IFormView view) {
	}

	@Override
	public void showConfirm(String title, String msg, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener) {
		showConfirm(title + "\n" + msg, options, confirmType, listener);
	}

	/** The user clicks a toolbar item: beforeItemClick, itemClick, then the item's operation. */
	public void click(String itemKey) {
		act(() -> clicked(itemKey));
	}

	private void clicked(String itemKey) {
		String opKey = null;
		Control toolbar = null;
		JSONObject specs = meta.getJSONObject("controls");
		for (String key : specs == null ? List.<String>of() : specs.keySet()) {
			JSONObject items = specs.getJSONObject(key).getJSONObject("items");
			if (items != null && items.containsKey(itemKey) && list == "toolbarap".equals(key)) {
				opKey = items.getString(itemKey);
				toolbar = getControl(key);
			}
		}
		if (toolbar == null) {
			throw new KDBizException("No toolbar item " + itemKey + " on " + getEntityId());
		}
		BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, opKey);
		raise(p -> p.beforeItemClick(before));
		if (before.isCancel()) {
			return;
		}
		ItemClickEvent click = new ItemClickEvent(toolbar, itemKey, opKey);
		raise(p -> p.itemClick(click));
		if (opKey != null && !opKey.isEmpty()) {
			invokeOperation(opKey);
		}
	}

	@Override
	public OperationResult invokeOperation(String operateKey) {
		return invokeOperation(operateKey, OperateOption.create());
	}

	@Override
	public OperationResult invokeOperation(String operateKey, OperateOption option) {
		return act(() -> operate(operateKey, option));
	}

	private OperationResult operate(String operateKey, OperateOption option) {
		JSONObject op = Operations.operation(getEntityId(), operateKey);
		AbstractOperate source = new AbstractOperate(operateKey, getEntityId(), option);
		ListSelectedRowCollection selected = list ? ((BillList) getControl("billlistap")).getSelectedRows() : new ListSelectedRowCollection();
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source, selected);
		raise(p -> p.beforeDoOperation(before));
		OperationResult result = new OperationResult();
		if (before.isCancel()) {
			result.setSuccess(false);
			return result;
		}
		result = run(op, operateKey, option, selected);
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(source, operateKey, result);
		raise(p -> p.afterDoOperation(after));
		return result;
	}

	private OperationResult run(JSONObject op, String operateKey, OperateOption option, ListSelectedRowCollection selected) {
		OperationResult result = new OperationResult();
		switch (op.getString("type")) {
			case "refresh":
				if (!list && model instanceof BillModel && Values.toLong(model.getDataEntity().getPkValue()) != 0L) {
					((BillModel) model).load(model.getDataEntity().getPkValue());
					bind();
				}
				break;
			case "newentry":
				((EntryGrid) getControl(op.getString("entry"))).userSelectRows(model.createNewEntryRow(op.getString("entry")));
				break;
			case "deleteentry":
				deleteRows(op.getString("entry"));
				break;
			case "copy":
				copy();
				break;
			case "close":
				close();
				break;
			default:
				if (list && selected.isEmpty()) {
					showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "FormView_0", "scm-stub"));
					result.setSuccess(false);
					return result;
				}
				DynamicObject[] bills = list ? Operations.load(entityId, selected.getPrimaryKeyValues()) : new DynamicObject[] { model.getDataEntity() };
				result = Operations.execute(operateKey, entityId, bills, option);
				if (!result.isSuccess()) {
					showErrorNotification(result.getMessage());
				} else if (!"donothing".equals(op.getString("type"))) {
					showSuccessNotification(result.getMessage());
				}
				if (result.isSuccess() && parameter.getStatus() == OperationStatus.ADDNEW) {
					parameter.setStatus(OperationStatus.EDIT);
				}
		}
		return result;
	}

	private void deleteRows(String entry) {
		EntryGrid grid = getControl(entry);
		int[] rows = grid.getSelectRows();
		if (rows.length == 0 && model.getEntryCurrentRowIndex(entry) >= 0) {
			rows = new int[] { model.getEntryCurrentRowIndex(entry) };
		}
		if (rows.length > 0) {
			BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs((EntryProp) model.getProperty(entry), rows);
			raise(p -> p.beforeDeleteRow(before));
		}
		for (int i = rows.length - 1; i >= 0; i--) {
			model.deleteEntryRow(entry, rows[i]);
		}
	}

	/** A new bill with the values and rows of this one, as the host's copy makes it. */
	private void copy() {
		model.setData(Store.copy(model.getDataEntity()));
		parameter.setStatus(OperationStatus.ADDNEW);
		EventObject event = new EventObject(this);
		raise(p -> p.afterCopyData(event));
		bind();
	}

	@Override
	public void returnDataToParent(Object data) {
		returnData = data;
	}

	@Override
	public void close() {
		closed = true;
		if (parent != null && parameter.getCloseCallBack() != null) {
			ClosedCallBackEvent event = new ClosedCallBackEvent(this, parameter.getCloseCallBack().getActionId(), returnData);
			((AbstractFormPlugin) parameter.getCloseCallBack().getPlugin()).closedCallBack(event);
		}
	}

	/** Data imported into the form: the import fills the model, then the plug-ins hear afterImportData. */
	public void importData(Consumer<IDataModel> fill) {
		model.beginInit();
		fill.accept(model);
		model.endInit();
		ImportDataEventArgs event = new ImportDataEventArgs(this);
		raise(p -> p.afterImportData(event));
	}

	/** The user opens the picker of a basedata field (on an entry row); the candidates, or null when refused. */
	public List<DynamicObject> pick(String fieldKey, int row) {
		ListShowParameter list = picker(fieldKey, row);
		return list == null ? null : Query.load(list.getBillFormId(), list.getListFilterParameter().getQFilters().toArray(new QFilter[0]), "id");
	}

	/** The user opens the picker of a basedata field on an entry row and chooses records of its candidates: the field
	 * is filled on that row and the rows after it (new rows added as needed), then the afterF7Select listeners hear
	 * the chosen rows. False when the picker was refused. */
	public boolean choose(String fieldKey, int row, Object... pks) {
		return fill(fieldKey, row, null, pks);
	}

	/** The user types several numbers of candidates at once into a basedata field on an entry row: the field is
	 * filled as by choose, then the afterF7Select listeners hear the typed texts. False when the picker was refused. */
	public boolean type(String fieldKey, int row, String... numbers) {
		return fill(fieldKey, row, List.of(numbers), numbers);
	}

	/** Fills the field from the candidates named by their ids, or by their numbers where the user typed them. */
	private boolean fill(String fieldKey, int row, List<String> typed, Object[] keys) {
		List<DynamicObject> candidates = pick(fieldKey, row);
		if (candidates == null) {
			return false;
		}
		String entry = model.getProperty(fieldKey).getParent().getName();
		ListSelectedRowCollection chosen = new ListSelectedRowCollection();
		for (int i = 0; i < keys.length; i++) {
			Object key = keys[i];
			Object pk = candidates.stream().filter(c -> typed == null ? Values.same(c.getPkValue(), key) : key.equals(c.getString("number")))
					.findFirst().orElseThrow(() -> new KDBizException("Not a candidate of " + fieldKey + ": " + key)).getPkValue();
			if (typed == null) {
				chosen.add(new ListSelectedRow(key));
			}
			if (row + i >= model.getEntryRowCount(entry)) {
				model.createNewEntryRow(entry);
			}
			model.setValue(fieldKey, pk, row + i);
		}
		BasedataEdit control = getControl(fieldKey);
		AfterF7SelectEvent event = new AfterF7SelectEvent(control, row, chosen);
		event.setInputTexts(typed);
		for (AfterF7SelectListener listener : control.getAfterF7SelectListeners()) {
			listener.afterF7Select(event);
		}
		return true;
	}

	/** A click on a basedata field (on an entry row) shows its picker, unless a listener refuses it. */
	public void showPicker(String fieldKey, int row) {
		ListShowParameter list = picker(fieldKey, row);
		if (list != null) {
			show("form", list.getFormId());
			forms.add(list);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Control> T getFlexControl(String key, int rowIndex) {
		Control control = getControl(key);
		return (T) (control instanceof BasedataEdit ? ((BasedataEdit) control).onRow(rowIndex) : control);
	}

	/** The picker's parameter as the beforeF7Select listeners leave it (their custom filters joined), or null when refused. */
	private ListShowParameter picker(String fieldKey, int row) {
		IDataEntityProperty p = model.getProperty(fieldKey);
		ListShowParameter list = new ListShowParameter();
		list.setFormId("bos_listf7");
		list.setBillFormId(((BasedataProp) p).getBaseEntityId());
		BeforeF7SelectEvent event = new BeforeF7SelectEvent(getControl(fieldKey), p, row, list);
		for (BeforeF7SelectListener listener : ((BasedataEdit) getControl(fieldKey)).getBeforeF7SelectListeners()) {
			listener.beforeF7Select(event);
		}
		if (event.isCancel()) {
			return null;
		}
		list.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
		return list;
	}

	public List<Shown> shown() {
		return shown;
	}

	/** The parameters of the forms this form showed, as the shown forms got them. */
	public List<FormShowParameter> forms() {
		return forms;
	}

	public List<FormView> children() {
		return children;
	}

	public Boolean visible(String key) {
		return visible.get(key);
	}

	public Boolean enabled(String key) {
		return enabled.get(key);
	}

	public boolean isClosed() {
		return closed;
	}

	public FormView getParent() {
		return parent;
	}

	@Override
	public String toString() {
		return getEntityId() + " " + shown;
	}
}
