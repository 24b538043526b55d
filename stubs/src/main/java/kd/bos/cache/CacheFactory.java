// Stand-in for the platform, written from this project's calls.
package kd.bos.cache;

/** The caches of the platform; the stand-in has the temp-file cache. */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
