// Stand-in for the H5 container's plugin manager: hands each bridge event to the plugins whose filter takes its action, interceptEvent first (true stops), then handleEvent until one returns true.
package com.alipay.mobile.h5container.api;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.nebula.config.H5PluginConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class H5PluginManager {

    private static final String TAG = "H5PluginManager";

    private final Map<H5SimplePlugin, H5EventFilter> plugins = new LinkedHashMap<>();
    private final List<H5PluginConfig> configs = new ArrayList<>();
    private final Set<String> configuredClasses = new HashSet<>();

    public synchronized void register(H5SimplePlugin plugin) {
        if (!plugins.containsKey(plugin)) {
            H5EventFilter filter = new H5EventFilter();
            plugin.onPrepare(filter);
            plugins.put(plugin, filter);
        }
    }

    /** Plugins named by config are created when an event they take first arrives; a class configured before is ignored. */
    public synchronized void addConfig(H5PluginConfig config) {
        if (configuredClasses.add(config.className)) {
            configs.add(config);
        }
    }

    /** Runs on the main thread. */
    public void dispatch(H5Event event, H5BridgeContext bridgeContext) {
        List<H5SimplePlugin> targets = pluginsFor(event.getAction());
        for (H5SimplePlugin plugin : targets) {
            if (plugin.interceptEvent(event, bridgeContext)) {
                return;
            }
        }
        for (H5SimplePlugin plugin : targets) {
            if (plugin.handleEvent(event, bridgeContext)) {
                return;
            }
        }
        JSONObject error = new JSONObject();
        error.put("error", 1);
        error.put("errorMessage", "no plugin handles " + event.getAction());
        bridgeContext.sendBridgeResult(error);
    }

    private synchronized List<H5SimplePlugin> pluginsFor(String action) {
        for (H5PluginConfig config : new ArrayList<>(configs)) {
            if (config.getEvents().contains(action)) {
                configs.remove(config);
                try {
                    register((H5SimplePlugin) Class.forName(config.className).getDeclaredConstructor().newInstance());
                } catch (Exception e) {
                    Log.w(TAG, "cannot create plugin " + config.className, e);
                }
            }
        }
        List<H5SimplePlugin> targets = new ArrayList<>();
        for (Map.Entry<H5SimplePlugin, H5EventFilter> entry : plugins.entrySet()) {
            if (entry.getValue().hasAction(action)) {
                targets.add(entry.getKey());
            }
        }
        return targets;
    }
}
