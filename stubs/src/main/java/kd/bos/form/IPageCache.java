// Stand-in for the platform, written from this project's calls.
package kd.bos.form;

/** Strings kept for one open page. */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
