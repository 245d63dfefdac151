/* Stand-in for the host server's DiscoveryUtil: discovery flags, properties and interface filter, held in memory. */
package com.adventnet.me.opmanager.server.discovery;

import com.adventnet.me.opmanager.server.util.SystemSettingsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiscoveryUtil {

    public static boolean discoverExternalNode;
    public static boolean addToNCM;
    public static boolean addToIPAM;
    public static boolean merakiRestAPIAvailabilityMonitoring;

    private static final DiscoveryUtil INSTANCE = new DiscoveryUtil();
    private static final String[] DISCOVERY_PROPS = {"RESOLVE_DNS_NAME", "DISCOVER_INTERFACES", "DISCOVER_VIRTUAL_DEVICES"};

    private String selectedDiscoveryProps = "DISCOVER_INTERFACES";
    private final Map<String, String> defaultIntfFilter = new HashMap<>(Map.of(
            "intfTypeIds", "6,71", "intfAdminStatus", "up", "intfOperStatus", "up", "discovery", "true"));

    public static DiscoveryUtil getInstance() {
        return INSTANCE;
    }

    /** Reads the stored DISCOVER_EXTERNAL_NODE setting into discoverExternalNode. */
    public static void loadDiscoverySettings() {
        String[] value = SystemSettingsUtil.getInstance().getDiscoverySettings().get("DISCOVER_EXTERNAL_NODE");
        discoverExternalNode = value != null && value.length > 0 && Boolean.parseBoolean(value[0]);
    }

    public List<Map<String, Object>> getDiscoveryProps() {
        List<String> selected = Arrays.asList(selectedDiscoveryProps.split(","));
        List<Map<String, Object>> props = new ArrayList<>();
        for (String name : DISCOVERY_PROPS) {
            Map<String, Object> prop = new HashMap<>();
            prop.put("name", name);
            prop.put("selected", selected.contains(name));
            props.add(prop);
        }
        return props;
    }

    /** Stores the comma-joined names of the selected discovery properties. */
    public void updateDiscoveryProps(String selected) {
        selectedDiscoveryProps = selected;
    }

    public Map<String, String> getDefIntfFilterMap() {
        return new HashMap<>(defaultIntfFilter);
    }

    public void updateDefaultIntfDiscFilter(Map<String, String> filter) {
        defaultIntfFilter.putAll(filter);
    }
}
