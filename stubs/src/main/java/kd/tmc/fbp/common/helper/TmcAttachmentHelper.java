// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.common.helper;

public class TmcAttachmentHelper {
    /** A file of a form's model kept as a temporary file: its "url", "name" and "uid". */
    public static java.util.Map<String, Object> newModelTempFile(String fileName, String ext, java.io.InputStream in,
            String uid, String entity) {
        java.util.Map<String, Object> file = new java.util.HashMap<>();
        file.put("url", kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 7200));
        file.put("name", fileName);
        file.put("uid", uid);
        return file;
    }

    /** The address of a stored file: the attachment server (setting "attachment.url") and the path. */
    public static String getRealPath(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String server = System.getProperty("attachment.url", "http://127.0.0.1:8080/ierp/attachment/");
        return server + (path.startsWith("/") ? path.substring(1) : path);
    }
}
