/* Stand-in for the host server's SystemSettingsUtil: system settings by category, held in memory. */
package com.adventnet.me.opmanager.server.util;

import java.util.HashMap;
import java.util.Map;

public class SystemSettingsUtil {

    private static final SystemSettingsUtil INSTANCE = new SystemSettingsUtil();

    private final Map<String, Map<String, String[]>> settings = new HashMap<>();

    private SystemSettingsUtil() {
        Map<String, String[]> discovery = new HashMap<>();
        for (String key : new String[]{"DISCOVER_EXTERNAL_NODE", "discoverDeviceThroughTrap", "addDeviceToNCM", "addDeviceToIPAM", "MERAKI_RESTAPI_AVAILABILITY_MONITORING"}) {
            discovery.put(key, new String[]{"false"});
        }
        settings.put("DiscoverySettings", discovery);
    }

    public static SystemSettingsUtil getInstance() {
        return INSTANCE;
    }

    public void updateSystemSettings(Map<String, String[]> values, String category) {
        settings.computeIfAbsent(category, c -> new HashMap<>()).putAll(values);
    }

    public Map<String, String[]> getDiscoverySettings() {
        return new HashMap<>(settings.get("DiscoverySettings"));
    }
}
