// Stand-in for the platform, written from this project's calls.
package kd.bos.servicehelper;

import kd.bos.host.DataStore;

public class DBServiceHelper {
    public static String genStringId() {
        return String.valueOf(DataStore.newId());
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }
}
