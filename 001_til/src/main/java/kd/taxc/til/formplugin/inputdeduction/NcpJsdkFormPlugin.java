/*
 * Drives a form that totals the purchase amounts of agricultural products and computes the
 * deductible input tax, either from invoices picked in one of several bill lists or from a
 * purchase price typed by hand, and saves the result as a til_jxdk_ncpjsdk_bill record. The
 * datasources value chooses, through NcpJsdkFormEnum, which list panel is visible, which entity is
 * queried and which extra filter applies. Every list is filtered by tax organisation and by the
 * month of the tax period. Row clicks, select-all, clear-selection and field changes all lead into
 * calPanelData or calDktax, which write the summary fields on the model. The page cache holds two
 * pieces of shared state: a flag that stops the organisation-switch prompt when a cancelled switch
 * is written back, and the id of the last saved bill so that a repeat save updates that bill.
 */
package kd.taxc.til.formplugin.inputdeduction;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.til.formplugin.inputdeduction.enums.NcpJsdkFormEnum;

/**
 * Also acts as the row-click listener, and this one instance is registered on every list control.
 */
public class NcpJsdkFormPlugin extends AbstractFormPlugin implements ListRowClickListener {
	public static final String BILL_ENTITY = "til_jxdk_ncpjsdk_bill";
	/**
	 * Page-cache key whose value FALSE marks the next organisation change as the write-back after
	 * a cancelled switch, which must not prompt again.
	 */
	public static final String CACHE_CHANGE_FLAGE = "cache_change_flag";
	/**
	 * Page-cache key holding the id of the bill saved from this form. It is cleared on every
	 * property change, so a save after any edit creates a new bill.
	 */
	public static final String CACHE_ID_FLAGE = "cache_id_flag";
	public static final String FALSE = "false";
	public static final String TRUE = "true";
	public static final String ZYFPPANLE = "zyfppanle";
	public static final String FLEXPANELAP = "flexpanelap";
	public static final String FLEXPANELAP_1 = "flexpanelap1";
	public static final String FLEXPANELAP_2 = "flexpanelap2";
	public static final String FLEXPANELAP_3 = "flexpanelap3";
	public static final String DKTAX = "dktax";
	public static final String NCPMJ = "ncpmj";
	public static final String DATASOURCES = "datasources";
	public static final String TOOLBARAP = "toolbarap";
	public static final String ISSDXZ = "issdxz";
	public static final String TAXRATE = "taxrate";
	public static final String ORG = "org";
	public static final String TAXPERIOD = "taxperiod";
	/**
	 * Upper limit for the summed tax rate of all bills that reference one invoice, compared in
	 * checkPTFP.
	 */
	public static final double PERCENT10 = 0.1;
	private static final String SAVE = "save";

	@Override
	public void registerListener(EventObject e) {
		// Each data source has its own list control; a key with no control on this form gives null
		// and is skipped.
		for (NcpJsdkFormEnum value : NcpJsdkFormEnum.values()) {
			BillList billList = this.getControl(value.getFlexKey());
			if (null != billList) {
				billList.addListRowClickListener(this);
				billList.addSetFilterListener(this::setFilter);
				billList.addListRowSelectAllListeners(this::acceptSelectAll);
				billList.addClearSelectionListener(this::acceptClearSelect);
			}
		}
		this.addItemClickListeners(TOOLBARAP);
	}

	/**
	 * Select-all and clear-selection change the selection without a row click, so the panel totals
	 * are recomputed here as well.
	 */
	public void acceptSelectAll(ListRowSelectAllEvent event) {
		// 全选数据计算面板内容
		this.calPanelData(getDataSourceNumber());
	}

	public void acceptClearSelect(EventObject event) {
		// 取消选择计算面板内容
		this.calPanelData(getDataSourceNumber());
	}

	/**
	 * Assumes the key names a BillList on the form.
	 */
	public ListSelectedRowCollection getSelectedRows(String billlistap) {
		BillList billList = this.getControl(billlistap);
		return billList.getSelectedRows();
	}

	/**
	 * 设置基础过滤条件
	 */
	public void setFilter(SetFilterEvent e) {
		List<QFilter> qFilters = e.getQFilters();
		DynamicObject value = (DynamicObject) this.getModel().getValue(ORG);
		// Filters are only added once an organisation is chosen.
		if (value != null) {
			String orgid = value.getString("id");
			if (StringUtil.isNotEmpty(orgid)) {
				QFilter orgFilter1 = new QFilter("tax_org", "=", Long.valueOf(orgid));
				// Limits invoice_date to the whole month of the chosen tax period, from its first
				// day to its last day inclusive.
				QFilter taxPeriod = new QFilter("invoice_date", ">=",
						DateUtils.getFirstDateOfMonth((Date) this.getModel().getValue(TAXPERIOD))).and(
						new QFilter("invoice_date", "<=",
								DateUtils.getLastDateOfMonth((Date) this.getModel().getValue(TAXPERIOD))));
				qFilters.add(orgFilter1);
				qFilters.add(taxPeriod);
				// The third filter is the condition that belongs to the current data source in
				// NcpJsdkFormEnum.
				qFilters.add(NcpJsdkFormEnum.getEnumByDataSource(this.getDataSourceNumber()).getFilter());
			}

		}
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		Object source = evt.getSource();
		if (source instanceof BillList) {
			// 列表选择后立即计算面板数据
			this.calPanelData(this.getDataSourceNumber());
		}
	}

	/**
	 * 计算面板数据
	 */
	private void calPanelData(String dataSource) {
		// The enum supplies the list key, entity name and select fields for the data source; the
		// method stops when the list key is empty.
		NcpJsdkFormEnum enumByDataSource = NcpJsdkFormEnum.getEnumByDataSource(dataSource);
		if ("" == enumByDataSource.getFlexKey()) {
			return;
		}
		BigDecimal sumAmount = BigDecimal.ZERO;
		BigDecimal deductAmount = BigDecimal.ZERO;
		ListSelectedRowCollection selectedRows = this.getSelectedRows(enumByDataSource.getFlexKey());
		// 计算选择数据的汇总
		if (selectedRows.size() > 0) {
			Object taxrate = this.getModel().getValue(TAXRATE);
			BigDecimal taxrateDecimal = taxrate != null && StringUtils.isNotEmpty(taxrate.toString())
					? new BigDecimal(taxrate.toString()) : BigDecimal.ZERO;
			// Primary keys are de-duplicated so that a bill selected through several rows is
			// queried and counted once.
			List<Object> collect = selectedRows.stream().map(a -> a.getPrimaryKeyValue()).distinct()
					.collect(Collectors.toList());
			// Each bill's deduction is rounded to two places before it is added. For example,
			// amounts 1000 and 250.55 at rate 0.09 give 90.00 + 22.55 (from 22.5495) = 112.55, and
			// the sum is 1250.55.
			for (Object id : collect) {
				BigDecimal amount = caculateSumAmount(enumByDataSource, id);
				sumAmount = sumAmount.add(amount);
				deductAmount = deductAmount.add(amount.multiply(taxrateDecimal).setScale(2, BigDecimal.ROUND_HALF_UP));
			}
			// ygxfp receives the number of distinct selected bills.
			this.getModel().setValue("ygxfp", collect.size());
			this.getModel().setValue("sumamount", sumAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
			// DKTAX is written after NCPMJ, so the per-bill rounded deductAmount is the value left
			// even if setting NCPMJ recalculates DKTAX in propertyChanged.
			this.getModel().setValue(NCPMJ, sumAmount.setScale(2, BigDecimal.ROUND_HALF_UP));

			// With a blank rate the deduction fields are set to zero while the amounts stay
			// filled.
			if (taxrate != null && StringUtils.isNotEmpty(taxrate.toString())) {
				this.getModel().setValue("jsdke", deductAmount);
				this.getModel().setValue(DKTAX, deductAmount);
			} else {
				this.getModel().setValue("jsdke", BigDecimal.ZERO);
				this.getModel().setValue(DKTAX, BigDecimal.ZERO);
			}
		} else {
			this.getModel().setValue("jsdke", BigDecimal.ZERO);
			this.getModel().setValue("sumamount", BigDecimal.ZERO);
			this.getModel().setValue(DKTAX, BigDecimal.ZERO);
			this.getModel().setValue(NCPMJ, BigDecimal.ZERO);
			this.getModel().setValue("ygxfp", 0);
		}
	}

	/**
	 * 计算数据源明细金额合计
	 */
	private BigDecimal caculateSumAmount(NcpJsdkFormEnum enu, Object id) {
		// Queries every detail row of one source bill and adds up their detailamount values; a
		// bill with no rows gives zero.
		DynamicObjectCollection collection = QueryServiceHelper.query(enu.getEntityName(), enu.getSelectFields(),
				new QFilter("id", "=", id).toArray());
		BigDecimal amount = collection.stream().map(a -> a.getBigDecimal("detailamount"))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
		return amount;
	}

	/**
	 * 通过Id和数据源查数据
	 */
	public DynamicObjectCollection queryDatasourceByIds(List<Object> ids, NcpJsdkFormEnum enu) {
		// Returns the detail rows for all given ids in one query; callers group the rows by id or
		// by deductionpurpose.
		DynamicObjectCollection collection = QueryServiceHelper.query(enu.getEntityName(), enu.getSelectFields(),
				new QFilter("id", "in", ids).toArray());
		return collection;
	}

	/**
	 * 添加数据后初始化基础数据
	 */
	public void afterCreateNewData(EventObject e) {
		// The first layout matches data source 3 in list mode: the invoice panel and flexpanelap1
		// are shown, and the manual price and tax fields are hidden.
		this.getView().setVisible(Boolean.TRUE, new String[] { ZYFPPANLE, FLEXPANELAP_1 });
		this.getView().setVisible(Boolean.FALSE, new String[] { FLEXPANELAP, FLEXPANELAP_2, FLEXPANELAP_3 });
		this.getView().setVisible(Boolean.TRUE, new String[] { DATASOURCES });
		this.getView().setVisible(Boolean.FALSE, new String[] { NCPMJ, DKTAX });
		// The default tax period is the first day of the month before the current one.
		this.getModel().setValue(TAXPERIOD, DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1)));
		// An organisation id passed by the opening form preselects the organisation and filters
		// the list straight away.
		String org = this.getView().getFormShowParameter().getCustomParam(ORG);
		if (StringUtil.isNotEmpty(org)) {
			this.getModel().setValue(ORG, Long.valueOf(org));
			this.setFiltersAndRefresh(Long.valueOf(org));
		}
	}

	// 切换组织时弹框确认
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// customVaule carries the id of the organisation that was selected before the switch, as
		// passed to showConfirmTips.
		String customVaule = event.getCustomVaule();
		String callBackId = event.getCallBackId();
		if (ORG.equals(callBackId)) {
			// On confirm, the list is filtered again for the new organisation, and the totals are
			// recomputed from the selection or from the manual price, depending on issdxz.
			if (event.getResult() == MessageBoxResult.Yes) {
				Object value = this.getModel().getValue(ORG);
				if (value != null) {
					this.setFiltersAndRefresh(((DynamicObject) value).get("id"));
					if (Boolean.FALSE.equals(this.getModel().getValue(ISSDXZ))) {
						this.calPanelData(this.getDataSourceNumber());
					} else {
						this.calDktax(this.getModel().getValue(TAXRATE), this.getModel().getValue(NCPMJ));
					}
				}
			} else {
				// On cancel, the flag is set first so that the propertyChanged call raised by
				// writing the old organisation back returns early instead of prompting again.
				this.getPageCache().put(CACHE_CHANGE_FLAGE, FALSE);
				this.getModel().setValue(ORG, Long.valueOf(customVaule));
			}
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if (SAVE.equals(itemKey)) {
			DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
			if (org != null) {
				// The toolbar click is cancelled when the organisation is not an approved and
				// usable tax main entity.
				if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).getData()) {
					this.getView()
							.showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。",
									"NcpJsdkFormPlugin_19", "taxc-til",
									new Object[0]));
					evt.setCancel(true);
				}
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first entry of the change set is used.
		Object newValue = changeSet[0].getNewValue();
		Object oldValue = changeSet[0].getOldValue();
		// 组织切换
		if (ORG.equals(e.getProperty().getName())) {
			// 取消切换后回写原组织，不弹框，同步修改flag
			if (FALSE.equals(this.getPageCache().get(CACHE_CHANGE_FLAGE))) {
				this.getPageCache().put(CACHE_CHANGE_FLAGE, TRUE);
				return;
			}
			// Replacing an existing organisation asks for confirmation and passes the old id so
			// that a cancel can restore it; the refresh then happens in confirmCallBack.
			if (oldValue != null) {
				this.showConfirmTips(ORG, ResManager.loadKDString("组织切换，将清除单据信息，是否确认切换？",
						"NcpJsdkFormPlugin_13", "taxc-til-formplugin", new Object[0]),
						((DynamicObject) oldValue).getString("id"));
			} else {
				// A first selection needs no prompt and refreshes at once.
				if (newValue != null) {
					this.setFiltersAndRefresh(((DynamicObject) newValue).get("id"));
					if (Boolean.FALSE.equals(this.getModel().getValue(ISSDXZ))) {
						this.calPanelData(this.getDataSourceNumber());
					} else {
						this.calDktax(this.getModel().getValue(TAXRATE), this.getModel().getValue(NCPMJ));
					}
				}
			}

			// 切换农产品采购金额 联动计算抵扣金额
		} else if (NCPMJ.equals(e.getProperty().getName())) {
			Object taxrate = this.getModel().getValue(TAXRATE);
			// For example, a price of 1000.00 at rate 0.09 gives a dktax of 90.00; nothing changes
			// if the price or the rate is empty.
			if (newValue != null && taxrate != null && StringUtils.isNotEmpty(taxrate.toString())) {
				BigDecimal taxrateDecimal = new BigDecimal(taxrate.toString());
				BigDecimal dktax = taxrateDecimal.multiply((BigDecimal) newValue)
						.setScale(2, BigDecimal.ROUND_HALF_UP);
				this.getModel().setValue(DKTAX, dktax);
			}
			// 切换税率时联动计算抵扣金额
		} else if (TAXRATE.equals(e.getProperty().getName())) {
			// In list mode the totals come from the selected bills; in manual mode only the
			// deduction is recalculated from the typed price.
			if (Boolean.FALSE.equals(this.getModel().getValue(ISSDXZ))) {
				this.calPanelData(this.getDataSourceNumber());
			} else {
				Object ncpmj = this.getModel().getValue(NCPMJ);
				if (newValue != null && ncpmj != null) {
					this.calDktax(newValue, ncpmj);
				}
			}
			// 是否手动填写 切换隐藏显示
		} else if (ISSDXZ.equals(e.getProperty().getName())) {
			// Back in list mode, the source is reset to 3, its list selection is cleared and the
			// panel is recalculated, which sets it to zero.
			if (Boolean.FALSE.equals(newValue)) {
				this.getView().setVisible(Boolean.TRUE, new String[] { ZYFPPANLE, FLEXPANELAP_1 });
				this.getView().setVisible(Boolean.FALSE, new String[] { FLEXPANELAP, FLEXPANELAP_2 });
				this.getView().setVisible(Boolean.TRUE, new String[] { DATASOURCES });
				this.getView().setVisible(Boolean.FALSE, new String[] { NCPMJ, DKTAX });
				this.getModel().setValue(DATASOURCES, "3");
				FieldEdit control = this.getControl(NCPMJ);
				control.setMustInput(false);
				BillList billList = this.getControl(NcpJsdkFormEnum.getEnumByDataSource("3").getFlexKey());
				billList.clearSelection();
				this.calPanelData("3");
			} else {
				// Manual mode hides the invoice panel and the source selector, makes the price
				// required and starts both amounts at zero.
				this.getView().setVisible(Boolean.FALSE, new String[] { ZYFPPANLE, DATASOURCES });
				this.getView().setVisible(Boolean.TRUE, new String[] { NCPMJ, DKTAX });
				FieldEdit control = this.getControl(NCPMJ);
				control.setMustInput(true);
				this.getModel().setValue(NCPMJ, BigDecimal.ZERO);
				this.getModel().setValue(DKTAX, BigDecimal.ZERO);
			}
		} else if (DATASOURCES.equals(e.getProperty().getName())) {
			// Each supported source refreshes its list when an organisation is set and shows its
			// own flex panel, with 26 and 27 sharing flexpanelap3. Any other value returns without
			// recalculating.
			String number = newValue == null ? "" : newValue.toString();
			Object value = this.getModel().getValue(ORG);
			switch (number) {
				case "3":
					if (value != null) {
						this.setFiltersAndRefresh(((DynamicObject) value).getLong("id"));
					}
					this.getView().setVisible(Boolean.TRUE, new String[] { ZYFPPANLE, FLEXPANELAP_1 });
					this.getView().setVisible(Boolean.FALSE, new String[] { FLEXPANELAP, FLEXPANELAP_2, FLEXPANELAP_3 });
					break;
				case "4":
					if (value != null) {
						this.setFiltersAndRefresh(((DynamicObject) value).getLong("id"));
					}
					this.getView().setVisible(Boolean.TRUE, new String[] { ZYFPPANLE, FLEXPANELAP });
					this.getView().setVisible(Boolean.FALSE, new String[] { FLEXPANELAP_1, FLEXPANELAP_2, FLEXPANELAP_3 });
					break;
				case "26":
					if (value != null) {
						this.setFiltersAndRefresh(((DynamicObject) value).getLong("id"));
					}
					this.getView().setVisible(Boolean.TRUE, new String[] { ZYFPPANLE, FLEXPANELAP_3 });
					this.getView().setVisible(Boolean.FALSE, new String[] { FLEXPANELAP, FLEXPANELAP_1, FLEXPANELAP_2 });
					break;
				case "27":
					if (value != null) {
						this.setFiltersAndRefresh(((DynamicObject) value).getLong("id"));
					}
					this.getView().setVisible(Boolean.TRUE, new String[] { ZYFPPANLE, FLEXPANELAP_3 });
					this.getView().setVisible(Boolean.FALSE, new String[] { FLEXPANELAP, FLEXPANELAP_1, FLEXPANELAP_2 });
					break;
				default:
					return;
			}
			// The totals use the new source's list, whose selection setFiltersAndRefresh has
			// cleared when an organisation is set.
			this.calPanelData(number);
		}

		// A period change filters the list to the new month and recalculates. It is checked on its
		// own, outside the else-if chain above.
		if (TAXPERIOD.equals(e.getProperty().getName()) && this.getModel().getValue(ORG) != null) {
			Object value = this.getModel().getValue(ORG);
			this.setFiltersAndRefresh(((DynamicObject) value).getLong("id"));
			this.calPanelData(this.getDataSourceNumber());
		}
		// Any field change drops the cached bill id, so the next save creates a new bill and
		// checkPTFP counts the current rate again.
		this.getPageCache().put(CACHE_ID_FLAGE, null);
	}

	/**
	 * 根据税率计算抵扣金额
	 */
	private void calDktax(Object taxrateObj, Object ncpmj) {
		// Leaves dktax unchanged when the rate or the price is missing; for example, rate 0.13 on
		// a price of 500 gives 65.00.
		if (taxrateObj != null && StringUtil.isNotEmpty(taxrateObj.toString())) {
			if (ncpmj != null) {
				BigDecimal taxrate = new BigDecimal(taxrateObj.toString());
				BigDecimal dktax = taxrate.multiply((BigDecimal) ncpmj).setScale(2, BigDecimal.ROUND_HALF_UP);
				this.getModel().setValue(DKTAX, dktax);
			}
		}
	}

	/**
	 * 弹框提示
	 */
	private void showConfirmTips(String backKey, String msg, String customValue) {
		// backKey is the callback id that routes the answer to the matching branch of
		// confirmCallBack, and customValue is handed back there through getCustomVaule.
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(backKey, this);
		Map<Integer, String> btnNameMaps = new HashMap<>();
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消",
				"NcpJsdkFormPlugin_14", "taxc-til-formplugin", new Object[0]));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认",
				"NcpJsdkFormPlugin_15", "taxc-til-formplugin", new Object[0]));
		this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save,
				confirmCallBacks, btnNameMaps, customValue);
	}

	/**
	 * 设置过滤条件并刷新列表
	 */
	private void setFiltersAndRefresh(Object id) {
		// Requires datasources to be set, because its value chooses which list is filtered.
		String source = this.getModel().getValue(DATASOURCES).toString();
		NcpJsdkFormEnum enumByDataSource = NcpJsdkFormEnum.getEnumByDataSource(source);
		BillList billList = this.getControl(enumByDataSource.getFlexKey());
		// Clearing the selection keeps rows picked under the previous organisation or period from
		// staying selected after the refresh.
		billList.clearSelection();
		// Three filters are set in turn: the organisation, an invoice date within the tax-period
		// month, and the data-source condition.
		billList.getFilterParameter().setFilter(new QFilter("tax_org", "=", id));
		billList.getFilterParameter().setFilter(new QFilter("invoice_date", ">=",
				DateUtils.getFirstDateOfMonth((Date) this.getModel().getValue(TAXPERIOD))).and(
				new QFilter("invoice_date", "<=", DateUtils.getLastDateOfMonth((Date) this.getModel().getValue(TAXPERIOD)))));
		billList.getFilterParameter().setFilter(enumByDataSource.getFilter());
		billList.refresh();
	}

	/**
	 * Returns an empty string rather than null when no data source is set.
	 */
	private String getDataSourceNumber() {
		Object value = this.getModel().getValue(DATASOURCES);
		if (!ObjectUtils.isEmpty(value)) {
			return value.toString();
		}
		return "";
	}


	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if (SAVE.equals(evt.getItemKey())) {
			ListSelectedRowCollection selectedRows = null;
			String number = this.getDataSourceNumber();
			NcpJsdkFormEnum enumByDataSource = NcpJsdkFormEnum.getEnumByDataSource(number);
			// In list mode the selected bills are checked for their data source; any failed check
			// shows an error and stops the save.
			if (Boolean.FALSE.equals(this.getModel().getValue(ISSDXZ))) {
				selectedRows = this.getSelectedRows(enumByDataSource.getFlexKey());

				if (selectedRows.size() > 0) {
					// The rate is read as a String here, and a blank rate counts as zero in the
					// cumulative-rate check.
					String taxrate = (String) this.getModel().getValue(TAXRATE);
					BigDecimal taxrateBig = StringUtil.isEmpty(taxrate) ? BigDecimal.ZERO : new BigDecimal(taxrate);
					List<Object> idset = selectedRows.stream().map(a -> a.getPrimaryKeyValue()).distinct()
							.collect(Collectors.toList());
					switch (number) {
						case "3":
							if (!this.checkPTFP(idset, taxrateBig)) {
								return;
							}
							break;
						case "4":
							DynamicObjectCollection dynamicObjectCollection = this.queryDatasourceByIds(idset, enumByDataSource);
							// Source 4 splits bills by deductionpurpose. Purpose 1 must never have
							// been deducted before, and other purposes go through the
							// cumulative-rate limit.
							Map<String, List<DynamicObject>> deductionpurpose = dynamicObjectCollection.stream()
									.collect(Collectors.groupingBy(a -> a.getString("deductionpurpose")));
							for (Map.Entry<String, List<DynamicObject>> entry : deductionpurpose.entrySet()) {
								List<DynamicObject> value = entry.getValue();
								List<Object> ids = value.stream().map(a -> a.get("id")).distinct()
										.collect(Collectors.toList());
								if ("1".equals(entry.getKey())) {
									if (!this.checkHG(ids)) {
										return;
									}
								} else {
									if (!this.checkPTFP(ids, taxrateBig)) {
										return;
									}
								}
							}
							break;
						case "26":
							if (!this.checkPTFP(idset, taxrateBig)) {
								return;
							}
							break;
						case "27":
							if (!this.checkPTFP(idset, taxrateBig)) {
								return;
							}
							break;
						// Source 21 is only checked for earlier deductions.
						case "21":
							if (!this.checkHG(idset)) {
								return;
							}
							break;
						// Any other source stops the save.
						default:
							return;
					}
				}

			} else {
				// Manual mode needs a price that is present and not zero. selectedRows stays null
				// in this mode, so no entry rows are built.
				Object ncpmj = this.getModel().getValue(NCPMJ);
				if (ncpmj == null) {
					this.getView().showErrorNotification(ResManager.loadKDString("请填写“农产品买价。”",
							"NcpJsdkFormPlugin_9", "taxc-til-formplugin", new Object[0]));
					return;
				}
				if (BigDecimal.ZERO.compareTo((BigDecimal) this.getModel().getValue(NCPMJ)) == 0) {
					this.getView().showErrorNotification(ResManager.loadKDString("农产品买价不能为0",
							"NcpJsdkFormPlugin_8", "taxc-til-formplugin", new Object[0]));
					return;
				}
			}
			// Stops the save when the price is negative, in both modes; a zero in list mode passes
			// this check.
			if (BigDecimal.ZERO.compareTo((BigDecimal) this.getModel().getValue(NCPMJ)) > 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("总金额不能为0",
						"NcpJsdkFormPlugin_18", "taxc-til-formplugin", new Object[0]));
				return;
			}

			// A cached id from an earlier save reloads that bill, so this save overwrites it
			// instead of adding another.
			String id = this.getPageCache().get(CACHE_ID_FLAGE);
			DynamicObject dynamicObject;
			if (StringUtil.isEmpty(id)) {
				dynamicObject = BusinessDataServiceHelper.newDynamicObject(BILL_ENTITY);
			} else {
				dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), MetadataServiceHelper.getDataEntityType(BILL_ENTITY));
			}
			dynamicObject.set(ORG, this.getModel().getValue(ORG));
			dynamicObject.set(TAXPERIOD, this.getModel().getValue(TAXPERIOD));
			dynamicObject.set(TAXRATE, this.getModel().getValue(TAXRATE));
			dynamicObject.set(ISSDXZ, this.getModel().getValue(ISSDXZ));
			if (Boolean.FALSE.equals(this.getModel().getValue(ISSDXZ))) {
				dynamicObject.set(DATASOURCES, this.getModel().getValue(DATASOURCES));
			} else {
				// Manual bills store the value xz instead of a source number.
				dynamicObject.set(DATASOURCES, "xz");
			}

			dynamicObject.set(NCPMJ, this.getModel().getValue(NCPMJ));
			dynamicObject.set(DKTAX, this.getModel().getValue(DKTAX));
			dynamicObject.set("billstatus", "A");
			String userId = RequestContext.get().getUserId();
			// A missing user id is stored as 0.
			Long userID = StringUtil.isEmpty(userId) ? Long.valueOf(0) : Long.valueOf(userId);
			Date today = new Date();
			dynamicObject.set("creator", userID);
			dynamicObject.set("modifier", userID);
			dynamicObject.set("createtime", today);
			dynamicObject.set("modifytime", today);
			dynamicObject.set(DKTAX, this.getModel().getValue(DKTAX));

			// 先清空
			DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
			// Entries are rebuilt from the current selection, so a reloaded bill loses any rows
			// that are no longer selected.
			entryentity.clear();
			// 构造新增加单据
			if (selectedRows != null) {
				// 构造选中的单据新增
				List<Object> collect = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue)
						.collect(Collectors.toList());
				DynamicObjectCollection collection = this.queryDatasourceByIds(collect, enumByDataSource);
				if (!CollectionUtils.isEmpty(collection)) {
					// Detail rows are grouped by bill id, giving one entry per bill with its
					// detail total as fpje.
					Map<Long, List<DynamicObject>> map = collection.stream()
							.collect(Collectors.groupingBy(c -> c.getLong("id")));
					for (Map.Entry<Long, List<DynamicObject>> entry : map.entrySet()) {
						DynamicObject entity = entryentity.addNew();
						entity.set("dataid", entry.getKey());
						BigDecimal fpje = entry.getValue().stream().map(a -> a.getBigDecimal("detailamount"))
								.reduce(BigDecimal.ZERO, BigDecimal::add);
						// effective_tax_amount is read from the first detail row of the group.
						BigDecimal effectiveTaxAmount = entry.getValue().get(0).getBigDecimal("effective_tax_amount");
						entity.set("effectivetaxamount", effectiveTaxAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
						entity.set("fpje", fpje.setScale(2, BigDecimal.ROUND_HALF_UP));
						Object taxrate = this.getModel().getValue(TAXRATE);
						if (taxrate != null && StringUtils.isNotEmpty(taxrate.toString())) {
							BigDecimal taxrateDecimal = new BigDecimal(taxrate.toString());
							// fpdkse is worked out per entry with the same rounding as
							// calPanelData, so the entries add up to jsdke.
							BigDecimal calDkse = fpje.multiply(taxrateDecimal).setScale(2, BigDecimal.ROUND_HALF_UP);
							entity.set("fpdkse", calDkse);
						} else {
							entity.set("fpdkse", BigDecimal.ZERO);
						}
					}
				}
			}

			Object[] save = SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
			// Success is judged by getting exactly one saved object back.
			if (save.length == 1) {
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
						"NcpJsdkFormPlugin_10", "taxc-til-formplugin", new Object[0]));
				DynamicObject bill = (DynamicObject) save[0];
				// Caching the new id makes the next save update this bill until a field changes.
				this.getPageCache().put(CACHE_ID_FLAGE, bill.getString("id"));
				// 记录操作日志
				AppLogInfo appLogInfo = new AppLogInfo();
				appLogInfo.setBizAppID("/RFP+MBMR+I6");
				appLogInfo.setBizObjID("til_jxdk_ncpjsdk_form");
				ILogService service = ServiceFactory.getService(ILogService.class);

				DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
				String orgName = null;
				if (null != org) {
					orgName = org.getString("name");
				}
				Date period = (Date) this.getModel().getValue("taxperiod");
				// The log text names the organisation (null when none is set) and the period
				// formatted as year-month.
				String taxperiod = DateUtils.format(period, "yyyy-MM");

				appLogInfo.setOpName(ResManager.loadKDString("保存", "NcpJsdkFormPlugin_19",
						"taxc-til-formplugin", new Object[0]));
				appLogInfo.setOpDescription(String.format(ResManager.loadKDString(
						"组织%1$s,属期%2$s的数据已保存", "NcpJsdkFormPlugin_20",
						"taxc-til-formplugin", new Object[0]), orgName, taxperiod));
				service.addLog(appLogInfo);
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("保存失败。",
						"NcpJsdkFormPlugin_11", "taxc-til-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * 校验所选数据是否已计算抵扣
	 */
	private boolean checkHG(List<Object> ids) {
		// Any earlier bill entry that references one of the ids blocks the save.
		DynamicObjectCollection query = this.queryHistory(ids);
		if (query.size() > 0) {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("所选择的发票数据已计算抵扣，不能再次抵扣。",
							"NcpJsdkFormPlugin_12", "taxc-til-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * 校验累计抵扣税率不超过10%
	 */
	private boolean checkPTFP(List<Object> ids, BigDecimal taxrate) {
		DynamicObjectCollection query = this.queryHistory(ids);
		String id = this.getPageCache().get(CACHE_ID_FLAGE);
		if (query.size() > 0) {
			// Earlier bill rows are grouped by the invoice they reference, and their header tax
			// rates are summed so that each group is checked against the 10% limit.
			Map<String, List<DynamicObject>> dataid = query.stream()
					.collect(Collectors.groupingBy(a -> a.getString("dataid")));
			for (Map.Entry<String, List<DynamicObject>> entry : dataid.entrySet()) {
				List<DynamicObject> value = entry.getValue();
				if (value != null) {
					BigDecimal bigDecimal = value.stream().map(a -> new BigDecimal(a.getString(TAXRATE)))
							.reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, BigDecimal.ROUND_HALF_UP);
					// The current rate is added only when no saved bill id is cached. For example,
					// history 0.09 plus a new 0.02 gives 0.11, which is rejected, while 0.09 plus
					// 0.01 gives 0.10, which passes.
					if (StringUtil.isEmpty(id)) {
						bigDecimal = bigDecimal.add(taxrate);
					}
					if (bigDecimal.doubleValue() > PERCENT10) {
						this.getView().showErrorNotification(ResManager.loadKDString(
								"所选择的发票数据累计计算抵扣税额不得超过发票金额的10%",
								"NcpJsdkFormPlugin_17", "taxc-til-formplugin", new Object[0]));
						return false;
					}
				}
			}

		}
		return true;
	}

	/**
	 * 查询抵扣信息
	 */
	private DynamicObjectCollection queryHistory(List<Object> ids) {
		// Ids are turned into strings for the in filter on entryentity.dataid; each result row is
		// one entry together with its bill's taxrate.
		List<String> idStrings = ids.stream().map(a -> String.valueOf(a)).collect(Collectors.toList());
		QFilter qFilter = new QFilter("entryentity.dataid", "in", idStrings);
		DynamicObjectCollection query = QueryServiceHelper.query(BILL_ENTITY,
				"taxrate,entryentity.dataid as dataid", qFilter.toArray());
		return query;
	}
}
