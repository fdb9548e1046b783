/*
 * Form plugin with three repair buttons. click shows an OK/Cancel confirmation whose callback id
 * is the button key, and confirmCallBack routes on that id. upgradebtn copies a transfer-out
 * bill's type, amount and month onto rim_invoice records with no transfer date yet. upgradebtn2
 * fills zero invoiceid or invoicetype on transfer-out bills from rim_invoice, matched by code and
 * number. taxoffice fills zero taxauthority on tcvat_nsrxx rows from their org's tax office in
 * tctb_tax_main. Each branch submits a PartitionSaveTask to the shared thread pool and writes a
 * text report to textareafield without waiting for the save.
 */
package kd.taxc.til.formplugin.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.PartitionSaveTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

/**
 * @description: 补偿数据
 */
public class TransferOutUpgradePlugin extends AbstractFormPlugin {
    /**
     * Control keys that also serve as confirm callback ids, so click and confirmCallBack must use
     * the same constants.
     */
    private static final String UPGRADEBTN = "upgradebtn";
    private static final String UPGRADEBTN2 = "upgradebtn2";
    private static final String TAXOFFICE = "taxoffice";

    // 发票类型id -> 发票明细实体
    private static final Map<String, String> INVOICE_TYPE_MAP = new HashMap<>();

    static {
        // Keys are invoice type ids as strings, compared with getString("invoicetype") in the
        // upgradebtn branch. Two type ids share rim_inv_special.
        INVOICE_TYPE_MAP.put("961639304377984000", "rim_inv_special");
        INVOICE_TYPE_MAP.put("961640097369875456", "rim_inv_special");
        INVOICE_TYPE_MAP.put("961634333825754112", "rim_inv_ordinary");
        INVOICE_TYPE_MAP.put("961642468384760832", "rim_inv_toll");
        INVOICE_TYPE_MAP.put("961641064953820160", "rim_inv_air");
        INVOICE_TYPE_MAP.put("961640926684439552", "rim_inv_train");
        INVOICE_TYPE_MAP.put("961642651029877760", "rim_inv_transport");
    }

    @Override
    public void registerListener(EventObject e) {
        // Click events arrive only for these three controls, and click casts every source to
        // Button.
        this.addClickListeners(UPGRADEBTN);
        this.addClickListeners(UPGRADEBTN2);
        this.addClickListeners(TAXOFFICE);
    }

    @Override
    public void click(final EventObject evt) {
        Button source = (Button) evt.getSource();
        // The three keys are distinct, so at most one branch fires per click. No data changes
        // until the user confirms.
        if (source.getKey().equals(UPGRADEBTN)) {
            this.getView().showConfirm(ResManager.loadKDString("是否确认升级除手工登记以外的其他数据?", "TransferOutUpgradePlugin_0", "taxc-til-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(source.getKey(), this));
        }
        if (source.getKey().equals(UPGRADEBTN2)) {
            this.getView().showConfirm(ResManager.loadKDString("是否确认修复除手工登记以外的发票类型为空的数据?", "TransferOutUpgradePlugin_4", "taxc-til-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(source.getKey(), this));
        }
        if (source.getKey().equals(TAXOFFICE)) {
            this.getView().showConfirm(ResManager.loadKDString("是否确认升级申报表税务主管机关?", "TransferOutUpgradePlugin_5", "taxc-til-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(source.getKey(), this));
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent event) {
        if (event.getCallBackId().equals(UPGRADEBTN)) {
            // Data is changed only when the dialog returns Yes. Any other result leaves the data as
            // it is.
            if (MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
                if (Objects.equals(UPGRADEBTN, event.getCallBackId())) {
                    // Reads only bills whose datasource is not "2" and that carry an invoice type.
                    DynamicObjectCollection transferOutCollection = QueryServiceHelper.query("til_in_transfer_out_bill",
                            "invoicetype,invoiceid,invoicecode,invoiceno,entryentity.type as type, entryentity.amount as amount, transferdate",
                            new QFilter[]{new QFilter("datasource", "!=", "2"), new QFilter("invoicetype", "is not null", null)});
                    // The key is the invoice code directly followed by the number. The rim_invoice
                    // lookup below builds its key the same way, so the two sides compare.
                    Map<String, List<DynamicObject>> codeAndNoCollect = transferOutCollection.stream()
                            .collect(Collectors.groupingBy(t -> t.getString("invoicecode") + t.getString("invoiceno")));
                    // Invoice type ids with no entry in INVOICE_TYPE_MAP (such as 0, which
                    // upgradebtn2 repairs) have no detail entity, and their bills are skipped.
                    Map<String, List<DynamicObject>> invoiceTypeMap = transferOutCollection.stream().collect(Collectors.groupingBy(t -> t.getString("invoicetype")));
                    List<String> serialNo = new ArrayList<>();
                    for (Map.Entry<String, List<DynamicObject>> stringListEntry : invoiceTypeMap.entrySet()) {
                        // All bill invoice ids of one type go into a single IN query on that
                        // type's detail entity.
                        List<Long> invoiceid = stringListEntry.getValue().stream().map(i -> i.getLong("invoiceid")).collect(Collectors.toList());
						if (invoiceid.size() == 0 || !INVOICE_TYPE_MAP.containsKey(stringListEntry.getKey())) {
                            continue;
                        }
                        DynamicObjectCollection invoiceDetailCollection = QueryServiceHelper.query(INVOICE_TYPE_MAP.get(stringListEntry.getKey()),
                                "serial_no", new QFilter[]{new QFilter("id", "in", invoiceid)});
                        serialNo.addAll(invoiceDetailCollection.stream().map(i -> i.getString("serial_no")).collect(Collectors.toList()));
                    }
                    // Loads every field so the saved objects are complete. The real_transferdate
                    // filter skips invoices that already have a transfer date, so a second run
                    // does not overwrite them.
                    DynamicObject[] rimInvoices = BusinessDataServiceHelper.load("rim_invoice",
                            MetadataUtil.getAllFieldString("rim_invoice"), new QFilter[]{new QFilter("serial_no", "in", serialNo),
                                    new QFilter("real_transferdate", "is null", null)});
                    StringBuilder buffer = new StringBuilder();
                    for (DynamicObject object : rimInvoices) {
                        // When several bills share a code and number, only the first one's type,
                        // amount and date are copied and reported.
                        List<DynamicObject> dynamicObjectList = codeAndNoCollect.get(object.getString("invoice_code") + object.getString("invoice_no"));
						if (null != dynamicObjectList && dynamicObjectList.size() != 0) {
                            buffer.append(object.getString("invoice_code")).append('-').append(object.getString("invoice_no"))
                                    .append(ResManager.loadKDString(" 转出类型", "TransferOutUpgradePlugin_1", "taxc-til-formplugin", new Object[0]))
                                    .append(':').append(dynamicObjectList.get(0).getString("type"))
                                    .append(ResManager.loadKDString(" 实际转出税额", "TransferOutUpgradePlugin_2", "taxc-til-formplugin", new Object[0]))
                                    .append(':').append(dynamicObjectList.get(0).getBigDecimal("amount"))
                                    .append(ResManager.loadKDString(" 实际转出税期", "TransferOutUpgradePlugin_3", "taxc-til-formplugin", new Object[0]))
                                    .append(':').append(dynamicObjectList.get(0).getDate("transferdate")).append("\n\n");
                            object.set("output_signtype", "1");
                            object.set("output_type", dynamicObjectList.get(0).getString("type"));
                            object.set("real_output_amount", dynamicObjectList.get(0).getBigDecimal("amount"));
                            // The transfer date is cut down to its month: the formatMonth output
                            // is parsed back with the yyyy-MM pattern, so the stored value keeps
                            // no day from the bill.
                            object.set("real_transferdate", DateUtils.stringToDate(DateUtils.formatMonth(dynamicObjectList.get(0).getDate("transferdate")),
                                    "yyyy-MM"));
                        }
                    }
                    // All loaded invoices are submitted, matched or not. The save runs on the
                    // pool, so the report below can appear before it finishes.
                    ThreadPoolsService.getInstance().submit(new PartitionSaveTask(Arrays.asList(rimInvoices)));
                    this.getModel().setValue("textareafield", "");
                    // The report lists only the invoices that were updated, each followed by a
                    // blank line.
                    this.getModel().setValue("textareafield", buffer.toString());
                }
            }
        }
        if (event.getCallBackId().equals(UPGRADEBTN2)) {
            if (MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
                // Both filters must hold: datasource is not "2", and invoicetype or invoiceid is
                // 0.
                DynamicObject[] transferOutCollection = BusinessDataServiceHelper.load("til_in_transfer_out_bill",
                        "billno,invoicetype,invoiceid,invoicecode,invoiceno,entryentity.type as type, entryentity.amount as amount, transferdate",
                        new QFilter[]{new QFilter("datasource", "!=", "2"), new QFilter("invoicetype", "=", 0L)
                                .or(new QFilter("invoiceid", "=", 0L))});
                // With no such bills nothing is saved and the report field is left as it was.
                if (transferOutCollection.length > 0) {
                    StringBuilder buffer = new StringBuilder();
					List<String> invoiceCode = new ArrayList<>(transferOutCollection.length);
                    List<String> invoiceNo = new ArrayList<>(transferOutCollection.length);
                    for (DynamicObject object : transferOutCollection) {
                        invoiceCode.add(object.getString("invoicecode"));
                        invoiceNo.add(object.getString("invoiceno"));
                    }
					// Code and number are filtered separately with IN, which can return invoices
					// that pair one bill's code with another bill's number. The code-plus-number
					// map below keeps only exact pairs.
					DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice", "id,invoice_type,invoice_code,invoice_no",
                            new QFilter[]{new QFilter("invoice_code", "in", invoiceCode).and(new QFilter("invoice_no", "in", invoiceNo))});
                    Map<String, List<DynamicObject>> codeAndNoCollect = invoices.stream()
                            .collect(Collectors.groupingBy(t -> t.getString("invoice_code") + t.getString("invoice_no")));

                    for (DynamicObject invoice : transferOutCollection) {
                        List<DynamicObject> dynamicObjectList = codeAndNoCollect
                                .get(invoice.getString("invoicecode") + invoice.getString("invoiceno"));
                        if (null != dynamicObjectList && dynamicObjectList.size() > 0) {
                            buffer.append(invoice.getString("billno")).append('-').append(invoice.getString("invoicecode")).append('-')
                                    .append(invoice.getString("invoiceno")).append("\n\n");
                            // The first matching invoice supplies both id and type. Bills with no
                            // match are saved unchanged and left out of the report.
                            invoice.set("invoiceid", dynamicObjectList.get(0).getLong("id"));
                            invoice.set("invoicetype", dynamicObjectList.get(0).getLong("invoice_type"));
                        }
                    }
                    ThreadPoolsService.getInstance().submit(new PartitionSaveTask(Arrays.asList(transferOutCollection)));
                    this.getModel().setValue("textareafield", "");
                    this.getModel().setValue("textareafield", buffer.toString());
                }
            }
        }
        if (event.getCallBackId().equals(TAXOFFICE)) {
            if (MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
                // Targets rows still at taxauthority 0 for the listed declaration types and with
                // an org set.
                QFilter taxauthorityFilter = new QFilter("taxauthority", "=", 0L)
                        .and("type", "in", Arrays.asList("draft_zzsxgmnsr", "draft_zzsybnsr", "draft_zzsybnsr_ybhz", "fjsf", "qysds_hdzs_nb",
                                "qysdsjb", "qysdsnb", "qysdsnb_dg", "zzsaccount", "zzsaccountmonth", "zzsxgmnsr", "zzsybnsr", "zzsybnsr_ybhz", "zzsyjskb"))
                        .and(new QFilter("org", "!=", 0L));
                DynamicObject[] declareMainArray = BusinessDataServiceHelper.load("tcvat_nsrxx","taxauthority,org,type,skssqq,skssqz",new QFilter[]{taxauthorityFilter});
                // Returns without touching the report field when nothing needs repair.
                if (declareMainArray.length == 0) {
                    return;
                }
                // Rows whose org object is null are dropped from the lookup list and reported in
                // the loop below.
                List<Long> orgList = Arrays.stream(declareMainArray)
                        .filter(d -> null != d.getDynamicObject("org"))
                        .map(d -> d.getDynamicObject("org").getLong("id"))
                        .collect(Collectors.toList());
                QFilter orgListFilter = new QFilter("taxorg", "in", orgList);
                DynamicObjectCollection taxMainCollection = QueryServiceHelper.query("tctb_tax_main","taxoffice,taxorg", new QFilter[]{orgListFilter});
                // Keyed by the org id as text, which is why the loop reads the org id with
                // getString. When one org has several tax main rows, the first office wins.
                Map<String, Long> orgToOfficeMap = taxMainCollection.stream().collect(Collectors.toMap(k -> k.getString("taxorg"), v -> v.getLong("taxoffice"), (k1, k2) -> k1));
                StringBuilder buffer = new StringBuilder();
                for (DynamicObject object : declareMainArray) {
                    if (null == object.getDynamicObject("org")) {
                        buffer.append(object.getString("type")).append('-').append(DateUtils.formatMonth(object.getDate("skssqq")))
                                .append('-').append(DateUtils.formatMonth(object.getDate("skssqz"))).append('-').append("org is null").append("\n\n");
                        continue;
                    }
                    Long taxauthority = orgToOfficeMap.get(object.getDynamicObject("org").getString("id"));
                    if (null == taxauthority) {
                        // Rows without an office are reported by org name and keep taxauthority 0,
                        // so a later run picks them up again.
                        buffer.append(object.getDynamicObject("org").getString("name")).append('-').append("taxoffice is null").append("\n\n");
                        continue;
                    }
                    object.set("taxauthority", taxauthority);
                }
                // Every loaded row is saved, including rows reported and left unchanged.
                ThreadPoolsService.getInstance().submit(new PartitionSaveTask(Arrays.asList(declareMainArray)));
                this.getModel().setValue("textareafield", "");
                this.getModel().setValue("textareafield", buffer.toString());
            }
        }
    }

}
