// Stand-in for the host platform: localized texts (only the built-in Chinese texts exist).
package kd.bos.dataentity.resource;

public class ResManager {

    /** The text itself: no other language resources are installed. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    public static String getLanguage() {
        return "zh_CN";
    }
}
