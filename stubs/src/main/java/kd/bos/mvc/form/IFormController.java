// Stand-in for the host platform's form controller: the server side of a page that client requests go through.
package kd.bos.mvc.form;

import java.util.List;
import java.util.Map;

public interface IFormController {

    /** Takes the field values the client posted with a request. */
    void postData(List<Map<String, Object>> postData);

    /** Has the page's plug-ins register their listeners again, as each request does. */
    void registerListener();
}
