// Stand-in for the host platform: one call made on an extension plugin.
package kd.bos.extplugin;

public interface PluginCall<P, R> {

    R call(P p);
}
