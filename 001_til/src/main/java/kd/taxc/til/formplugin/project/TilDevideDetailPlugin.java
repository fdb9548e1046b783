/*
 * Lets a user split the tax of one or more selected invoices across the prepayment projects passed
 * in by the parent form, then stores the split. The parent supplies three custom params: the total
 * to split (selectsumtax), the invoices, and a comma-separated list of project ids. On creation,
 * initEntity fills one grid row per project with a ratio derived from summed contract amounts; the
 * user may keep these (mode a), edit ratios (b) or enter amounts (c). Pressing OK validates modes
 * b and c, then saveDivideDetail replaces the stored split records for each invoice and returns
 * "save_success" to the parent.
 */
package kd.taxc.til.formplugin.project;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class TilDevideDetailPlugin extends AbstractFormPlugin {

	public static final String BTNOK = "btnok";//确定
	public static final String ENTRYENTITY = "entryentity";//分摊信息
	public static final String COMMA = ",";//逗号
	public static final String SUMTAX = "sumtax"; //分摊总额
	public static final String SELECTSUMTAX = "selectsumtax";//分摊总额
	public static final String INVOICES = "invoices";//选择发票
	/**
	 * Radio group whose value is one of the three mode codes a, b and c below.
	 */
	public static final String DIVIDE_TYPE = "radiogroupfield"; //分摊方式
	public static final String DIVIDE_TYPE_COMCTRACT = "a";//按左表合同额
	public static final String DIVIDE_TYPE_CUSTOMERATIO = "b"; //自定义比例
	public static final String DIVIDE_TYPE_AMOUNT = "c";//自定义金额
	public static final String ENTITY_DEVIDE_DETAIL = "til_devide_detail"; //发票分摊
	public static final String ENTITY_PROJECT_INFO = "tcvat_prepay_project_info";//预缴项目
	public static final String AMOUNT = "amount";//合同额
	public static final String ID = "id";
	public static final String PROJECTID = "projectid";
	public static final String PROJECT = "project"; //预缴项目
	public static final String CONTRACTAMOUNT = "contractamount";//合同额
	public static final String INTTAXAMOUNT = "inttaxamount";//分摊额
	public static final String TEXTSEQ = "textseq";
	public static final String INTAMOUNT = "intamount"; //合同金额
	public static final String FLOATRATIO = "floatratio";//分摊比例
	/**
	 * Same field key as INTTAXAMOUNT; both constants address the grid's amount column.
	 */
	public static final String INTTAXAMOUNT1 = "inttaxamount";//分摊额
	public static final String DEVICERATIO = "deviceratio";//分摊比例
	public static final String DEVIDETAX = "devidetax";//分摊额

	/**
	 * Reads the id of the project reference held on a grid row.
	 */
	public static final String PROJECT_ID = "project.id";
	public static final String INVOICEID = "invoiceid";
	public static final String TYPE = "type";//类型
	public static final String NEW_INVOICE_TYPE_ENTITY = "baseinvoicetype";
	public static final String ORG = "org";
	public static final String INVOICECODE = "invoicecode";//发票代码
	public static final String INVOICENO = "invoiceno";//发票号码
	public static final String SUMTAXAMOUNT = "sumtaxamount";//发票可分摊额
	public static final String DEVIDETYPE = "devidetype";//分摊方式
	public static final String INVOICENO1 = "invoiceno";//发票号码
	public static final String ORG1 = "org";
	public static final String TAXAMOUNT = "taxamount";

	/**
	 * Because contractentity.amount is an entry field, this projection returns one row per
	 * contract entry, which getProjectAmount then sums per project id.
	 */
	public static final String PROJECT_FILEDS = "contractentity.amount as amount,id,name,number,levytype";

	public static final String CREATETIME = "createtime";//创建时间


	/**
	 * Without this listener, click() is never called for the OK button.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		//注册点击事件
		this.addClickListeners(BTNOK);

	}

	/**
	 * When more than one invoice is passed, the control "radiofield2" is disabled.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		//初始化分摊额
		BigDecimal selectsumtax = this.getView().getFormShowParameter().getCustomParam(SELECTSUMTAX);
		if(selectsumtax != null) {
			this.getModel().setValue(SUMTAX,selectsumtax);
		}
		//列表赋值
		this.initEntity();
		//判断单据的数量
		Object selectRows = this.getView().getFormShowParameter().getCustomParam(INVOICES);
		if (selectRows != null) {
			List<DynamicObject> invoices = (List<DynamicObject>) selectRows;
			if(invoices.size() >1) {
				this.getView().setEnable(false,"radiofield2");
			}
		}
	}

	/**
	 * Switching back to mode a discards any manual edits by rebuilding the grid, and clears the
	 * dirty flag so the rebuild alone does not mark the form as changed; switching to b or c keeps
	 * the current rows.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if(DIVIDE_TYPE.equals(name)) {
			Object newValue = e.getChangeSet()[0].getNewValue();
			//切换为合同额分摊后重置分摊列表
			if(DIVIDE_TYPE_COMCTRACT.equals(newValue)) {
				this.initEntity();
				this.getModel().setDataChanged(false);
			}
		}

		//自定义比例赋值
		if(FLOATRATIO.equals(name)) {
			//判断当前的分摊方式
			Object radiogroupfield = this.getModel().getValue("radiogroupfield");
			// The amount is written to the grid's current row index, not to a row taken from the
			// change set, and is skipped when no total has been set.
			if(DIVIDE_TYPE_CUSTOMERATIO.equals(radiogroupfield)){
				int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
				Object sumtax = this.getModel().getValue(SUMTAX);
				if(sumtax != null) {
					BigDecimal sumtaxValue = (BigDecimal) sumtax;
					BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();
					// Example: a ratio of 0.3333 with a total of 100.00 gives 33.33. setScale
					// rounds half up.
					this.getModel().setValue(INTTAXAMOUNT1,newValue.multiply(sumtaxValue).setScale(2,BigDecimal.ROUND_HALF_UP),rowIndex);
				}
			}
		}

	}

	/**
	 * Mode a is not validated because its ratios come from contract amounts, so its rounded ratios
	 * may sum to 0.9999 and still be saved; on a failed check the form stays open with an error
	 * shown.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if(source instanceof Button) {
			Button btn = (Button)source;
			if(btn.getKey().equals(BTNOK)) {
				Object radiogroup = this.getModel().getValue(DIVIDE_TYPE);
				//自定义比例进行校验
				if(radiogroup.equals(DIVIDE_TYPE_CUSTOMERATIO)){
					if(!this.checkDivideRatio()) {
						return;
					}
				}else if(radiogroup.equals(DIVIDE_TYPE_AMOUNT)) {
					//自定义金额
					if(!this.checkDivideAmount()) {
						return;
					}
				}
				//进行保存
				this.saveDivideDetail(radiogroup.toString());
				this.getView().returnDataToParent("save_success");
				this.getView().close();

			}
		}

	}

	/**
	 * 保存发票分摊数据到明细表
	 * @param divideType 分摊方式
	 */
	private void saveDivideDetail(String divideType) {
		//选择的发票
		JSONArray selectRows = this.getView().getFormShowParameter().getCustomParam(INVOICES);
		int entryRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
		// Must be a non-empty comma-separated list of longs, or Long.valueOf throws before
		// anything is deleted or saved.
		String projectid = this.getView().getFormShowParameter().getCustomParam(PROJECTID);
		//转换为list
		List<Long> projectids = Arrays.stream(projectid.split(",")).map(projectIdText -> Long.valueOf(projectIdText)).collect(Collectors.toList());
		//查询工程列表合同额map
		Map<Long, Object> projectAmount = getProjectAmount(projectids);
		//要保存的数据列表
		List<DynamicObject> list = new ArrayList<>();
		List<QFilter> deleteFilter = new ArrayList<>();
		//发票类型
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number", null);
		// Keyed by invoice type number, which is how each invoice's type value is matched; two
		// types sharing a number would make toMap throw.
		Map<String, DynamicObject> invoiceTypeMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(o-> o.getString("number"), o->o));

		for (Object selectRow : selectRows) {
			JSONObject invoice = (JSONObject) selectRow;

			// One detail record is built per invoice, each carrying a copy of every grid row.
			DynamicObject divideDetail = BusinessDataServiceHelper.newDynamicObject(ENTITY_DEVIDE_DETAIL);
			BigDecimal taxamount = invoice.getBigDecimal(TAXAMOUNT);//税额

			divideDetail.set(NEW_INVOICE_TYPE_ENTITY,invoiceTypeMap.get(invoice.get(TYPE)));
			divideDetail.set(ORG,invoice.getJSONObject(ORG).get("id"));
			divideDetail.set(INVOICEID,invoice.get("id").toString());
			divideDetail.set(INVOICECODE,invoice.get(INVOICECODE));
			divideDetail.set(INVOICENO,invoice.get(INVOICENO));
			divideDetail.set(SUMTAXAMOUNT,taxamount);
			divideDetail.set(DEVIDETYPE,divideType);
			divideDetail.set(CREATETIME,new Date());

			// Records matching both invoice id and invoice type are removed below, so dividing the
			// same invoice again replaces its earlier split instead of adding to it.
			deleteFilter.add(new QFilter(INVOICEID,"=",invoice.get("id").toString()).and(new QFilter(NEW_INVOICE_TYPE_ENTITY,"=",invoiceTypeMap.get(invoice.get(TYPE)).getLong("id"))));
			//动态列表
			DynamicObjectCollection entryentity = divideDetail.getDynamicObjectCollection(ENTRYENTITY);

			//赋值分摊比例
			for (int i = 0; i < entryRowCount; i++) {
				DynamicObject entryObject = entryentity.addNew();
				DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, i);
				BigDecimal ratio =entryRowEntity.getBigDecimal(FLOATRATIO);
				Long project = entryRowEntity.getLong(PROJECT_ID);
				entryObject.set(PROJECT,project);
				entryObject.set(CONTRACTAMOUNT,projectAmount.get(project));
				//合同&比例分摊
				if(divideType.equals(DIVIDE_TYPE_COMCTRACT) || divideType.equals(DIVIDE_TYPE_CUSTOMERATIO)) {
					entryObject.set(DEVICERATIO,ratio);
					entryObject.set(DEVIDETAX,taxamount.multiply(ratio).setScale(2,BigDecimal.ROUND_HALF_UP));
				}else if (divideType.equals(DIVIDE_TYPE_AMOUNT)) {
					//金额分摊
					entryObject.set(DEVIDETAX,entryRowEntity.get(INTTAXAMOUNT));
				}
			}
			list.add(divideDetail);
		}

		//先删除 后插入
		deleteFilter.stream().reduce((q1, q2)->q1.or(q2)).ifPresent(qFilter -> DeleteServiceHelper.delete(ENTITY_DEVIDE_DETAIL,new QFilter[]{qFilter}));
		SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));

	}

	/**
	 * 校验分摊比例总和是否为100%
	 * @return 比例合计为100%时返回true
	 */
	private boolean checkDivideRatio() {
		// Works on the grid's ratios, which are fractions, so 100% is the value 1.
		DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
		BigDecimal total =BigDecimal.valueOf(0.0);
		for (DynamicObject dynamicObject : entryentity) {
			total = total.add(dynamicObject.getBigDecimal(FLOATRATIO));
		}
		// compareTo ignores scale, so 1.0000 counts as equal to 1. Example: three ratios of 0.3333
		// total 0.9999, shown as 99.99% with the "less than" text.
		if(total.compareTo(new BigDecimal(1)) != 0){
			String lessorlarge;
			if(total.compareTo(new BigDecimal(1)) < 0) {
				lessorlarge = ResManager.loadKDString("小于","TilDevideDetailPlugin_0", "taxc-tcvat-formplugin" ,new Object[0]);
			}else {
				lessorlarge = ResManager.loadKDString("大于","TilDevideDetailPlugin_1", "taxc-tcvat-formplugin" ,new Object[0]);
			}
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("分摊比例合计为【%1$s%%】,%2$s100%%,请重新输入","TilDevideDetailPlugin_2", "taxc-tcvat-formplugin" ,new Object[0])
					,total.multiply(new BigDecimal(100)).setScale(2),lessorlarge));
			return false;
		}else {
			return true;
		}
	}
	/**
	 * 校验分摊金额总和是否等于发票可分摊金额
	 * @return 金额合计相等时返回true
	 */
	private boolean checkDivideAmount() {
		// Checks that the grid amounts add up exactly to the form's total, with no rounding
		// tolerance.
		DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
		BigDecimal total =BigDecimal.valueOf(0.0);
		for (DynamicObject dynamicObject : entryentity) {
			total = total.add(dynamicObject.getBigDecimal(INTTAXAMOUNT));
		}
		BigDecimal sumtax = (BigDecimal) this.getModel().getValue(SUMTAX);
		// Example: 33.33 three times gives 99.99 against a total of 100.00, reported as less than
		// the divisible tax.
		if(total.compareTo(sumtax) != 0){
			String lessorlarge;
			if(total.compareTo(sumtax) < 0) {
				lessorlarge = ResManager.loadKDString("小于","TilDevideDetailPlugin_0", "taxc-tcvat-formplugin" ,new Object[0]);
			}else {
				lessorlarge = ResManager.loadKDString("大于","TilDevideDetailPlugin_1", "taxc-tcvat-formplugin" ,new Object[0]);
			}
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("分摊税额合计为【%1$s】,%2$s【可分摊税额】，请重新输入",
					"TilDevideDetailPlugin_4", "taxc-tcvat-formplugin" ,new Object[0]),total,lessorlarge));
			return false;
		}else {
			return true;
		}

	}

	/**
	 * 初始化列表
	 */
	private void initEntity() {
		//初始化分摊额
		BigDecimal selectsumtax = this.getView().getFormShowParameter().getCustomParam(SELECTSUMTAX);
		// With no project ids the grid is left untouched.
		String projectid = this.getView().getFormShowParameter().getCustomParam(PROJECTID);
		if(StringUtil.isNotEmpty(projectid)) {
			//转换为list
			List<Long> projectids = Arrays.stream(projectid.split(",")).map(projectIdText -> Long.valueOf(projectIdText)).collect(Collectors.toList());
			
			DynamicObjectCollection projects = this.getProjects(projectids);
			// Sum of all projects' contract amounts, used as the ratio denominator.
			BigDecimal total = BigDecimal.valueOf(0.0);

			//获取合同额map
			Map<Long, Object> projectAmount = getProjectAmount(projectids);
			//计算合同总额
			for (Object value : projectAmount.values()) {
				total = total.add((BigDecimal) value);
			}
			int entryRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
			// Rows are cleared and refilled between beginInit and endInit; updateView then redraws
			// the grid.
			this.getModel().beginInit();
			if(entryRowCount > 0){
				//清空列表
				this.getModel().deleteEntryData(ENTRYENTITY);
			}

			//新增分摊行
			int[] rows = this.getModel().batchCreateNewEntryRow(ENTRYENTITY,projects.size());
			//赋值合同额、分摊比例、分摊额（此处仅赋初始值，可手动调整）
			for (int i = 0; i < rows.length; i++){
				// Grid rows are paired with query results by position, while the contract amount
				// is looked up by project id; a project missing from the amount map keeps only its
				// sequence and project.
				int row = rows[i];
				this.getModel().setValue(TEXTSEQ,String.valueOf(row + 1),row);
				this.getModel().setValue(PROJECT,projects.get(i).get("id"),row);
				Object id = projects.get(i).get("id");
				Object amount = projectAmount.get(id);
				if(amount != null){
					this.getModel().setValue(INTAMOUNT,	amount,row);
					BigDecimal amountDecimal = (BigDecimal) amount;
					// Example: amounts 100, 200 and 300 give a total of 600 and ratios 0.1667,
					// 0.3333 and 0.5000; a zero total gives every row a ratio of 0.
					BigDecimal divide = total.compareTo(BigDecimal.valueOf(0.0)) <= 0 ?BigDecimal.ZERO:amountDecimal.divide(total,4,BigDecimal.ROUND_HALF_UP);
					this.getModel().setValue(FLOATRATIO,divide,row);
					//分摊额
					if (selectsumtax != null) {
						// Unlike the ratio-edit path, this initial amount is not rounded; with a
						// total of 60 the first row above gets 10.0020.
						BigDecimal multiply = divide.multiply(selectsumtax);
						this.getModel().setValue(INTTAXAMOUNT1,multiply,row);
					}
				}
			}
			this.getModel().endInit();
			this.getView().updateView(ENTRYENTITY);
		}
	}

	/**
	 * 获取项目列表的合同额
	 * @param projectids 项目id列表
	 * @return 项目列表
	 */
	private DynamicObjectCollection getProjects(List<Long> projectids) {
		// Without the contract entry amount, the query gives one row per project.
		return QueryServiceHelper.query(ENTITY_PROJECT_INFO,"id,name,number,levytype",new QFilter[]{new QFilter(ID,"in",projectids)});
	}

	/**
	 * 获取合同额
	 * @param projectids 项目id列表
	 * @return 项目id与合同额的map
	 */
	private Map<Long, Object> getProjectAmount(List<Long> projectids) {
		// Ids that match no project are absent from the result, so callers get null for them.
		HashMap<Long, Object> projectAmountMap = new HashMap<>();
		//按项目汇总合同额
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),ENTITY_PROJECT_INFO,PROJECT_FILEDS,new QFilter[]{new QFilter(ID,"in",projectids)},ID);
		// Collapses the per-contract-entry rows into one summed amount per project id.
		GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[]{ID}).sum(AMOUNT);
		DataSet finish = groupbyDataSet.finish();
		while (finish.hasNext()){
			Row next = finish.next();
			Long id = next.getLong(ID);
			//合同额
			BigDecimal amount = next.getBigDecimal(AMOUNT) == null?BigDecimal.ZERO: next.getBigDecimal(AMOUNT);
			projectAmountMap.put(id,amount);
		}
		// Both the grouped and the source data sets are closed once iteration ends.
		finish.close();
		dataSet.close();
		return projectAmountMap;
	}


}
