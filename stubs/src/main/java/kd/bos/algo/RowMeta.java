// Stand-in for the host platform's in-memory data set row layout: field names and their types.
package kd.bos.algo;

import java.util.Arrays;

/** The columns of a DataSet, in order. Field names are looked up ignoring case and must be unique. */
public class RowMeta {
    private final String[] names;
    private final DataType[] types;

    RowMeta(String[] names, DataType[] types) {
        if (names.length != types.length) {
            throw new IllegalArgumentException("fields and data types differ in number: " + names.length + " <> " + types.length);
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i] == null || types[i] == null) {
                throw new IllegalArgumentException("field " + i + " has no name or no type");
            }
            for (int j = 0; j < i; j++) {
                if (names[j].equalsIgnoreCase(names[i])) {
                    throw new IllegalArgumentException("duplicate field: " + names[i]);
                }
            }
        }
        this.names = names.clone();
        this.types = types.clone();
    }

    /** The field names in column order. */
    public String[] getFieldNames() {
        return names.clone();
    }

    int getFieldCount() {
        return names.length;
    }

    String getFieldName(int index) {
        return names[index];
    }

    DataType getDataType(int index) {
        return types[index];
    }

    /** The column of a field, ignoring case, or -1. */
    int indexOf(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The column of a field; an unknown field is an error. */
    int getFieldIndex(String name) {
        int i = indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + name + " in " + Arrays.toString(names));
        }
        return i;
    }
}
