// Stand-in for the platform, written from this project's calls.
package kd.bos.dataentity.resource;

public class ResManager {
    /** The text itself; formatted only when arguments are given. */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
