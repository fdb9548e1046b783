/*
 * Runs voucher generation, deletion and preview for source bills and opens the resulting
 * general-ledger vouchers. doVoucherOperation is the entry point: preview goes to
 * doPreviewVoucher, while other keys are executed directly as operations. Preview first checks for
 * already built vouchers and asks the user through a confirm box answered under voucher_callback,
 * carrying the voucher ids as JSON. Only when none exist does it run the preview operation and
 * open the result from the gl app cache. A successful generate opens the vouchers found through
 * ai_daptracker, and traceVoucher opens given voucher ids as one bill or a filtered list.
 */
package kd.taxc.til.formplugin.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class VoucherUtils {

	/**
	 * Callback id of the confirm box shown when preview is requested for bills that already have
	 * vouchers; the plugin passed as callbackObj receives the answer under this id.
	 */
	private final static String VOUCHER_CALLBACK = "voucher_callback";
	/**
	 * 凭证生成、删除、预览操作
	 * 
	 * @return 非预览操作执行成功时返回true
	 */
	public static boolean doVoucherOperation(String itemKey, String entitynumber, Set<Object> billIds,
			List<Object> pklist, IFormView view, IFormPlugin callbackObj) {
		if (VoucherOperationEnum.PREVIEW_VOUCHER.getOperationKey().equals(itemKey)) {
			// 凭证预览
			doPreviewVoucher(itemKey, pklist, billIds, entitynumber, view, callbackObj);

			return false;
		}

		// Any key other than preview, including tracevoucher, is executed as an operation on the
		// entity, using pklist as primary keys and default options.
		OperationResult result = OperationServiceHelper.executeOperate(itemKey, entitynumber, pklist.toArray(),
				OperateOption.create());

		if (!result.isSuccess()) {
			// 生成、删除凭证失败提示
			view.showOperationResult(result);
			return false;
		} 

		// pklist drives the operation, while billIds drives the lookup of the generated vouchers.
		if (VoucherOperationEnum.GENERATE_VOUCHER.getOperationKey().equals(itemKey)) {
			// 生成凭证成功后查看凭证
			showVoucherView(result, billIds, entitynumber, view);
		}
		
		if (VoucherOperationEnum.DELETE_VOUCHER.getOperationKey().equals(itemKey)) {
			// 删除凭证成功
			view.showSuccessNotification(ResManager.loadKDString("删除凭证成功。", "VoucherUtils_0", "taxc-til-formplugin", new Object[0]));
		}

		return true;
	}

	private static void doPreviewVoucher(String itemKey, List<Object> pklist, Set<Object> billIds, String entitynumber,
			IFormView view, IFormPlugin callbackObj) {
		// 查询是否有生成的凭证并提示
		Set<Long> voucherids = DapVoucherUtil.getBuildVch(billIds, entitynumber);
		// Already built vouchers take priority: the preview operation is not run and the user is
		// asked instead.
		if(voucherids != null && voucherids.size() != 0) { //已生成的凭证展示提示表单
			showTipVoucherForm(voucherids,view,callbackObj);
			return ;
		}
		
		OperateOption option = OperateOption.create();
		// showPreVoucher later reads the gl app cache under keys built from this same page id.
		option.setVariableValue("previewpageid", view.getPageId());
		OperationResult result = OperationServiceHelper.executeOperate(itemKey, entitynumber, pklist.toArray(), option);

		if (!result.isSuccess()) {
			// 凭证预览失败提示
			view.showOperationResult(result);
			return;
		} else {
			// 预览凭证成功
			showPreVoucher(view);
		}
	}

	private static void showTipVoucherForm(Set<Long> voucherids,IFormView view, IFormPlugin callbackObj) {
		
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(VOUCHER_CALLBACK, callbackObj);

		Map<Integer, String> btnNameMaps = new HashMap<>();
		btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
				ResManager.loadKDString("取消", "VoucherUtils_1", "taxc-til-formplugin", new Object[0]));
		btnNameMaps.put(MessageBoxResult.Yes.getValue(),
				ResManager.loadKDString("确认", "VoucherUtils_2", "taxc-til-formplugin", new Object[0]));

		MessageBoxOptions options = MessageBoxOptions.OKCancel;

		String msg = ResManager.loadKDString("凭证已生成，是否继续联查凭证?", "VoucherUtils_3", "taxc-til-formplugin", new Object[0]);
		// The voucher ids travel as a JSON string in the confirm's custom value; captions are
		// mapped for the Cancel and Yes results.
		view.showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps,
				SerializationUtils.toJsonString(voucherids));

	}

	/**
	 * 凭证联查,显示为列表或表单
	 */
	public static void traceVoucher(Set<Long> voucherids, IFormView view) {
		if(voucherids != null && voucherids.size() != 0) {
			// Exactly one id opens the voucher bill itself; two or more open the voucher list
			// filtered to those ids.
			if (voucherids.size() == 1) {
				DataSet ds;
				long billId = voucherids.iterator().next();
				BillShowParameter showParameter = new BillShowParameter();
				showParameter.setPkId(billId);
				showParameter.setFormId("gl_voucher");
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				// orgId stays 0 when no voucher row matches the id, and the permission check then
				// runs against organization 0.
				long orgId = 0;
				ds = QueryServiceHelper.queryDataSet("TraceVoucher_queryvoucher", "gl_voucher", "org",
						new QFilter[] { new QFilter("id", "=", billId) }, null);
				// The finally block closes the DataSet in every case and attaches any close error
				// as suppressed to an exception raised while reading.
				Throwable primaryException = null;
				try {
					Iterator<Row> rowIterator = ds.iterator();
					while(rowIterator.hasNext()) {
						Row row = rowIterator.next();
						orgId = row.getLong("org");
					}
				} catch (Throwable t) {
					primaryException = t;
					throw t;
				} finally {
					if(ds != null) {
						if(primaryException != null) {
							try {
								ds.close();
							} catch (Throwable suppressed) {
								primaryException.addSuppressed(suppressed);
							}
						}

						else
							ds.close();
					}
				}
				long userId = Long.parseLong(RequestContext.get().getUserId());
				// A result of 1 from the permission check on the voucher's organization opens it
				// in edit status; any other result opens it read-only.
				int permission = PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, "83bfebc8000017ac",
						"gl_voucher", "4715a0df000000ac");
				if (permission == 1)
					showParameter.setStatus(OperationStatus.EDIT);
				else
					showParameter.setStatus(OperationStatus.VIEW);
				view.showForm(showParameter);
			} else {
				ListShowParameter showParameter = new ListShowParameter();
				showParameter.setBillFormId("gl_voucher");
				List<QFilter> qFilters = new ArrayList<QFilter>();
				qFilters.add(new QFilter("id", "in", voucherids));
				showParameter.getListFilterParameter().setQFilters(qFilters);
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setShowFilter(false);
				showParameter.setShowQuickFilter(false);
				showParameter.getCustomParams().put("org", "");
				showParameter.getCustomParams().put("booktype", "");
				view.showForm(showParameter);
			}
			return ;
		}
		
		// Reached only for a null or empty id set.
		view.showTipNotification(ResManager.loadKDString("单据没有关联的凭证", "VoucherUtils_4", "bos-ext-fi", new Object[0]));
	}


	/**
	 * 查看凭证
	 */
	private static void showVoucherView(OperationResult opResult, Set<? extends Object> sourceId, String entitynumber,
			IFormView view) {
		// A null sourceId returns without any message.
		if(sourceId != null) {
			List<QFilter> filterList = new ArrayList<QFilter>();
			filterList.add(new QFilter("sourcebillid", "in", sourceId));
			DapVoucherUtil.addBillTypeFilter(entitynumber, filterList);
			DynamicObject[] daptrackers = BusinessDataServiceHelper.load("ai_daptracker",
					"voucherid,booktype", filterList.toArray(new QFilter[] {}));
			// With no tracker rows, the operation's own message replaces the default no-template
			// text whenever it is not blank.
			if (daptrackers == null || daptrackers.length == 0) {
				String commonError = ResManager.loadKDString("生成凭证失败,没有合适的凭证模板，请检查模板适用条件等配置，或查看凭证生成报告", "VoucherUtils_5", "taxc-til-formplugin",
						new Object[] {});
				if (StringUtils.isNotBlank(opResult.getMessage())) {
					commonError = opResult.getMessage();
				}

				view.showTipNotification(commonError);
			} else {
				// booktype ends as the book type of the last tracker in the array.
				Long booktype = 0L;
				Set<Object> pks = new HashSet<>(daptrackers.length);
				for (DynamicObject tracker : daptrackers) {
					pks.add(tracker.get("voucherid"));
					booktype = tracker.getLong("booktype.id");
				}
				// Several trackers pointing at the same voucher still count as one, since pks is a
				// set.
				if (pks.size() == 1) {
					BillShowParameter showParameter = new BillShowParameter();
					Long voucherID = daptrackers[0].getLong("voucherid");

					// Entry lines are counted directly in the gl database; for example, 12000
					// entries exceed 10000, so only a notification with the voucher number is
					// shown and the bill is not opened.
					long count = DB.query(DBRoute.of("gl"),
							"select count(1) as c from t_gl_voucherentry where fid = ? ", new Object[] { voucherID },
							(resultSet) -> {
								return resultSet.next() ? resultSet.getLong("c") : 0L;
							});

					if (count > 10000) {
						String billno = DB.query(DBRoute.of("gl"),
								"select fnumber as billno from t_gl_voucher where fid = ? ",
								new Object[] { voucherID },
								(resultSet) -> {
									// Yields an empty string when the voucher row is missing, so
									// the message then shows empty brackets.
									return resultSet.next() ? resultSet.getString("billno") : "";
								});

						view.showTipNotification(String.format(ResManager.loadKDString(
								"生成凭证[%s]成功!", "VoucherUtils_6", "taxc-til-formplugin",
								new Object[] {}), billno));
						return;
					}

					showParameter.setPkId(voucherID);
					showParameter.setFormId("gl_voucher");
					showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					showParameter.setStatus(OperationStatus.EDIT);
					view.showForm(showParameter);
					// The result's message is switched off once the voucher form is opened.
					opResult.setShowMessage(false);
				} else {
					ListShowParameter showParameter = new ListShowParameter();
					showParameter.setBillFormId("gl_voucher");
					List<QFilter> qFilters = new ArrayList<QFilter>();
					
					// booktype is passed only when nonzero; otherwise putIfAbsent below sets it to
					// an empty string.
					if (booktype != 0) {
						showParameter.getCustomParams().put("booktype", booktype.toString());
					}
					
					qFilters.add(new QFilter("id", "in", pks));
					showParameter.getListFilterParameter().setQFilters(qFilters);
					showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					showParameter.setShowFilter(false);
					showParameter.setShowQuickFilter(false);
					// 输入机构 日期
					DynamicObject vch = BusinessDataServiceHelper.loadSingle(pks.iterator().next(), "gl_voucher",
							"id,org,period.id,period.begindate,period.enddate");
					showParameter.getCustomParams().put("org", "");
					showParameter.getCustomParams().putIfAbsent("booktype", "");
					DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					DynamicObject period = vch.getDynamicObject("period");
					showParameter.setCustomParam("bookeddate",
							new Object[] { sdf.format(period.get("begindate")), sdf.format(period.get("enddate")) });
					view.showForm(showParameter);
					opResult.setShowMessage(false);
				}
			}
		}
	}
	
	/**
	 * 凭证预览
	 */
	private static void showPreVoucher(IFormView view) {
		IAppCache cache = AppCache.get("gl");
		String previewVoucher = cache.get("accSys_" + view.getPageId() + "_perviewvoucher", String.class);
		// Nothing opens when the preview operation left no voucher JSON for this page.
		if (StringUtils.isNotBlank(previewVoucher)) {
			String tempId = cache.get("accSys_" + view.getPageId() + "_tempId", String.class);
			FormShowParameter form = new FormShowParameter();
			form.setFormId("ai_previewvoucher");
			form.setCustomParam("voucher", previewVoucher);
			form.setCustomParam("tempId", tempId);
			form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			form.setStatus(OperationStatus.VIEW);
			view.showForm(form);
		}
		// The preview entry is removed in both cases, so a second call for the same page finds
		// nothing until preview runs again; the tempId entry is not removed.
		cache.remove("accSys_" + view.getPageId() + "_perviewvoucher");
	}
}
