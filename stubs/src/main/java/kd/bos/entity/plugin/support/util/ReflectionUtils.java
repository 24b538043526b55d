// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.plugin.support.util;

import java.lang.reflect.Field;

public class ReflectionUtils {
    /** Lets reflection read and write the field whatever its modifiers. */
    public static void makeAccessible(Field field) {
        field.setAccessible(true);
    }
}
