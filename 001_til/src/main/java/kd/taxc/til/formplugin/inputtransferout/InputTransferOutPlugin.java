/*
 * Hosts an invoice-type tree beside a container that shows an invoice list. On new data the tree
 * gets one node per InputInvoiceTypeEnum value and the first node is clicked; each click opens
 * til_invoice_list inside data_flex, filtered to that type. When the embedded list closes with the
 * return data close, this form closes too.
 */
package kd.taxc.til.formplugin.inputtransferout;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.til.common.enums.InputInvoiceTypeEnum;

/**
 * 进项税额转出协同表单界面插件类
 */
public class InputTransferOutPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    /**
     * Compared with the invoice delete field; only rows holding this value are listed.
     */
    public static final String DELETE_FLAG_ENABLE = "1";
    private static final String KEY_TYPE_TREE = "typetree";
    private static final String KEY_DATA_FLEX = "data_flex";

    @Override
    public void initialize() {
        // Registering here lets clicks on typetree reach treeNodeClick.
        TreeView tree = this.getView().getControl(KEY_TYPE_TREE);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        InputInvoiceTypeEnum[] invoiceTypes = InputInvoiceTypeEnum.values();

        TreeView tree = this.getView().getControl(KEY_TYPE_TREE);

        List<TreeNode> list = new ArrayList<>(8);

        for(InputInvoiceTypeEnum type : invoiceTypes) {
            TreeNode node = new TreeNode();
            // Node ids are enum codes as strings; treeNodeClick parses them back to Long, so codes
            // must be numeric.
            node.setId(type.getCode() + "");
            node.setText(type.getName());

            list.add(node);
        }

        //列表
        tree.addNodes(list);
        // Focusing and clicking the first node loads its list as soon as the form opens; this
        // needs at least one enum value.
        tree.focusNode(list.get(0));
        tree.treeNodeClick(null, list.get(0).getId());
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Long nodeId = Long.parseLong((String) evt.getNodeId());
        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("til_invoice_list");
        Map<String, Object> customParams = new HashMap<>();
        // querytype is forwarded from this form's own custom parameters, and treePageId passes
        // this page's id to the list.
        Map<String, Object> parameter = this.getView().getFormShowParameter().getCustomParams();
        Object queryType = parameter.get("querytype");
        customParams.put("querytype", queryType);
        customParams.put("invoicetype", nodeId);
        customParams.put("treePageId", this.getView().getPageId());

        List<QFilter> filters = new ArrayList<>(4);
        // Three filters apply together: the type's code list, the delete flag and the type's own
        // extra filter.
        filters.add(new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getInvoiceType(nodeId).getCodeList()));
        QFilter delFilter = new QFilter("delete", "=", DELETE_FLAG_ENABLE);
        filters.add(delFilter);
        filters.add(InputInvoiceTypeEnum.getInvoiceType(nodeId).getFilter());
        listFilterParameter.setQFilters(filters);

        showParameter.setShowTitle(false);
        showParameter.setCustomParams(customParams);
        showParameter.setCaption(InputInvoiceTypeEnum.getInvoiceType(nodeId).getName());
        showParameter.setListFilterParameter(listFilterParameter);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(KEY_DATA_FLEX);

        // This plugin is the close callback, so the list's return data reaches closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "bos_list");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Return data is cast to String; only the exact value close closes this form, and any
        // other value or null leaves it open.
        String returnData = (String) closedCallBackEvent.getReturnData();
        if ("close".equals(returnData)){
            this.getView().close();
        }
    }

}
