// Stand-in for the host platform's listener of grid row clicks (nothing in this project is told of one).
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
