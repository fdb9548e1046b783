// Stand-in for the host platform's listener of entry grid row selection (the project handles none of its events).
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
}
