/*
 * Tree list for configuring tax types of input transfer-out. It hides the create, edit and delete
 * buttons. On every filter event it cuts the root's direct children down to a fixed set of node
 * ids.
 */
package kd.taxc.til.formplugin.inputtransferout;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;

/**
 * 进项转出税种配置
 */
public class RolloutTypeConfigListPlugin extends AbstractTreeListPlugin {

    /**
     * Node ids compared against TreeNode.getId() strings; the list's order does not change the
     * tree's order.
     */
    public static List<String> LEFT_TREE_LIST=Arrays.asList("600402390817984513","652710074896134144",
            "652710521715339264","652718264492788736","652718264492788737","1302951635894425603","677435198509444096");

    @Override
    public void initialize() {
        // Hidden at initialize, so these actions never appear on this list.
        getView().setVisible(Boolean.FALSE, "btnnew","btnedit","btndel");
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
       super.buildTreeListFilter(e);
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        TreeListModel treeModel = getTreeModel();
        TreeNode treeNode = treeModel.getRoot();
        // Runs on each filter event, so the tree is pruned again after every refresh.
        setTreeNodePro(treeNode);
    }

    // 左树只保留 LEFT_TREE_LIST 中的节点
    private void setTreeNodePro(TreeNode treeNode){
        List<TreeNode> children = treeNode.getChildren();
        // Only the root's direct children are filtered and their order is kept; the children of
        // kept nodes are left untouched.
        List<TreeNode> newChild = children.stream().filter(c->LEFT_TREE_LIST.contains(c.getId())).collect(Collectors.toList());
        treeNode.setChildren(newChild);
    }

}
