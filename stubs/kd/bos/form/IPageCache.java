// Stand-in for the host platform: the page cache a form hands in.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
