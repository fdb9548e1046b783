// Stand-in for the host platform's listener of a filter panel's F7 about to open.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    void beforeF7Select(BeforeFilterF7SelectEvent e);
}
