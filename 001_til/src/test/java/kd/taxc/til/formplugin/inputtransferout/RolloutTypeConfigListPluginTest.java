/*
 * Checks that the til_rollout_type_config list opens with the new, edit and delete buttons hidden,
 * and with a group tree whose top level keeps only certain group ids in a fixed order. Groups are
 * saved directly with explicit ids. The unlisted top group 111 is dropped. The two kept groups
 * appear as 677435198509444096 then 600402390817984513 although they were saved the other way
 * round, and the child 222 stays under its kept parent.
 */
package kd.taxc.til.formplugin.inputtransferout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RolloutTypeConfigListPluginTest {

    @BeforeEach
    void clear() {
        Store.clear();
    }

    /**
     * The id is set explicitly so the assertions can refer to it, and a null parent makes the
     * group a top-level node.
     */
    private static void group(long id, String name, DynamicObject parent) {
        DynamicObject g = BusinessDataServiceHelper.newDynamicObject("til_rollout_type_group");
        g.set("id", id);
        g.set("name", name);
        g.set("parent", parent);
        SaveServiceHelper.save(new DynamicObject[]{g});
    }

    @Test
    void opensWithHiddenButtonsAndKeepsOnlyListedTopNodesInOrder() {
        group(677435198509444096L, "other reasons", null);
        group(111L, "not listed", null);
        group(600402390817984513L, "abnormal loss", null);
        // The saved group is loaded back so the child's parent refers to the stored record.
        DynamicObject top = BusinessDataServiceHelper.loadSingle(600402390817984513L, "til_rollout_type_group");
        group(222L, "child of a listed node", top);

        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("til_rollout_type_config");
        ListView view = (ListView) Host.open(parameter);

        assertFalse(view.isVisible("btnnew"));
        assertFalse(view.isVisible("btnedit"));
        assertFalse(view.isVisible("btndel"));
        TreeNode root = view.getTreeModel().getRoot();
        assertEquals("677435198509444096,600402390817984513",
                root.getChildren().stream().map(TreeNode::getId).collect(Collectors.joining(",")));
        // A child is kept under a kept top node even though its own id is not in the fixed list.
        assertEquals("222", root.getChildren().get(1).getChildren().get(0).getId());
    }
}
