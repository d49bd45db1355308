// Stand-in for the host platform: calls the extension plugins registered for a scenario.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginProxy<T> {

    private static final Map<String, List<Object>> PLUGINS = new ConcurrentHashMap<>();

    private final String scenario;

    private PluginProxy(String scenario) {
        this.scenario = scenario;
    }

    /** A proxy over the plugins of the scenario. The default implementation and filter are not used here. */
    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String scenario, Object filter) {
        return new PluginProxy<>(scenario);
    }

    /** Calls every plugin registered for the scenario, in registration order; empty when none. */
    @SuppressWarnings("unchecked")
    public <R> List<R> callReplace(PluginCall<T, R> call) {
        List<R> results = new ArrayList<>();
        for (Object plugin : PLUGINS.getOrDefault(scenario, new ArrayList<>())) {
            results.add(call.call((T) plugin));
        }
        return results;
    }

    /** Installs a customer's plugin for a scenario (needed by the example and tests). */
    public static void register(String scenario, Object plugin) {
        PLUGINS.computeIfAbsent(scenario, k -> new CopyOnWriteArrayList<>()).add(plugin);
    }

    /** Removes every plugin of a scenario (needed by tests). */
    public static void unregister(String scenario) {
        PLUGINS.remove(scenario);
    }
}
