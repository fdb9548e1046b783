// Stand-in for the host platform's filter value that stands for "empty" / "not empty" in a filter panel.
package kd.bos.orm.query;

public class QEmptyValue {
}
