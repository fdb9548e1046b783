// Stand-in host's accounting voucher service: the operations generatevoucher, deletevoucher and previewvoucher on a
// bill create, remove or preview gl_voucher records (a debit and a credit row of the bill's tax amount, or else its
// amount, or else its entry rows' amounts), linked to the bills by ai_daptracker records (sourcebillid, voucherid,
// booktype, billtype). A preview is not saved: its JSON goes to the gl app cache under
// accSys_<previewpageid>_perviewvoucher. Tracing (tracevoucher) opens the vouchers built from bills.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public final class Vouchers {

    private static int seq;

    private Vouchers() {
    }

    /** Whether the operation type is one of the voucher operations. */
    public static boolean handles(String type) {
        return "generatevoucher".equals(type) || "deletevoucher".equals(type) || "previewvoucher".equals(type);
    }

    /** Runs a voucher operation on the bills; a bill it cannot serve is reported in the result and left alone. */
    public static void run(String type, String entity, DynamicObject[] bills, OperateOption option, OperationResult result) {
        List<DynamicObject> vouchers = new ArrayList<>();
        for (DynamicObject bill : bills) {
            List<DynamicObject> trackers = Store.find("ai_daptracker", new QFilter[]{
                    new QFilter("sourcebillid", "=", bill.getPkValue()), new QFilter("billtype", "=", entity)});
            String name = bill.getString("billno") != null && !bill.getString("billno").isEmpty() ? bill.getString("billno") : String.valueOf(bill.getPkValue());
            if ("deletevoucher".equals(type)) {
                if (trackers.isEmpty()) {
                    fail(result, "Bill " + name + " has no voucher.");
                }
                for (DynamicObject tracker : trackers) {
                    Store.delete("gl_voucher", java.util.Collections.singletonList(tracker.get("voucherid")));
                    Store.delete("ai_daptracker", java.util.Collections.singletonList(tracker.getPkValue()));
                }
            } else if (!trackers.isEmpty()) {
                fail(result, "Bill " + name + " already has a voucher.");
            } else {
                DynamicObject voucher = voucher(entity, bill);
                vouchers.add(voucher);
                if ("generatevoucher".equals(type)) {
                    Store.save(new DynamicObject[]{voucher});
                    DynamicObject tracker = new DynamicObject(Metadata.entityType("ai_daptracker"));
                    tracker.set("sourcebillid", bill.getPkValue());
                    tracker.set("voucherid", voucher.getPkValue());
                    tracker.set("billtype", entity);
                    tracker.set("booktype", null);
                    Store.save(new DynamicObject[]{tracker});
                }
            }
        }
        String pageId = option == null ? null : option.getVariableValue("previewpageid");
        if ("previewvoucher".equals(type) && pageId != null && !vouchers.isEmpty()) {
            List<Object> json = new ArrayList<>();
            for (DynamicObject v : vouchers) {
                json.add(plain(v));
            }
            AppCache.get("gl").put("accSys_" + pageId + "_perviewvoucher", JSON.toJSONString(json));
        }
    }

    /** A record's values as JSON carries them: a reference as its id, an entry as its rows. */
    private static Map<String, Object> plain(DynamicObject obj) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(plain(row));
                }
                v = rows;
            }
            out.put(e.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return out;
    }

    /** Opens the vouchers built from the view's bills: one as its voucher bill, several as the voucher list. */
    public static OperationResult trace(FormView view, Collection<Object> billIds) {
        List<Object> ids = new ArrayList<>(DapVoucherUtil.getBuildVch(new HashSet<>(billIds), view.getEntityId()));
        if (ids.size() == 1) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("gl_voucher");
            parameter.setPkId(ids.get(0));
            view.showForm(parameter);
        } else if (!ids.isEmpty()) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setFormId("bos_list");
            parameter.setBillFormId("gl_voucher");
            parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
            view.showForm(parameter);
        }
        return new OperationResult();
    }

    private static void fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.getErrors().add(message);
        result.setMessage(String.join("\n", result.getErrors()));
    }

    private static DynamicObject voucher(String entity, DynamicObject bill) {
        DynamicObject voucher = new DynamicObject(Metadata.entityType("gl_voucher"));
        voucher.set("billno", String.format("GL%05d", ++seq));
        voucher.set("org", bill.get("org") instanceof DynamicObject ? bill.get("org") : null);
        voucher.set("period", currentPeriod());
        voucher.set("bookeddate", new Date());
        voucher.set("sourcebilltype", entity);
        BigDecimal amount = bill.get("taxamount") instanceof BigDecimal ? bill.getBigDecimal("taxamount") : bill.getBigDecimal("amount");
        if ((amount == null || amount.signum() == 0) && bill.getDynamicObjectType().getProperty("entryentity") != null) {
            amount = bill.getDynamicObjectCollection("entryentity").stream().map(r -> r.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
        for (int i = 0; i < 2; i++) {
            DynamicObject row = entries.addNew();
            row.set("edescription", entity + " " + bill.getPkValue());
            row.set("debitlocal", i == 0 ? amount : BigDecimal.ZERO);
            row.set("creditlocal", i == 0 ? BigDecimal.ZERO : amount);
        }
        return voucher;
    }

    /** The bd_period holding today, made when the store has none. */
    private static DynamicObject currentPeriod() {
        Date now = new Date();
        List<DynamicObject> found = Store.find("bd_period", new QFilter[]{new QFilter("begindate", "<=", now), new QFilter("enddate", ">=", now)});
        if (!found.isEmpty()) {
            return found.get(0);
        }
        Calendar c = Calendar.getInstance();
        c.setTime(now);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        DynamicObject period = new DynamicObject(Metadata.entityType("bd_period"));
        period.set("number", new SimpleDateFormat("yyyyMM").format(c.getTime()));
        period.set("begindate", c.getTime());
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.MILLISECOND, -1);
        period.set("enddate", c.getTime());
        Store.save(new DynamicObject[]{period});
        return period;
    }
}
