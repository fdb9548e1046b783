// Stand-in for the host platform's source of rows for an in-memory data set.
package kd.bos.algo;

import java.util.Collection;

/** Rows of Object[] laid out by a RowMeta, from which Algo builds a DataSet. */
public interface Input {
    RowMeta getRowMeta();

    Collection<Object[]> getRows();
}
