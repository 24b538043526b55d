// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

public class TmcBusinessBaseHelper {
    /** "a,b,c" */
    public static String listToString(List<String> list) {
        return String.join(",", list);
    }

    /** "1,2,3", for an SQL or DataSet "in (...)". */
    public static String idListToString(List<Long> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
