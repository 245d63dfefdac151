/* Stand-in for the host server's APIDBUtil: stores graph display settings in DataMgmtHandler's memory. */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;

import java.util.Map;
import java.util.Properties;

public class APIDBUtil {

    private static final APIDBUtil INSTANCE = new APIDBUtil();

    public static APIDBUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Stores rawdata, hourlydata, dailydata and forecastData (days) as display intervals 1, 2, 3 and 20,
     * and the style keys into the metricType's properties. A metricType with no stored properties
     * matches nothing: nothing is stored and false is returned.
     */
    public boolean setGraphDisplayStatsMaintenance(Properties props) {
        Map<String, String> style = DataMgmtHandler.getInstance().getGraphDisplayProperties(props.getProperty("metricType"));
        if (style == null) {
            return false;
        }
        String[] keys = {"rawdata", "hourlydata", "dailydata", "forecastData"};
        int[] ids = {1, 2, 3, 20};
        for (int i = 0; i < keys.length; i++) {
            DataMgmtHandler.graphDisplayIntervals.put(ids[i], Long.parseLong(props.getProperty(keys[i])) * DataMgmtHandler.DAY);
        }
        style.replaceAll((key, value) -> props.getProperty(key, value));
        return true;
    }
}
