// Stand-in for the platform, written from this project's calls.
package kd.bos.bec.util;

public class PluginUtil {
    public static boolean isNotEmpty(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
