// Stand-in for the host platform's tree list plug-in base: the list's left tree model.
package kd.bos.list.plugin;

import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {

    public TreeListModel getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }
}
