// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.util;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {
    /** The list in order, in chunks of at most size elements. */
    public static <T> List<List<T>> splitList(List<T> list, int size) {
        List<List<T>> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            out.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + size))));
        }
        return out;
    }
}
