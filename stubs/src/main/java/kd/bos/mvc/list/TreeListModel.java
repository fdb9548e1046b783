// Stand-in for the host platform's tree model of a tree list: the left tree, built from the group entity's records
// (fields name and parent) that the list's metadata names under "tree".
package kd.bos.mvc.list;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Store;

public class TreeListModel {

    private final TreeNode root = new TreeNode(null, "0", "root");

    public TreeListModel(String groupEntity) {
        List<DynamicObject> groups = Store.find(groupEntity, null);
        Map<String, TreeNode> nodes = new HashMap<>();
        for (DynamicObject g : groups) {
            Object parent = g.get("parent");
            String parentId = parent instanceof DynamicObject ? ((DynamicObject) parent).getString("id") : null;
            nodes.put(g.getString("id"), new TreeNode(parentId, g.getString("id"), g.getString("name")));
        }
        for (DynamicObject g : groups) {
            TreeNode node = nodes.get(g.getString("id"));
            TreeNode parent = node.getParentid() == null ? null : nodes.get(node.getParentid());
            (parent == null ? root : parent).getChildren().add(node);
        }
    }

    public TreeNode getRoot() {
        return root;
    }
}
