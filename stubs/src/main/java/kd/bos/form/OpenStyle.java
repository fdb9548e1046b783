// Stand-in for the host platform's open style of a form: how and where it shows.
package kd.bos.form;

import java.io.Serializable;

public class OpenStyle implements Serializable {

    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
