/* Stand-in for the host server's APIUtil: stores DB maintenance settings in DataMgmtHandler's memory. */
package com.adventnet.me.opmanager.server.api;

import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;

import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class APIUtil {

    private static final APIUtil INSTANCE = new APIUtil();

    public static APIUtil getInstance() {
        return INSTANCE;
    }

    /** Stores rawdata, eventdata, hourlydata and dailydata, in days, as cleanup intervals 1, 5, 2 and 3. */
    public void setDBMaintenanceData(Properties props) {
        String[] keys = {"rawdata", "eventdata", "hourlydata", "dailydata"};
        int[] ids = {1, 5, 2, 3};
        for (int i = 0; i < keys.length; i++) {
            DataMgmtHandler.cleanupIntervals.put(ids[i], Long.parseLong(props.getProperty(keys[i])) * DataMgmtHandler.DAY);
        }
    }

    public Map<String, Object> JSONObjectToMap(JSONObject json) {
        return json.toMap();
    }
}
