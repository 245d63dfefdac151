/* Stand-in for the host server's DataMgmtHandler: data retention and graph display settings, held in memory. */
package com.adventnet.me.opmanager.server.dataarchiver;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DataMgmtHandler {

    public static final long DAY = 24L * 60 * 60 * 1000;

    /** Cleanup intervals in ms by id: 1 raw, 2 hourly, 3 daily, 5 event. */
    public static final Map<Integer, Long> cleanupIntervals = new HashMap<>(Map.of(1, 7 * DAY, 2, 30 * DAY, 3, 365 * DAY, 5, 30 * DAY));

    /** Graph display intervals in ms by id: 1 raw, 2 hourly, 3 daily, 20 forecast. */
    public static final Map<Integer, Long> graphDisplayIntervals = new HashMap<>(Map.of(1, DAY, 2, 7 * DAY, 3, 30 * DAY, 20, 30 * DAY));

    private static final DataMgmtHandler INSTANCE = new DataMgmtHandler();

    private final Map<String, HashMap<String, String>> graphDisplayProperties = new HashMap<>();

    private DataMgmtHandler() {
        HashMap<String, String> defaults = new HashMap<>();
        defaults.put("graphHeight", "300");
        defaults.put("graphStyle", "line");
        defaults.put("graphPlottingType", "average");
        defaults.put("xAxisFormat", "24hours");
        defaults.put("yAxisPlacement", "left");
        defaults.put("scaleType", "linear");
        defaults.put("legendPlacement", "bottom");
        defaults.put("showThresholdLines", "true");
        defaults.put("showPoints", "false");
        defaults.put("show95thPercentile", "false");
        defaults.put("smoothEdges", "true");
        defaults.put("tableViewGroupingOnExport", "false");
        graphDisplayProperties.put("DEFAULT", defaults);
    }

    public static DataMgmtHandler getInstance() {
        return INSTANCE;
    }

    public long getCleanupInterval(int id) {
        return cleanupIntervals.get(id);
    }

    public long getGraphDisplayInterval(int id) {
        return graphDisplayIntervals.get(id);
    }

    /** The stored properties of a metric type, or null when it has none. */
    public HashMap<String, String> getGraphDisplayProperties(String metricType) {
        return graphDisplayProperties.get(metricType);
    }

    /** Each value that is a Properties with ID, DISPLAYINTERVAL and DISPLAYUNIT DAYS sets that display interval. */
    public void updateGraphDisplayStats(Properties stats) {
        for (Object value : stats.values()) {
            if (value instanceof Properties) {
                Properties interval = (Properties) value;
                if ("DAYS".equals(interval.getProperty("DISPLAYUNIT")) && interval.getProperty("ID") != null) {
                    graphDisplayIntervals.put(Integer.parseInt(interval.getProperty("ID")), Long.parseLong(interval.getProperty("DISPLAYINTERVAL")) * DAY);
                }
            }
        }
    }
}
