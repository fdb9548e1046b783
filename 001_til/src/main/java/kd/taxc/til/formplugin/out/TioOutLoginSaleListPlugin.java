/*
 * Drives a list of til_sale records under a dashboard with two sets of panels. Three panels show
 * today's record count, amount and tax amount, and three show the current month's largest
 * sale-type totals. Board figures come from direct queries limited to the chosen organizations,
 * and the ids behind each panel are kept in the page cache as comma-joined strings. Clicking a
 * panel replaces the list filter with an id filter built from those cached ids, and setFilter and
 * refresh reapply it later. Toolbar add, delete, import and export open other forms whose close
 * callbacks rebuild the board and the list.
 */
package kd.taxc.til.formplugin.out;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.KdToolUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.til.formplugin.out.bean.TotalBean;
import kd.taxc.til.formplugin.out.enums.OutSaleTypeEnum;
import kd.taxc.til.formplugin.tio.TioCheckCertListPlugin;
import kd.taxc.til.formplugin.utils.SelectStyleUtil;
import kd.taxc.til.formplugin.utils.TilOrgUtil;

/**
 * State shared across events lives in the page cache. selectedflexkey is read as the key of the
 * selected panel, verifyOrg holds the comma-joined org ids last used for the board, and isFirst
 * marks that the filter container was already initialised once. todayids and top1flexids to
 * top3flexids hold the record ids behind each panel.
 */
public class TioOutLoginSaleListPlugin extends AbstractListPlugin implements HyperLinkClickListener, RowClickEventListener {

	private static final String FILTER_CONTAINER_AP = "filtercontainerap";
	private static final String BILL_LIST_AP = "billlistap";
	private static final String LOGIN_COUNT_FLEX = "logincountflex";
	private static final String LOGIN_TAX_TOTAL_FLEX = "logintaxtotalflex";
	private static final String LOGIN_TOTAL_FLEX = "logintotalflex";
	private static final String TOP_1_FLEX = "top1flex";
	private static final String TOP_2_FLEX = "top2flex";
	private static final String TOP_3_FLEX = "top3flex";
	/**
	 * Cache key for the ids of records created today; all three today panels share it.
	 */
	private static final String TODAY_IDS = "todayids";
    private static Log LOGGER = LogFactory.getLog(TioCheckCertListPlugin.class);
	
	@Override
	public void registerListener(EventObject e) {
		// Toolbar items go to itemClick, and the six panels go to click.
		addItemClickListeners(new String[]{"toolbarap"});
		addClickListeners(new String[]{LOGIN_COUNT_FLEX,LOGIN_TAX_TOTAL_FLEX,LOGIN_TOTAL_FLEX});
		addClickListeners(new String[]{TOP_1_FLEX,TOP_2_FLEX,TOP_3_FLEX});
	}

	/**
	 * With no organization given, initBoard falls back to getDefaultOrgIds, so the first board
	 * covers the user's permitted organizations, or all of them when nothing restricts the user.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		//初始化仪板
		initBoard(null);
	}
	
	
	@Override
    public void initialize() {
        // The filter container takes its fields from the til_sale form, and its init, search and
        // F7 events are routed to this class's handlers.
        FilterContainer filterContainer = this.getView().getControl(FILTER_CONTAINER_AP);
        filterContainer.setBillFormId("til_sale");
        filterContainer.addFilterContainerInitListener(event -> this.filterContainerInit(event));
        filterContainer.addSearchClickListener(event -> this.filterSearchClickEvent(event));
        filterContainer.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);
        BillList billList = this.getControl(BILL_LIST_AP);
        //设置过滤条件
        billList.addSetFilterListener(this::setFilter);
        billList.addHyperClickListener(this::hyperLinkClick);
    }
	
	/**
	 * setFilter(过滤)
	 *
	 * @param e
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		// After the standard filters, a selected panel narrows the list to the ids cached for it.
		// With no panel selected, only the standard filters apply.
		super.setFilter(e);
		String selectFlexKey = getPageCache().get("selectedflexkey");
		if(EmptyCheckUtils.isNotEmpty(selectFlexKey)){
			String cacheKey = null;
			if(LOGIN_COUNT_FLEX.equalsIgnoreCase(selectFlexKey)||LOGIN_TAX_TOTAL_FLEX.equalsIgnoreCase(selectFlexKey)||LOGIN_TOTAL_FLEX.equalsIgnoreCase(selectFlexKey)){
				cacheKey = TODAY_IDS;
			}else if(selectFlexKey.startsWith("top") && selectFlexKey.length()>6){
				cacheKey = "top"+selectFlexKey.substring(3,4)+"flexids";
			}
			String ids = getPageCache().get(cacheKey);
			// A missing or empty id string becomes id in (-1), so the list is limited to that
			// single id instead of being left unfiltered.
			QFilter qFilter = new QFilter("id", "in", EmptyCheckUtils.isEmpty(ids)? Collections.singletonList(-1L): KdToolUtils.stringToLong(ids.split(",")));
			e.getQFilters().add(qFilter);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		// Keys are matched case-insensitively, and unknown toolbar keys do nothing.
		if("add".equalsIgnoreCase(itemKey)){
			openBill(null);
		}else if("delete".equalsIgnoreCase(itemKey)){
			delete();
		}else if("import".equalsIgnoreCase(itemKey)){
			importData();
		}else if("export".equalsIgnoreCase(itemKey)){
			exportData();
		}else if("refresh".equalsIgnoreCase(itemKey)){
			refresh();
		}
	}
	
	 /**
     * 跳转到导出界面
     */
    private void exportData() {
        // 1.build arguments
        FormShowParameter showParameter = new FormShowParameter();
        // Opens the export progress form modally for til_sale.
        showParameter.setFormId("bos_exportdataprogress");
        showParameter.setCustomParam("BillFormId", "til_sale");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("entitynumber", "til_sale");
        showParameter.setCustomParam("entityname",ResManager.loadKDString("视同销售登记","TioOutLoginSaleListPlugin_0",
				"taxc-til-formplugin",new Object[0]));
        // 2.return call back
        showParameter.setCloseCallBack(new CloseCallBack(this, "closeimport"));
        // 3.showForm
        getView().showForm(showParameter);

    }

	private void importData() {
		// 1.build arguments
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_importstart");

        showParameter.setCustomParam("BillFormId", "til_sale");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // 2.import plugins
        List<Map<String, Object>> plugins = new ArrayList<>();
        // Registers TioSaleImportPlugin as an enabled plugin that the import form runs.
        HashMap<String, Object> map = new HashMap<>();
        map.put("Enabled", Boolean.TRUE);
        map.put("ClassName", TioSaleImportPlugin.class);
        plugins.add(map);
        showParameter.setCustomParam("ListName",ResManager.loadKDString("视同销售","TioOutLoginSaleListPlugin_1",
        		"taxc-til-formplugin",new Object[0]));
        showParameter.setCustomParam("plugins", plugins);

        // 3.return call back
        showParameter.setCloseCallBack(new CloseCallBack(this, "closeimport"));

        // 4.showForm
        getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionid = closedCallBackEvent.getActionId();
        // til_sale comes from openBill and closeimport from import and export, so closing any of
        // these forms rebuilds the board and the list.
        if ("til_sale".equalsIgnoreCase(actionid) || "closeimport".equalsIgnoreCase(actionid)) {
            refresh();
        }
	}

	private void refresh() {
		// The selected panel key is read first so that, once the board is rebuilt, the list can be
		// re-filtered to that panel's fresh ids.
		String selkey = getPageCache().get("selectedflexkey");
		// A null or blank verifyOrg makes initBoard use the default organizations.
		initBoard(getPageCache().get("verifyOrg"));
		if(EmptyCheckUtils.isNotEmpty(selkey)){
			if(LOGIN_COUNT_FLEX.equalsIgnoreCase(selkey)||LOGIN_TAX_TOTAL_FLEX.equalsIgnoreCase(selkey)||LOGIN_TOTAL_FLEX.equalsIgnoreCase(selkey)){
				displayBillList(TODAY_IDS);
			}else if(TOP_1_FLEX.equalsIgnoreCase(selkey)||TOP_2_FLEX.equalsIgnoreCase(selkey)||TOP_3_FLEX.equalsIgnoreCase(selkey)){
				// The panel key plus "ids" is the cache key doInitTopBoard wrote, e.g. top3flex
				// becomes top3flexids.
				displayBillList(selkey+"ids");
			}
		}else{
			//无侧边栏被点击，清空已选数据
			BillList billList = this.getControl(BILL_LIST_AP);
			// Selection is cleared so rows shown before the rebuild do not stay selected.
			billList.clearSelection();
        	billList.refresh();
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer to the confirm opened by delete() proceeds; the callback id must match
        // the one set there.
        if ("delete".equals(messageBoxClosedEvent.getCallBackId())&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
            //删除选中数据
            BillList billList = this.getControl(BILL_LIST_AP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Deletion goes by the primary keys of every selected row in one call.
            Object[] pkids = selectedRows.getPrimaryKeyValues();
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("til_sale"), pkids);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功","TioOutLoginSaleListPlugin_4",
					"taxc-til-formplugin",new Object[0]));
            // Entry state and selection are cleared before refresh, so removed rows are not still
            // referenced.
            billList.clearEntryState();
            billList.clearSelection();
            //刷新页面
            refresh();
        }
	}
	
	
	private void delete() {
		BillList billList = getControl(BILL_LIST_AP);
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		 // With nothing selected, a tip is shown and no confirm is opened.
		 if (null == selectedRows || selectedRows.size() == 0) {
			 this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","TioOutLoginSaleListPlugin_2",
						"taxc-til-formplugin",new Object[0]));
	         return;
		 }
		 ConfirmCallBackListener callBack = new ConfirmCallBackListener("delete", this);
         this.getView().showConfirm(ResManager.loadKDString("删除后将无法恢复，确定删除?","TioOutLoginSaleListPlugin_5",
					"taxc-til-formplugin",new Object[0]),
                 MessageBoxOptions.YesNo, callBack);
	}

	private void openBill(Object pkValue) {
		BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("til_sale");
        // A null key opens a blank bill. Any other key opens that bill in edit mode, with the key
        // also used as the page id.
        if (pkValue == null) {
            // 新建
            parameter.setBillStatus(BillOperationStatus.ADDNEW);
        } else {
            // 编辑/查看
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setBillStatus(BillOperationStatus.EDIT);
            parameter.setPageId(String.valueOf(pkValue));
            parameter.setPkId(pkValue);
        }
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The callback id til_sale is what closedCallBack checks to refresh after the bill closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "til_sale");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
	}
	 
	 /**
     * 过滤搜索按钮
     * @param searchClickEvent
     */
    private void filterSearchClickEvent(SearchClickEvent searchClickEvent) {
    	BillList billList = this.getView().getControl("billlistap");
        Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
        // 自定义条件
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        // 方案条件
        List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
        // 快速条件
        List<Map<String, List<Object>>> fastlist = map.get("fastfilter");
        // Each filter group (fast, custom and scheme) is turned into its own parameter by the
        // filter model.
        FilterParameter fastFilterParameter = searchClickEvent.getFilterModel().getFastFilterParameter(fastlist);
        List<QFilter> fastQFilterList = fastFilterParameter.getQFilters();
        FilterParameter commonFilterParameter = searchClickEvent.getFilterModel().getCommonFilterParameter(customlist);
        List<QFilter> commonQFilterList = commonFilterParameter.getQFilters();

        FilterParameter schemaFilterParameter = searchClickEvent.getFilterModel().getSchemeFilterParameter(schemelist);
        List<QFilter> schemaQFilterList = schemaFilterParameter.getQFilters();

        // Common and scheme QFilters are appended to the fast parameter's own list. That one
        // parameter therefore carries all three groups and is set on the list.
        fastQFilterList.addAll(commonQFilterList);
        fastQFilterList.addAll(schemaQFilterList);

        // 组织权限进行过滤
        QFilter orgFilter = getOrgFilter(commonQFilterList,billList.getFilterParameter().getQFilters());
        if (EmptyCheckUtils.isNotEmpty(orgFilter)) {
        	fastQFilterList.add(orgFilter);
        }
        billList.setFilterParameter(fastFilterParameter);
        billList.clearSelection();
        //刷新页面
        billList.refresh();
    }
    
    /**
     * Returns null when the common filter already holds an org.id condition. Otherwise it reuses
     * the last org condition found in the list's current filter parameter.
     */
    private QFilter getOrgFilter(List<QFilter> commonQFilterList, List<QFilter> qFilters) {
        // 不需要再加组织筛选条件
        for (QFilter qFilter : commonQFilterList) {
            if (qFilter.getProperty().equalsIgnoreCase("org.id")) {
                return null;
            }
        }
        // 没有组织筛选条件，就需要从列表本身筛选项中获取组织条件
        for (int i = qFilters.size()-1; i >=0; i--) {
            if (qFilters.get(i).getProperty().equalsIgnoreCase("org")) {
            	QFilter qFilter = qFilters.get(i);
            	Object val = qFilter.getValue();
            	if(null!=val && val instanceof List){
            		// Values are converted through their string form to Long, e.g. "100" becomes
            		// 100L, so the in filter compares ids as numbers. The existing QFilter is
            		// changed in place and then returned.
            		qFilter.__setValue(((List)val).stream().map(v->Long.parseLong(String.valueOf(v))).collect(Collectors.toList()));
            	}
                return qFilters.get(i);
            }
        }
        return null;
    }
    
    
    private void filterContainerInit(FilterContainerInitEvent event) {
        // 注入多选组织过滤项
        List<FilterColumn> filterColumnList = event.getCommonFilterColumns();
        CommonFilterColumn orgColumn = null;
        // If several columns start with org., the last one is used.
        for (FilterColumn column : filterColumnList) {
            if (column.getFieldName().startsWith("org.")) {
                orgColumn = (CommonFilterColumn) column;
            }
        }
        
        // Reinitialising the container drops any panel selection and its style, so setFilter stops
        // adding a panel id filter.
        String oldselectflexkey = getPageCache().get("selectedflexkey");
        if(EmptyCheckUtils.isNotEmpty(oldselectflexkey)){
        	getPageCache().remove("selectedflexkey");
        	SelectStyleUtil.cancelSelect(oldselectflexkey, this.getView());
        }
        QFilter qFilter = null; 
        List<Long> allrightorgids = new ArrayList<Long>();
        if (orgColumn != null) {
            // The org column becomes a multi-select list of the permitted organizations. When that
            // list is empty, org = -1 is prepared so no organization matches.
            List<ComboItem> orgCombos = TilOrgUtil.getOrgComboItem(this.getView());
            allrightorgids  = orgCombos.stream().map(v->Long.parseLong(v.getValue())).collect(Collectors.toList());
            if(!orgCombos.isEmpty()){
            	orgColumn.setDefaultValues(Collections.emptyList());
            }else{
            	qFilter = new QFilter("org", "=", -1L);
            }
            orgColumn.setType("enum");
            orgColumn.setMulti(true);
            orgColumn.setComboItems(orgCombos);
        }
        BillList billlist = getControl(BILL_LIST_AP);
        
        // The first call only sets isFirst to a non-empty value. Reading the selection, rebuilding
        // the board and setting the list's org filter happen from the second call on.
        if (EmptyCheckUtils.isNotEmpty(getPageCache().get("isFirst"))) {
        	 String newOrgValTemp;
            try {
                // 通过反射读取已选的组织值
                Field field = CommonFilterColumn.class.getDeclaredField("selectedCommomFilterFieldValues");
                AccessibleObject.setAccessible(new AccessibleObject[]{field},true);
                List<Object> list = (List<Object>) field.get(orgColumn);
               
                // Selected organizations give org in (selection). With none selected, a board
                // already built for some organizations switches to all permitted ones. Otherwise
                // the empty selection joins to an empty string, which initBoard treats as the
                // default organizations.
                if(EmptyCheckUtils.isNotEmpty(list)){
                	qFilter = new QFilter("org", "in", list);
                	newOrgValTemp = list.stream().map(v->String.valueOf(v)).collect(Collectors.joining(","));
                }else{
                	//未选组织：已有组织缓存时用全部有权限的组织id过滤，否则直接拼接所选组织用于缓存
                	if(null != getPageCache().get("verifyOrg")){
                		qFilter = new QFilter("org", "in", allrightorgids);
                		newOrgValTemp = allrightorgids.stream().map(v->String.valueOf(v)).collect(Collectors.joining(","));
                	}else{
                		newOrgValTemp = list.stream().map(v->String.valueOf(v)).collect(Collectors.joining(","));
                	}
                }
                String oldOrgVal = getPageCache().get("verifyOrg");
                // The board is rebuilt only when verifyOrg is unset or holds a different set of
                // ids. For example, a cached 1,2 and a new 2,1 count as the same, and nothing is
                // rebuilt.
                if(EmptyCheckUtils.isEmpty(oldOrgVal)){
                	getPageCache().put("verifyOrg", newOrgValTemp);
                	initBoard(newOrgValTemp);
                }else if(EmptyCheckUtils.isNotEmpty(oldOrgVal) &&  !isSameOrg(newOrgValTemp,oldOrgVal)){
                	 initBoard(newOrgValTemp);
                	getPageCache().put("verifyOrg", newOrgValTemp);
                }
                //设置列表组织过滤条件
                billlist.getFilterParameter().setFilter(qFilter);
            }catch(NoSuchFieldException | SecurityException| IllegalArgumentException| IllegalAccessException e) {
            	// On a reflection failure the error is logged, and neither the board nor the list
            	// filter is changed.
            	LOGGER.error(ResManager.loadKDString("获取多选组织失败","TioOutLoginSaleListPlugin_3",
						"taxc-tctb-formplugin",new Object[0]), e);
            }
        }else {
            getPageCache().put("isFirst", "false11");
        }
    }
    
    /**
     * 两组组织是相同组织
     * @param newOrgValTemp
     * @param oldOrgVal
     * @return
     */
    private boolean isSameOrg(String newOrgValTemp, String oldOrgVal) {
    	// Both sides are split on commas and deduplicated, so order and repeats do not matter.
    	List<String> newOrgList = Arrays.stream(newOrgValTemp.split(",")).distinct().collect(Collectors.toList()); 
		List<String> oldOrgList = Arrays.stream(oldOrgVal.split(",")).distinct().collect(Collectors.toList());
		// A string made only of commas splits into no elements, and that counts as a different
		// set.
		if(EmptyCheckUtils.isEmpty(newOrgList) || EmptyCheckUtils.isEmpty(oldOrgList)){
    		return false;
    	}
    	if(newOrgList.size() != oldOrgList.size()){
    		return false;
    	}
    	// Since both lists are duplicate-free and equal in size, a union no larger than the old
    	// list means every new id is already in it. For example, 1,2 against 1,3 gives a union of
    	// three and returns false.
    	List<String> list = Stream.of(newOrgList, oldOrgList)
			.flatMap(Collection::stream)
			.distinct()
			.collect(Collectors.toList());
		if(list.size() == oldOrgList.size()){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
	}
	
	/**
	 * 默认组织：无全部组织权限时返回有权限的组织，否则返回null
	 */
	public List<Long> getDefaultOrgIds() {
		// A null return means the user holds permission on every organization, and initBoard then
		// queries without an org filter.
		HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        if(!hasPermOrgResult.hasAllOrgPerm()){
            return hasPermOrgResult.getHasPermOrgs();
        }
        return null;
	}
	
	/**
	 * 初始化仪板 
	 * @param newOrgValTemp  组织id
	 */
	private void initBoard(String newOrgValTemp) {
		List<Long> orgids;
		// Null or blank input uses the default organizations; anything else is split on commas
		// into Long ids.
		if(null == newOrgValTemp || newOrgValTemp.trim().length() == 0){
			orgids = getDefaultOrgIds();
		}else{
			orgids = KdToolUtils.stringToLong(newOrgValTemp.split(","));
		}
		// A null id list leaves the filter null, and the board queries then cover all
		// organizations.
		QFilter orgFilter = null ==orgids ? null: new QFilter("org", "in", orgids); 
		//初始化仪板-当天
		initToDayBoard(orgFilter);
		//初始化仪板-top3
		initTopBoard(orgFilter);
	}
	
	/**
	 * 初始化仪板-top3
	 */
    private void initTopBoard(QFilter orgFilter) {
		//条件
		QFilter createDateS = new QFilter("postdate", ">=", DateUtils.getFirstDateOfMonth(new Date()));
		// postdate between the first and last day of the current month bounds the top-three query,
		// both dates taken from new Date().
		QFilter createDateE = new QFilter("postdate", "<=", DateUtils.getLastDateOfMonth(new Date()));
		// The org filter is added to the query only when one exists.
		DynamicObjectCollection dynamicObjects = null ==orgFilter ?  QueryServiceHelper.query("til_sale","id,amount,saletype",new QFilter[] {createDateE,createDateS})
				: QueryServiceHelper.query("til_sale","id,amount,saletype",new QFilter[] {orgFilter,createDateE,createDateS});
		doInitTopBoard(dynamicObjects);
	}
    
    private void doInitTopBoard(DynamicObjectCollection dynamicObjects) {
    	//合计大小
    	Comparator<TotalBean>	 comparator = (a,b) ->{
    		// Each comparison re-sums the amounts of both groups, and a larger total sorts first.
    		BigDecimal aTotal = a.getDynamicObjectList().stream().map(v->v.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    		BigDecimal bTotal = b.getDynamicObjectList().stream().map(v->v.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    		if(aTotal.compareTo(bTotal)>0){
    			return -1;
    		}else if(aTotal.compareTo(bTotal)<0){
    			return 1;
    		}
    		//金额一样，取视同销售类型排序
        	String acode = OutSaleTypeEnum.getEnumByCode(a.getSaleType()).getCode();
        	// On equal totals, the sale type's code parsed as an integer decides, and the smaller
        	// code goes first; e.g. codes 2 and 5 put 2 ahead.
        	String bcode = OutSaleTypeEnum.getEnumByCode(b.getSaleType()).getCode();
        	Integer acodei = Integer.parseInt(acode);
        	Integer bcodei = Integer.parseInt(bcode);
        	if(acodei > bcodei){
        		return 1;
        	}else{
        		return -1;
        	}
    	};
		//按视同销售类型分组，取合计金额前三
    	List<TotalBean> totalBeanList = dynamicObjects.stream().collect(Collectors.groupingBy(k->k.getString("saletype")))
			.entrySet()
			.stream()
			.map(m-> new TotalBean(m.getValue().size(),m.getKey(),m.getValue()))
			.sorted(comparator)
			.limit(3)
			.collect(Collectors.toList());
		
   
		//缓存已取用的类型
    	List<String> names = new ArrayList<>(10);
		// The month's records are grouped by saletype, sorted by the comparator and cut to three.
		// Each ranked group fills its slot: top{n}name shows the type name, top{n}total the summed
		// amount, and top{n}flexids caches the group's ids for panel clicks.
		for(int i=0;i<totalBeanList.size();i++) {
			Label label= getControl("top"+(i+1)+"name");
			String name = OutSaleTypeEnum.getEnumByCode(totalBeanList.get(i).getSaleType()).getName();
			// Names already shown are remembered so the filler slots do not repeat them.
			names.add(name);
			label.setText(name);
			getModel().setValue("top"+(i+1)+"total", totalBeanList.get(i).getDynamicObjectList().stream().map(v->v.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add));
			getPageCache().put("top"+(i+1)+"flexids", totalBeanList.get(i).getDynamicObjectList().stream().map(v->v.getString("id")).collect(Collectors.joining(",")));
		}
		
		int index = 0;
		// Slots after the ranked groups are filled with placeholders. With one group,
		// firstEmptySlot is 2, so slots 2 and 3 are filled.
		int firstEmptySlot = names.size()+1;
		for(int i=firstEmptySlot;i<4;i++) {
			
			Label label= getControl("top"+(i)+"name");
			// Placeholders take enum constants in declaration order and skip any name already
			// shown. index is not reset between slots, so later slots continue from earlier ones.
			String name = OutSaleTypeEnum.values()[index].getName();
			//去除已有的重新获取
			while(names.contains(name)){
				index++;
				name = OutSaleTypeEnum.values()[index].getName();
			}
			names.add(name);
			label.setText(name);
			getModel().setValue("top"+(i)+"total", BigDecimal.ZERO);
			// Caching -1 makes a click on a placeholder slot filter the list to id -1.
			getPageCache().put("top"+(i)+"flexids", "-1");
		}
	}

    /**
     * 组织过滤
     */
	@Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
        // Only organization F7 lookups are restricted.
        if ("bos_org".equals(args.getRefEntityId())) {
            HasPermOrgResult result = PermissionUtils.getAllPermOrgs(this.getView());
            // A null result or full organization permission leaves the lookup unrestricted.
            if (result == null || result.hasAllOrgPerm()) {
                return;
            }
            OrgUtils.addFilterByConditionBeforeF7Select(args, this.getView(), new String[]{"til_sign_ticket"}, null, null);
        }

    }
	 
	 /**
     * 初始化仪板-当前
     */
	private void initToDayBoard(QFilter orgFilter) {
		//条件
		QFilter createDateS = new QFilter("createdatefield", ">=", DateUtils.getDayFirst(new Date()));
		// createdatefield between the start and end of the current day bounds the today query.
		QFilter createDateE = new QFilter("createdatefield", "<=", DateUtils.getDayLast(new Date()));
		DynamicObjectCollection dynamicObjects = null ==orgFilter ? QueryServiceHelper.query("til_sale","id,amount,taxamount",new QFilter[] {createDateE,createDateS})
				: QueryServiceHelper.query("til_sale","id,amount,taxamount",new QFilter[] {orgFilter,createDateE,createDateS});
		doInitToDayBoard(dynamicObjects);
	}
	
	private void doInitToDayBoard(DynamicObjectCollection dynamicObjects) {
		// Sums start at zero, so with no rows the count and both totals show zero.
		BigDecimal total = BigDecimal.ZERO;
		BigDecimal taxTotal = BigDecimal.ZERO;
		List<String> ids = new ArrayList<>(10);
		for(DynamicObject dynamicObject:dynamicObjects) {
			ids.add(dynamicObject.getString("id"));
			// addObject adds each row's raw field value to the running BigDecimal total.
			total = BigDecimalUtil.addObject(total, dynamicObject.get("amount")); 
			taxTotal = BigDecimalUtil.addObject(taxTotal, dynamicObject.get("taxamount")); 
		}
		getModel().setValue("logincount", dynamicObjects.size());
		getModel().setValue("logintotal", total);
		getModel().setValue("logintaxtotal", taxTotal);
		// With no rows the joined string is empty, and displayBillList then filters on id -1.
		getPageCache().put(TODAY_IDS, ids.stream().collect(Collectors.joining(",")));
    }

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		 BillList billList = this.getControl(BILL_LIST_AP);
		 ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();
		 // The hyperlink opens the clicked row's bill in edit mode through openBill.
		 openBill(listSelectedRow.getPrimaryKeyValue());
	}

	@Override
	public void click(EventObject evt) {
		// The clicked control's key identifies which panel was clicked.
		String key = ((Control)evt.getSource()).getKey();
		if(EmptyCheckUtils.isNotEmpty(getPageCache().get("selectedflexkey"))) {
			String oldselectflexkey = getPageCache().get("selectedflexkey");
			//如果 老的和新的不一样，则取消老的，选择新的，否则保持不变
			if(!oldselectflexkey.equalsIgnoreCase(key)) {
				//取消老的
				SelectStyleUtil.cancelSelect(oldselectflexkey,this.getView());
				//选中新的
				SelectStyleUtil.select(key, this.getView());
			}
		}else{
			//新选中
			SelectStyleUtil.select(key, this.getView());
		}
		
		// Today panels share one id set, and top panels use their own key plus "ids".
		if(LOGIN_COUNT_FLEX.equalsIgnoreCase(key)||LOGIN_TAX_TOTAL_FLEX.equalsIgnoreCase(key)||LOGIN_TOTAL_FLEX.equalsIgnoreCase(key)){
			displayBillList(TODAY_IDS);
		}else if(TOP_1_FLEX.equalsIgnoreCase(key)||TOP_2_FLEX.equalsIgnoreCase(key)||TOP_3_FLEX.equalsIgnoreCase(key)){
			displayBillList(key+"ids");
		}
		
	}

	private void displayBillList(String cacheKey) {
		String ids = getPageCache().get(cacheKey);
		// Empty cached ids become id in (-1), as in setFilter.
		QFilter qFilter = new QFilter("id", "in", EmptyCheckUtils.isEmpty(ids)? Collections.singletonList(-1L): KdToolUtils.stringToLong(ids.split(",")));
		BillList billList = getControl(BILL_LIST_AP);
		
    	// Existing filter rows and QFilters are cleared first, so the panel's id filter replaces
    	// search and org conditions instead of combining with them.
    	billList.getFilterParameter().getFilters().clear();
    	billList.getFilterParameter().getQFilters().clear();
    	billList.getFilterParameter().setFilter(qFilter);
    	
    	FilterParameter filterParameter = billList.getFilterParameter();
        //过滤条件
        billList.setFilterParameter(filterParameter);
		//刷新页面
        billList.refresh();
	}
	
}
