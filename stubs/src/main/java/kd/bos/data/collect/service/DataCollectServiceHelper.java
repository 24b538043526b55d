// Stand-in for the platform, written from this project's calls.
package kd.bos.data.collect.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.data.collect.model.DataCollect;

/** The data collection service: keeps what is added, in order, for a caller to read back. */
public class DataCollectServiceHelper {
    private static final List<DataCollect> ADDED = new ArrayList<>();

    private DataCollectServiceHelper() {
    }

    public static synchronized void addBatchData(List<DataCollect> data, Object option) {
        ADDED.addAll(data);
    }

    public static synchronized List<DataCollect> getAdded() {
        return new ArrayList<>(ADDED);
    }

    public static synchronized void clear() {
        ADDED.clear();
    }
}
