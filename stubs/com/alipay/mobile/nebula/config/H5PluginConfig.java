// Stand-in for the H5 container's plugin config: a plugin class created on demand for the events it names.
package com.alipay.mobile.nebula.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class H5PluginConfig {

    public String bundleName;
    public String className;
    public String scope;
    private List<String> events = new ArrayList<>();

    /** events: action names separated by '|'. */
    public void setEvents(String events) {
        this.events = events == null ? new ArrayList<String>() : Arrays.asList(events.split("\\|"));
    }

    public List<String> getEvents() {
        return events;
    }
}
