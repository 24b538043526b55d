// Stand-in for the platform, written from this project's calls.
package kd.bos.lang;

/** The user's language; the stand-in speaks Simplified Chinese. */
public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
