// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.helper;

public class TmcAttachmentHelper {
    /** The address of a stored file: the attachment server (setting "attachment.url") and the path. */
    public static String getRealPath(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String server = System.getProperty("attachment.url", "http://127.0.0.1:8080/ierp/attachment/");
        return server + (path.startsWith("/") ? path.substring(1) : path);
    }
}
