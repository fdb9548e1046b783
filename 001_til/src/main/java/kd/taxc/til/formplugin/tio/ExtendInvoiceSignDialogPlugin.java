/*
 * Drives a dialog where the user selects invoice rows in the grid "entryentity" and registers all
 * or part of their available tax amount as til_in_transfer_out_bill records. A row click, or a
 * change to "ruleradio", "signrate" or "currentsigntaxamount", recomputes the sum of
 * "cansigntaxamount" over the selected rows. It then writes the current and maximum amounts to the
 * model and refreshes the summary fields text1 to text4. Pressing "btnok" checks the mode inputs
 * and the tax period, and saveData then builds one bill per selected row with a positive amount,
 * saves them in one call, refreshes the parent list and closes the dialog. Subclasses fill the
 * grid in initQueryData, which runs after new data is created, and supply the sign type stored on
 * every bill.
 */
package kd.taxc.til.formplugin.tio;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.til.formplugin.tio.enums.InvoiceSignTypeEnum;
import kd.taxc.til.formplugin.utils.SbbQueryUtils;

public abstract class ExtendInvoiceSignDialogPlugin extends AbstractFormPlugin implements SelectRowsEventListener, RowClickEventListener {
	private static Log logger = LogFactory.getLog(ExtendInvoiceSignDialogPlugin.class);
	/**
	 * Key of the confirm button: registerListener attaches the click listener to it, and click
	 * compares the source control's key against it.
	 */
	private static final String BTN_OK = "btnok";


	@Override
	public void initialize() {
		// Registering the row click listener on the grid is what makes entryRowClick run whenever
		// a row of "entryentity" is clicked.
		EntryGrid entryentity = this.getControl("entryentity");
		entryentity.addSelectRowsListener(this);
		entryentity.addRowClickListener(this);
	}



	/**
	 * Ties the third rule option "sign3" to the selection count. With no row or exactly one row
	 * selected it stays enabled. With several rows it is disabled and a chosen "3" falls back to
	 * "1", since in mode "3" getSignamount gives every bill the whole typed amount. The amounts
	 * are always recomputed for the new selection at the end.
	 */
	public void entryRowClick(RowClickEvent evt) {
		EntryGrid entryGrid = this.getControl("entryentity");
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows==null || selectRows.length == 0) {
			//未选中时，启用选择标签
			getView().setEnable(true, "sign3");
			getModel().setValue("ruleradio","1");
		} else if (selectRows==null || selectRows.length != 1) {
			getView().setEnable(false, "sign3");
			String radiogroup = (String) this.getModel().getValue("ruleradio");
			if ("3".equals(radiogroup)) {
				getModel().setValue("ruleradio","1");
			}
		} else {
			getView().setEnable(true, "sign3");
		}
		setCanSignTaxAmount();
	}

	/**
	 * Fills the four summary fields from the selection: text4 is available minus already signed
	 * minus the current amount. For example, available 1000, signed 300 and current 200 give 500.
	 * A negative remainder is written as it is.
	 */
	private void setRightFlexCount() {
		BigDecimal availtaxamount = getCanSignTaxAmount("availtaxamount"); // 可用金额
		BigDecimal signedtaxamount = getCanSignTaxAmount("signedtaxamount");//已登记金额
		BigDecimal currentsigntaxamount = (BigDecimal)this.getModel().getValue("currentsigntaxamount");//现登计金额
		BigDecimal remain = availtaxamount.subtract(signedtaxamount).subtract(currentsigntaxamount);//剩余可登计
		this.getModel().setValue("text1",availtaxamount);
		this.getModel().setValue("text2",signedtaxamount);

		this.getModel().setValue("text3",currentsigntaxamount);
		this.getModel().setValue("text4",remain);
	}

	/**
	 * Sums the given column over the currently selected grid rows. With no selection the loop does
	 * not run and the result is zero.
	 */
	private BigDecimal getCanSignTaxAmount(String column) {
		EntryGrid entryGrid = this.getControl("entryentity");
		int[] selectRows = entryGrid.getSelectRows();
		BigDecimal result = BigDecimal.ZERO;
		for (int selectRow : selectRows) {
			DynamicObject row = entryGrid.getModel().getEntryRowEntity("entryentity",selectRow);
			result = result.add(row.getBigDecimal(column));
		}
		return result;
	}


	@Override
	public void registerListener(EventObject e) {
		addClickListeners(BTN_OK);
	}


	@Override
	public void afterCreateNewData(EventObject e) {
		// Grid data is loaded only by the subclass, once the new model data exists.
		initQueryData();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		String name = args.getProperty().getName();
		if ("ruleradio".equals(name) || "signrate".equals(name)) {
			setCanSignTaxAmount();
		}
		if ("currentsigntaxamount".equals(name)) {
			this.vaildCurrentsigntaxamount(args);
			setRightFlexCount();
		}
	}
	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		if (BTN_OK.equals(control.getKey())) {
			EntryGrid entryGrid = this.getControl("entryentity");
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("未选中发票", "IntransferOutDialogPlugin_2", "taxc-til-formplugin"));
				return;
			}
			// Checks run in order and stop at the first failure: a selection, then a positive rate
			// in ratio mode, then in manual mode an amount above zero and at most
			// maxsigntaxamount. For example, with a maximum of 500.00 an entry of 500.00 passes
			// and 500.01 fails.
			String radiogroup = (String) this.getModel().getValue("ruleradio");
			BigDecimal signrate =  (BigDecimal)this.getModel().getValue("signrate");
			if ("2".equals(radiogroup) && (signrate == null || signrate.compareTo(BigDecimal.ZERO)<=0)) {
				this.getView().showErrorNotification(ResManager.loadKDString("请录入登记比例", "IntransferOutDialogPlugin_3", "taxc-til-formplugin"));
				return;
			}
			BigDecimal currentsigntaxamount =  (BigDecimal)this.getModel().getValue("currentsigntaxamount");
			BigDecimal maxsigntaxamount =  (BigDecimal)this.getModel().getValue("maxsigntaxamount");
			if ("3".equals(radiogroup) && (currentsigntaxamount.compareTo(BigDecimal.ZERO)<=0 || currentsigntaxamount.compareTo(maxsigntaxamount)>0)) {
				this.getView().showErrorNotification(ResManager.loadKDString("本次登记税额需大于0且小于等于本次最大可登记税额", "IntransferOutDialogPlugin_4", "taxc-til-formplugin"));
				return;
			}
			//拿到转出所属税期日期
			Date transferdate = (Date) this.getModel().getValue("transferdate");
			// Rows are fetched by selected index, and each row's tax organisation is tested
			// against the chosen transfer period; a single match blocks the whole save.
			List<DynamicObject> entryentity = Arrays.stream(selectRows).boxed()
					.map(index -> entryGrid.getModel().getEntryRowEntity("entryentity", index))
					.collect(Collectors.toList());
			//判断转出所属税期是否已存在申报记录
			boolean anyMatch = entryentity.stream().anyMatch(s -> SbbQueryUtils.existsSbb(s.getDynamicObject("taxorg").getLong("id"), transferdate));
			if (anyMatch){
				// Year and month are taken from the transfer date only to fill the error message.
				int yearOfDate = DateUtils.getYearOfDate(transferdate);
				int monthOfDate = DateUtils.getMonthOfDate(transferdate);
				this.getView().showErrorNotification(ResManager.loadKDString(String.format("当前选中的“转出所属税期%1$s年%2$s月”已存在申报记录，请重新选择。",yearOfDate,monthOfDate), "IntransferOutDialogPlugin_0", "taxc-til-formplugin"));
				return;
			}
			// Bills are saved before the parent list "billlistap" is refreshed, so the refresh can
			// show them; the dialog closes last.
			this.saveData();
			IFormView parentView = this.getView().getParentView();
			BillList billList = parentView.getControl("billlistap");
			billList.refresh();
			this.getView().close();
		}
	}

	private void saveData() {
		String radiogroup = (String) this.getModel().getValue("ruleradio");
		EntryGrid entryGrid = this.getControl("entryentity");
		int[] selectRows = entryGrid.getSelectRows();
		List<DynamicObject> entryentity = Arrays.stream(selectRows).boxed()
				.map(index -> entryGrid.getModel().getEntryRowEntity("entryentity", index))
				.collect(Collectors.toList());
		// Rows with a zero or negative "cansigntaxamount" produce no bill and are not counted in
		// billedamount.
		List<DynamicObject> filterLargeZeros = entryentity.stream().filter(s -> s.getBigDecimal("cansigntaxamount").compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toList());

		// Ascending order puts the largest amount last, and in ratio mode that row takes the
		// remainder from getSignamount.
		filterLargeZeros.sort(Comparator.comparing(s -> s.getBigDecimal("cansigntaxamount")));
		// In ratio mode each earlier row takes its part of currentsigntaxamount, in proportion to
		// its amount among the rows that get a bill, so the last row's remainder stays its part.
		BigDecimal billedamount = filterLargeZeros.stream().map(s -> s.getBigDecimal("cansigntaxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
		// Running total of signamount over the bills already built; it is passed to getSignamount
		// so that the final bill can take what is left.
		BigDecimal sum = BigDecimal.ZERO;
		// True only for the final row of a list with two or more rows. A lone row is never treated
		// as last, so its share is computed by proportion, which equals the whole current amount
		// because billedamount is that row's own amount.
		BiPredicate<List<DynamicObject>,DynamicObject> lastPredicate = (list,r) -> list.size() > 1 && list.get(list.size()-1).equals(r);
		DynamicObjectCollection saveDatas = new DynamicObjectCollection();
		for (DynamicObject row : filterLargeZeros) {
			DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("til_in_transfer_out_bill"));
			bill.set("org",row.get("taxorg"));
			// org is set first, so the code rule for til_in_transfer_out_bill sees it when the
			// number is generated.
			bill.set("billno",getNumber(bill));
			BigDecimal signamount = getSignamount(row,radiogroup,sum,billedamount,lastPredicate.test(filterLargeZeros,row));
			bill.set("signamount",signamount);
			String signtype = (String)this.getModel().getValue("signtype");
			bill.set("signtype",signtype);//转出类型
			String projecttype = getProjecttype(signtype);
			bill.set("projecttype",projecttype);//项目分类
			bill.set("allocatestate",signtype.equals("1")?"1":"2");//发票配载状态
			// The chosen transfer date is normalised to the first day of its month.
			bill.set("transferdate", DateUtils.getFirstDateOfMonth((Date)this.getModel().getValue("transferdate")));//转出所属税期
			bill.set("datasource","1");//数据来源
			bill.set("billstatus","C");//单据状态
			bill.set("mark",this.getModel().getValue("mark"));//备注
			// Invoice code and number are copied only when the row's entity type defines those
			// properties; otherwise an empty string is stored.
			bill.set("invoicecode",hasColumn(row,"invoicecode")?row.getString("invoicecode"):"");//发票代码
			bill.set("invoiceno",hasColumn(row,"invoiceno")?row.getString("invoiceno"):"");//发票号
			bill.set("modifier",RequestContext.get().getUserId());//修改人ID
			bill.set("modifytime",new Date());//修改时间
			bill.set("invoicetype",row.getDynamicObject("invoicetype"));//发票类型
			bill.set("invoiceid",row.getLong("invoiceid"));//发票ID
			bill.set("look",ResManager.loadKDString("查看", "IntransferOutDialogPlugin_5", "taxc-til-formplugin"));
			// The sign type comes from the subclass and is the same on every bill of one save.
			bill.set("invoicesigntype",getInvoiceSignType().getType());
			bill.set("checkorg",row.get("org"));

			//投入转出分录
			DynamicObjectCollection subTable = bill.getDynamicObjectCollection("entryentity");
			createSubTable(signamount,signtype,projecttype,subTable);
			sum = sum.add(signamount);
			saveDatas.add(bill);
		}
		// All bills are saved in a single call after the loop; if no row had a positive amount the
		// array is empty.
		SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
	}

	/**
	 * Looks the name up among the properties declared by the row's entity type, so it reports a
	 * field as present even when its value is null.
	 */
	public Boolean hasColumn(DynamicObject row, String column) {
		DataEntityPropertyCollection properties = row.getDataEntityType().getProperties();
		return properties.stream().anyMatch(s -> s.getName().equals(column));
	}

	/**
	 * Adds the entry lines for one bill. The line amount is the bill's signamount only for sign
	 * type "1" and zero otherwise. Project type "4" gets two lines with seq 1 and 2, and types "2"
	 * and "3" get one line, all with "——" as type. Any other project type, including the "1" that
	 * getProjecttype forces for sign type "1", gets one line typed from the dialog's "type" field.
	 */
	private void createSubTable(BigDecimal signamount, String signtype, String projecttype, DynamicObjectCollection subTable) {
		BigDecimal amount = signtype.equals("1") ? signamount : BigDecimal.ZERO;

		if ("4".equals(projecttype)) {
			createRow(subTable, "——", amount, 1);

			createRow(subTable, "——", amount, 2);
		} else if ("3".equals(projecttype) || "2".equals(projecttype)) {
			createRow(subTable, "——", amount, 1);
		} else {
			createRow(subTable, (String) getModel().getValue("type"), amount, 1);
		}

	}

	private void createRow(DynamicObjectCollection subTable, String type, BigDecimal amount, int seq) {
		DynamicObject row = subTable.addNew();
		row.set("type", type);
		row.set("amount", amount);
		row.set("seq", seq);
	}

	private String getNumber(DynamicObject bill) {
		ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
		String number = codeRuleService.getNumber("til_in_transfer_out_bill", bill, null);
		return number;
	}

	/**
	 * Computes one bill's amount by rule mode, and any unknown mode gives zero. Mode "1" takes the
	 * row's full cansigntaxamount, and mode "3" the whole currentsigntaxamount. In mode "2" a
	 * non-last row gets cansigntaxamount × currentsigntaxamount ÷ billedamount, rounded half up to
	 * 2 places, and the last row gets currentsigntaxamount minus total. For example, rows 100 and
	 * 200 with a current amount of 90 give 30.00, then 90 − 30 = 60.
	 */
	private BigDecimal getSignamount(DynamicObject row, String radiogroup,BigDecimal total,BigDecimal billedamount, Boolean last) {
		BigDecimal result = BigDecimal.ZERO;
		if ("1".equals(radiogroup)) {
			result = row.getBigDecimal("cansigntaxamount" );
		} else if ("2".equals(radiogroup)) {
			if (!last) {
				BigDecimal currentsigntaxamount = (BigDecimal) this.getModel().getValue("currentsigntaxamount");
				result = row.getBigDecimal("cansigntaxamount").multiply(currentsigntaxamount).divide(billedamount, 2, BigDecimal.ROUND_HALF_UP);
			} else {
				result = ((BigDecimal) this.getModel().getValue("currentsigntaxamount")).subtract(total);
			}

		} else if ("3".equals(radiogroup)) {
			result = (BigDecimal)this.getModel().getValue("currentsigntaxamount");
		}
		return result;
	}


	/**
	 * Sign type "1" always uses project type "1"; any other sign type takes the dialog's
	 * "projecttype" value.
	 */
	private String getProjecttype(String signtype ) {
		return "1".equals(signtype) ? "1" : (String)this.getModel().getValue("projecttype");
	}


	/**
	 * Rejects a typed amount above the sum of the selected rows' cansigntaxamount and restores the
	 * previous value. An amount equal to the sum is accepted.
	 */
	private void vaildCurrentsigntaxamount(PropertyChangedArgs args) {
		BigDecimal newValue = (BigDecimal)args.getChangeSet()[0].getNewValue();
		BigDecimal canSignTaxAmount = getCanSignTaxAmount("cansigntaxamount");//可用金额
		//本次最大可登记税额= 发票选中的可用金额之和
		if (newValue.compareTo(canSignTaxAmount)>0) {
			this.getView().showErrorNotification(ResManager.loadKDString("本次登记税额不能大于本次最大可登记税额", "IntransferOutDialogPlugin_1", "taxc-til-formplugin"));
			rollbackPropertyChange(args);
			return;
		}
	}

	/**
	 * Rewrites currentsigntaxamount and maxsigntaxamount from the selected total and ruleradio.
	 * Full and manual modes both start the current amount at the full total. Ratio mode applies
	 * signrate as a percentage, rounded half up to 2 places: a total of 1234.56 at rate 13 gives
	 * 160.4928, stored as 160.49.
	 */
	private void setCanSignTaxAmount() {
		String radiogroup = (String) this.getModel().getValue("ruleradio");
		BigDecimal canSignTaxAmount = getCanSignTaxAmount("cansigntaxamount");
		if ("1".equals(radiogroup)) {
			//全额登记
			this.getModel().setValue("currentsigntaxamount",canSignTaxAmount);
			this.getModel().setValue("maxsigntaxamount",canSignTaxAmount);
		} else if ("2".equals(radiogroup)) {
			//按比例登记，随比例而变动，最大可用金额随可用金额
			BigDecimal signrate =  (BigDecimal)this.getModel().getValue("signrate");
			this.getModel().setValue("currentsigntaxamount",canSignTaxAmount.multiply(signrate).divide(new BigDecimal("100"),2,BigDecimal.ROUND_HALF_UP));
			this.getModel().setValue("maxsigntaxamount",canSignTaxAmount);
		} else if ("3".equals(radiogroup)) {
			this.getModel().setValue("currentsigntaxamount",canSignTaxAmount);
			this.getModel().setValue("maxsigntaxamount",canSignTaxAmount);
		}
		// Editing fields stay disabled while the maximum is zero or below, as when nothing is
		// selected, and the summary is then refreshed from the new values.
		BigDecimal maxsigntaxamount = (BigDecimal)this.getModel().getValue("maxsigntaxamount");
		this.getView().setEnable((maxsigntaxamount.compareTo(BigDecimal.ZERO)>0),"currentsigntaxamount","signtype","type","projecttype","transferdate","mark");
		setRightFlexCount();
	}

	/**
	 * Queries the given entity for the record with this object's id and joins the non-null alias
	 * values with commas. An empty result gives an empty string.
	 */
	public String getGoodsName(DynamicObject dynamicObject,String entityName, String selectFields,String alias) {
		String goodsName = "";
		DynamicObjectCollection query = QueryServiceHelper.query(entityName, selectFields, new QFilter[]{new QFilter("id", "=", dynamicObject.getLong("id"))});
		if (!CollectionUtils.isEmpty(query)) {
			goodsName = query.stream().filter(s -> s.getString(alias) != null).map(s -> s.getString(alias)).collect(Collectors.joining(","));
		}
		return goodsName;
	}

	/**
	 * Queries all ids at once, drops rows whose alias value is null, and groups the rest by
	 * entityName followed by the row's id, joining each group's values with commas. Results go
	 * into the caller's map, which is returned. Existing keys are overwritten, and ids with no
	 * non-null value get no entry.
	 */
	public Map<String, String> getGoodsNameByIds(List<Long> ids,String entityName, String selectFields,String alias, Map<String, String> idGoodsName) {
		DynamicObjectCollection query = QueryServiceHelper.query(entityName, selectFields, new QFilter[]{new QFilter("id", "in", ids)});
		Map<String,List<DynamicObject>> listMap = query.stream().filter(s -> s.getString(alias) != null).collect(Collectors.groupingBy(a -> (entityName + a.getString("id"))));
		listMap.forEach((a,b) -> {
			idGoodsName.put(a, b.stream().map(s1 -> s1.getString(alias)).collect(Collectors.joining(",")));
		});
		return idGoodsName;
	}

	//获取已登记金额/已抵扣附加
	public BigDecimal getSignedtaxamount(DynamicObject row,DynamicObjectCollection bills) {
		if (CollectionUtils.isEmpty(bills)){
			return BigDecimal.ZERO;
		}
		// A bill matches the invoice when the bill's invoiceid and the row's id are equal as
		// strings.
		BiPredicate<DynamicObject,DynamicObject> predicate = (r,b) -> b.getString("invoiceid").equals(r.getString("id"));
		//同一张发票，可能会有代票信息、登记信息、转出信息等累加
		List<BigDecimal> collect = bills.stream().filter(b -> predicate.test(row,b)).map(f -> f.getBigDecimal("signamount")).collect(Collectors.toList());
		return collect.stream().reduce(BigDecimal.ZERO,BigDecimal::add);

	}
	/**
	 * Builds the organisation filter from the dialog's custom params. For "tax_org", a blank orgid
	 * falls back to the permitted tax organisations, and otherwise that single id is used. For
	 * "check_org", the checkorgid JSON array is read as longs, with a fallback to the permitted
	 * accounting organisations when it yields nothing. An empty id list becomes an "is not null"
	 * filter, which matches every bill whose field is set.
	 */
	public DynamicObjectCollection getBillByOrgId(Map<String, Object> customParams) {

		String mainorg = (String) customParams.get("mainorg");
		QFilter orgFilter = null;
		if ("tax_org".equals(mainorg)) {
			Object orgid = customParams.get("orgid");
			//orgid为空时，使用有权限的默认组织过滤
			List<Long> orgIds = isNullOrEmpty(orgid) ?
					getDefaultOrgIds(this.getView().getParentView(),mainorg) :
					Lists.newArrayList(Long.parseLong(orgid.toString()));
			orgFilter = orgIds.isEmpty() ? new QFilter("org","is not null",null): new QFilter("org","in",orgIds);
		} else if ("check_org".equals(mainorg)) {
			List<Long> checkorgIds = new ArrayList<>();
			Object checkorgid = customParams.get("checkorgid");
			if (checkorgid != null) {
				JSONArray jsonArray = (JSONArray)checkorgid;
				checkorgIds = jsonArray.stream().map(s -> Long.valueOf(s.toString())).collect(Collectors.toList());
			}
			checkorgIds = checkorgIds.isEmpty() ? getDefaultOrgIds(this.getView().getParentView(),mainorg) : checkorgIds;
			//根据组织筛选
			orgFilter = checkorgIds.isEmpty() ? new QFilter("checkorg","is not null",null): new QFilter("checkorg","in",checkorgIds);

		}
		// The result can be passed to getSignedtaxamount, which matches on its invoiceid and sums
		// its signamount.
		return QueryServiceHelper.query("til_in_transfer_out_bill","org,signamount,invoicecode,invoiceno,invoiceid", new QFilter[]{orgFilter});
	}
	/**
	 * Loads invoice types whose number is in the given list and returns their ids, or an empty
	 * list when none match.
	 */
	public List<Long> getInvoiceTypeId(String... number) {
		List<Long> result = new ArrayList<>();
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number", new QFilter[]{new QFilter("number", "in", number)});
		if (dynamicObjects!=null && dynamicObjects.length > 0) {
			result = Arrays.stream(dynamicObjects).map(s-> s.getLong("id")).collect(Collectors.toList());
		}
		return result;
	}

	/**
	 * Restores the old value of the first change at its row index, using the changed property's
	 * name.
	 */
	private void rollbackPropertyChange(PropertyChangedArgs args) {
		String name = args.getProperty().getName();
		ChangeData[] changeSet = args.getChangeSet();
		int rowIndex = changeSet[0].getRowIndex();
		Object oldValue = changeSet[0].getOldValue();
		this.getModel().setValue(name,oldValue,rowIndex);

	}

	/**
	 * 取权限组织
	 * @param view
	 * @param mainorg
	 */
	public List<Long> getDefaultOrgIds(IFormView view, String mainorg) {
		List<Long> orgIds = new ArrayList<>();
		// With limited permission, tax organisation ids come from bastax_taxorg records for the
		// permitted orgs, ordered by org descending, skipping records without an org. With
		// permission on all orgs, or no permission result, the ids come from the organisation
		// combo items built for til_in_transfer_out_bill.
		if("tax_org".equals(mainorg)){
			//根据界面获取有权限的税务组织
			HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
			if(EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()){
				List<Long> permOrgs = hasPermOrgResult.getHasPermOrgs();
				DynamicObject[] taxOrg = BusinessDataServiceHelper.load(
						"bastax_taxorg",
						"org",
						new QFilter[]{ new QFilter("org","in",permOrgs)},
						"org desc"
				);
				if (taxOrg.length>0){
					orgIds = Arrays.stream(taxOrg).filter(s -> s.getDynamicObject("org") != null).map(s -> s.getDynamicObject("org").getLong("id")).collect(Collectors.toList());
				}
			} else {
				List<Map<String, String>> orgList = OrgUtils.queryOrgListForInitOrgComboItems(this.getView(), new String[]{"til_in_transfer_out_bill"},  null, null);
				orgIds = orgList.stream().map(s -> Long.valueOf(s.get("id"))).collect(Collectors.toList());
			}
		}else if ("check_org".equals(mainorg)){
			//获取有权限的核算组织
			HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
			// Accounting organisations are returned only under limited permission, filtered by
			// duty "10". Otherwise, as for any other mainorg, the list stays empty, which
			// getBillByOrgId turns into a not-null filter.
			if(EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()){
				orgIds = OrgUnitServiceHelper.filterOrgDuty(hasPermOrgResult.getHasPermOrgs(), "10");
			}
		}
		return orgIds;
	}
	//检测是否为空
	public boolean isNullOrEmpty( Object orgId) {
		// Treats a value whose string form is empty as missing, just like null.
		return orgId == null || StringUtil.isEmpty(orgId.toString());
	}


	/**
	 * Called from afterCreateNewData to fill the grid.
	 */
	public abstract void initQueryData();

	public abstract QFilter[] buildQFilter();

	/**
	 * 发票登记类型
	 */
	public abstract InvoiceSignTypeEnum getInvoiceSignType();
}
