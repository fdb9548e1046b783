// Stand-in for the host platform's factory of in-memory data set row layouts.
package kd.bos.algo;

/** Builds a RowMeta from field names and their types, paired by index. */
public class RowMetaFactory {
    private RowMetaFactory() {
    }

    public static RowMeta createRowMeta(String[] fieldNames, DataType[] dataTypes) {
        return new RowMeta(fieldNames, dataTypes);
    }
}
