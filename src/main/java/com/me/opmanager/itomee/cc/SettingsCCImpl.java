/*
 * Reads and applies three kinds of central settings: DB maintenance retention, graph display
 * intervals and preferences, and discovery settings, each identified by a configuration UID. On
 * the sending side getUpdateData reads current values from DataMgmtHandler, SystemSettingsUtil and
 * DiscoveryUtil, turns millisecond intervals into whole days, and tags the map with operation,
 * type and the requesting user. On the receiving side processCentralRequest dispatches on the same
 * UID to setters that validate the values, write them back and audit success or failure.
 * isAuthorizedRequest maps each UID to the permissions it needs, and getAuditModule picks the
 * audit key from the UID that processCentralRequest stored.
 */
package com.me.opmanager.itomee.cc;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.itom.framework.usermgmnt.scope.ScopeValidationData;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.util.SystemSettingsUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.eventdb.trapstore.TrapStore;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.server.pns.PNSProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.websocket.Session;

import org.json.JSONObject;

public class SettingsCCImpl extends AbstractCCManager {

    /**
     * 86,400,000 ms; intervals divided by this become whole days with truncation, so 36 hours
     * (129,600,000 ms) becomes 1.
     */
    long day_in_milliseconds = 24 * 60 * 60 * 1000;
    DataMgmtHandler dataMgmtHandler = null;
    SystemSettingsUtil sysSettingsUtil = null;
    DiscoveryUtil discoveryUtil = null;
    APIDBUtil dbUtil = null;

    /**
     * The singletons are looked up once and reused by every read and write path below.
     */
    public SettingsCCImpl() {
        dataMgmtHandler = DataMgmtHandler.getInstance();
        dbUtil = APIDBUtil.getInstance();
        sysSettingsUtil = SystemSettingsUtil.getInstance();
        discoveryUtil = DiscoveryUtil.getInstance();
    }

    @Override
    Object getAddData(Map<String, Object> params) {
        // Add and update produce the same payload, built from current settings.
        return getUpdateData(params);
    }

    @Override
    Object getUpdateData(Map<String, Object> params) {
        // CONFIGURATIONUID must be non-null, because a switch on a null String throws
        // NullPointerException; an unknown UID yields a map holding only the four tags added
        // below.
        String name = (String) params.get("CONFIGURATIONUID");
        Map<String, Object> props = getSettingsProperties(name);
        props.put("operation", "update");
        props.put("configurationType", "SETTINGS");
        props.put("isCentralAction", "true");
        // Requires APIThreadLocal to hold a Properties for the current thread; the user name
        // travels as UserDetails and is read back for auditing in processCentralRequest.
        String user = ((Properties) APIThreadLocal.get()).getProperty("USERNAME");
        props.put("UserDetails", user);
        return props;
    }

    @Override
    Object getDeleteData(Map<String, Object> params) {
        // Deletion produces no payload for settings.
        return null;
    }

    /**
     * Each known UID also sets the configuration name and writes configurationUID into the map,
     * the key processCentralRequest dispatches on; an unknown name returns an empty map and leaves
     * the configuration name as it was.
     */
    private Map<String, Object> getSettingsProperties(String name) {
        Map<String, Object> props = new HashMap<>();
        switch (name) {
            case "DBMaintenance":
                props = getDBMaintenanceProperties();
                setConfigurationName("DBMaintenance");
                props.put("configurationUID", "DBMaintenance");
                break;
            case "GraphDisplaySettings":
                props = getGraphDisplaySettings();
                setConfigurationName("GraphDisplaySettings");
                props.put("configurationUID", "GraphDisplaySettings");
                break;
            case "DiscoverySettings":
                props = getDiscoverySettings();
                setConfigurationName("DiscoverySettings");
                props.put("configurationUID", "DiscoverySettings");
                break;
        }

        return props;
    }

    private Map<String, Object> getDBMaintenanceProperties() {

        Map<String, Object> props = new HashMap<>();
        // Cleanup interval ids 5, 2 and 3 fill eventdata, hourlydata and dailydata as day strings,
        // e.g. 2,592,000,000 ms becomes "30"; setDBMaintenanceData reads the same three keys.
        props.put("eventdata", (dataMgmtHandler.getCleanupInterval(5) / day_in_milliseconds) + "");
        props.put("hourlydata", (dataMgmtHandler.getCleanupInterval(2) / day_in_milliseconds) + "");
        props.put("dailydata", (dataMgmtHandler.getCleanupInterval(3) / day_in_milliseconds) + "");

        return props;
    }

    private Map<String, Object> getGraphDisplaySettings() {
        Map<String, Object> props = new HashMap<>();

        // Display interval ids 1, 2, 3 and 20 fill the four display keys, in days, read back by
        // setGraphDisplayProperties.
        props.put("rawData", (dataMgmtHandler.getGraphDisplayInterval(1) / day_in_milliseconds) + "");
        props.put("hourlyData", (dataMgmtHandler.getGraphDisplayInterval(2) / day_in_milliseconds) + "");
        props.put("dailyData", (dataMgmtHandler.getGraphDisplayInterval(3) / day_in_milliseconds) + "");
        props.put("forecastData", (dataMgmtHandler.getGraphDisplayInterval(20) / day_in_milliseconds) + "");
        // hourlyArchiveData is the hourly cleanup retention, the same value
        // setGraphDisplayProperties uses as the upper limit for forecastData.
        props.put("hourlyArchiveData", (dataMgmtHandler.getCleanupInterval(2) / day_in_milliseconds) + "");

        // HashMap.clone makes a shallow copy before the entries are merged into props; a merged
        // key equal to an interval key above would overwrite it, and metricType is forced to
        // DEFAULT afterwards.
        HashMap<String, String> graphDisplayProperties = (HashMap<String, String>) ((HashMap) dataMgmtHandler.getGraphDisplayProperties("DEFAULT")).clone();
        for (Map.Entry<String, String> entry : graphDisplayProperties.entrySet()) {
            props.put(entry.getKey(), entry.getValue());
        }
        props.put("metricType", "DEFAULT");
        return props;
    }

    private Map<String, Object> getDiscoverySettings() {
        Map<String, Object> props = new HashMap<>();
        // Any exception from the three lookups is rethrown wrapped in RuntimeException, so callers
        // never receive a partly filled map.
        try {
            props.put("discProps", discoveryUtil.getDiscoveryProps());
            props.put("systemSettings", sysSettingsUtil.getDiscoverySettings());
            props.put("interfaceFilter", discoveryUtil.getDefIntfFilterMap());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return props;
    }

    @Override
    public void processCentralRequest(final Object object) {
        // The object must be a Map carrying configurationUID; the UID is stored before dispatch so
        // getAuditModule sees it in both audit calls.
        String configurationUID = (String) ((Map) object).get("configurationUID");
        setConfigurationUID(configurationUID);
        String userName = (String) ((Map) object).get("UserDetails");
        // Only an exception leads to the failed audit and early return; a setter that declines
        // values without throwing still ends in the update audit.
        try {
            switch (configurationUID) {
                case "DBMaintenance":
                    setDBMaintenanceData((Map) object);
                    break;
                case "GraphDisplaySettings":
                    setGraphDisplayProperties((Map<String, Object>) object);
                    break;
                case "DiscoverySettings":
                    setDiscoverySettings((Map<String, Object>) object);
                    break;
            }
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail("An error occurred while processing the central reqeust in the probe :: " + e.getMessage(), e);
            doAudit(getAuditModule(), "SETTINGS", "failed", configurationUID, userName);
            return;
        }
        doAudit(getAuditModule(), "SETTINGS", "update", configurationUID, userName);
    }

    private void setDiscoverySettings(final Map<String, Object> properties) {
        // Reads the three keys getDiscoverySettings writes: discProps as a list of maps,
        // interfaceFilter and systemSettings as maps.
        List<Map<String, Object>> discProps = (List<Map<String, Object>>) properties.get("discProps");
        Map<String, Object> interfaceFilter = (Map<String, Object>) properties.get("interfaceFilter");
        Map<String, Object> rawSystemSettings = (Map<String, Object>) properties.get("systemSettings");
        Map<String, String[]> systemSettings = new HashMap<>();
        // Normalises values to String[]: arrays are kept, single strings are wrapped, and other
        // types (numbers, booleans, null) are dropped, e.g. {"X":"true"} becomes {"X":["true"]}.
        for (Map.Entry<String, Object> entry : rawSystemSettings.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String[]) {
                systemSettings.put(entry.getKey(), (String[]) value);
            } else if (value instanceof String) {
                systemSettings.put(entry.getKey(), new String[]{(String) value});
            }
        }

        // Settings are persisted first, then the dependent in-memory flags are refreshed from the
        // same normalised map.
        SystemSettingsUtil.getInstance().updateSystemSettings(systemSettings, "DiscoverySettings");
        updateDiscoverySettingsDependentVariables(systemSettings);

        Map<String, String> props = new HashMap<>();
        // A filter key missing from interfaceFilter is passed on with a null value.
        String[] intfParams = {"intfTypeIds", "intfAdminStatus", "intfOperStatus", "discovery"};
        for (String paramName : intfParams) {
            String value = (String) interfaceFilter.get(paramName);
            props.put(paramName, value);
        }
        discoveryUtil.updateDefaultIntfDiscFilter(props);

        // Builds a comma list of selected names; selected must be Boolean.TRUE, so the string
        // "true" does not count, e.g. a(true), b(false), c(true) gives "a,c", and no selection
        // gives "".
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> discProp : discProps) {
            boolean selected = Boolean.TRUE.equals(discProp.get("selected"));
            String name = (String) discProp.get("name");
            if (selected && name != null) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(name);
            }
        }

        discoveryUtil.updateDiscoveryProps(sb.toString());
    }

    private void updateDiscoverySettingsDependentVariables(Map<String, String[]> systemSettings) {
        // An empty array leaves extNodeValue null, which skips the external node audit below.
        Object extNodeObj = systemSettings.get("DISCOVER_EXTERNAL_NODE");
        String extNodeValue = null;
        if (extNodeObj instanceof String[]) {
            String[] arr = (String[]) extNodeObj;
            if (arr.length > 0) {
                extNodeValue = arr[0];
            }
        } else if (extNodeObj instanceof String) {
            extNodeValue = (String) extNodeObj;
        }

        if (extNodeValue != null) {
            // parseBoolean treats anything but "true" (any case) as false; an audit entry is
            // written only when the new value differs from DiscoveryUtil.discoverExternalNode,
            // with the description resource chosen by the new state.
            boolean enableExtNode = Boolean.parseBoolean(extNodeValue);
            if (enableExtNode != DiscoveryUtil.discoverExternalNode) {

                String restrictDeviceStr = enableExtNode ? "webclient.discovery.settings.externalNode" : "webclient.discovery.settings.externalNode.disable";
                Properties auditProps = new Properties();
                Map auditOperations = OpManagerServerUtil.auditOperations;

                auditProps.put("OPERATIONID", auditOperations.get("webclient.audit.updatesyssettings") + "");
                auditProps.put("TIME", System.currentTimeMillis() + "");
                auditProps.put("LEVEL", 3);
                auditProps.put("MOID", -1);
                auditProps.put("DESCRIPTION", NmsUtil.GetString(restrictDeviceStr));
                AuditUtil.getInstance().auditEntry(auditProps);
            }
        }

        // Each flag below keeps its current value when its key is absent; when present it becomes
        // true only for "true" in any case.
        Object trapObj = systemSettings.get("discoverDeviceThroughTrap");
        TrapStore.trapDiscoveryState = (trapObj != null)
                ? ("true".equalsIgnoreCase(getFirstValue(trapObj)))
                : TrapStore.trapDiscoveryState;

        Object ncmObj = systemSettings.get("addDeviceToNCM");
        // When the key is present, NmsUtil.isNCM forces addToNCM to true whatever the submitted
        // value.
        DiscoveryUtil.addToNCM = (ncmObj != null)
                ? ((NmsUtil.isNCM) || ("true".equalsIgnoreCase(getFirstValue(ncmObj))))
                : DiscoveryUtil.addToNCM;

        Object ipamObj = systemSettings.get("addDeviceToIPAM");
        // When the key is present, NmsUtil.isOpUtils forces addToIPAM to true whatever the
        // submitted value.
        DiscoveryUtil.addToIPAM = (ipamObj != null)
                ? ((NmsUtil.isOpUtils) || ("true".equalsIgnoreCase(getFirstValue(ipamObj))))
                : DiscoveryUtil.addToIPAM;

        Object merakiObj = systemSettings.get("MERAKI_RESTAPI_AVAILABILITY_MONITORING");
        DiscoveryUtil.merakiRestAPIAvailabilityMonitoring = (merakiObj != null)
                ? ("true".equalsIgnoreCase(getFirstValue(merakiObj)))
                : DiscoveryUtil.merakiRestAPIAvailabilityMonitoring;

        // Called last, after the static flags above are assigned.
        DiscoveryUtil.loadDiscoverySettings();
    }

    /**
     * Returns the first array element, the string itself, or null for an empty array or another
     * type; null makes the equalsIgnoreCase checks false.
     */
    private String getFirstValue(Object obj) {
        if (obj instanceof String[]) {
            String[] arr = (String[]) obj;
            return arr.length > 0 ? arr[0] : null;
        } else if (obj instanceof String) {
            return (String) obj;
        }
        return null;
    }

    private void setDBMaintenanceData(@SuppressWarnings("rawtypes") Map properties) throws Exception {
        // Raw retention is not taken from the request; the current value is read and sent back
        // unchanged.
        String rawdata = String.valueOf(dataMgmtHandler.getCleanupInterval(1) / day_in_milliseconds);
        String eventdata = (String) properties.get("eventdata");
        String hourlydata = (String) properties.get("hourlydata");
        String dailydata = (String) properties.get("dailydata");

        // parseInt throws NumberFormatException on a missing or non-numeric value, which reaches
        // processCentralRequest and gives the failed audit.
        int hourly = Integer.parseInt(hourlydata), daily = Integer.parseInt(dailydata);
        // Values are accepted only when hourly < daily, e.g. 30 and 365 pass, while 400 and 365
        // are only logged and nothing is written.
        if (hourly < daily) {
            long forecastData = dataMgmtHandler.getGraphDisplayInterval(20) / day_in_milliseconds;
            // The forecast display window is clamped to hourly retention before the maintenance
            // data is saved, e.g. forecast 60 with hourly 30 is stored as 30.
            if (hourly < forecastData) {
                forecastData = hourly;
                final Properties forecastDataProps = new Properties();
                forecastDataProps.setProperty("ID", "20");
                forecastDataProps.setProperty("TABLETYPE", "FORECAST_TREND");
                forecastDataProps.setProperty("DISPLAYINTERVAL", forecastData + "");
                forecastDataProps.setProperty("DISPLAYUNIT", "DAYS");
                final Properties graphdisplayProps = new Properties();
                graphdisplayProps.put("graphDisplayForecast", forecastDataProps);
                dataMgmtHandler.updateGraphDisplayStats(graphdisplayProps);
            }
            Properties prop = new Properties();
            prop.setProperty("rawdata", rawdata);
            prop.setProperty("eventdata", eventdata);
            prop.setProperty("hourlydata", hourlydata);
            prop.setProperty("dailydata", dailydata);
            APIUtil.getInstance().setDBMaintenanceData(prop);
        } else {
            OpManagerLogger.DISTERR.fail("Invalid DB Maintenance settings: raw < hourly < daily condition not met.",
                    new Exception("Invalid DB Maintenance settings")
            );
        }
    }

    private void setGraphDisplayProperties(Map<String, Object> properties) {
        // All values are day strings under the keys getGraphDisplaySettings produces.
        String rawData = (String) properties.get("rawData");
        String hourlyData = (String) properties.get("hourlyData");
        String dailyData = (String) properties.get("dailyData");
        String forecastData_String = (String) properties.get("forecastData");

        int raw = Integer.parseInt(rawData),
                hourly = Integer.parseInt(hourlyData),
                daily = Integer.parseInt(dailyData);
        int forecastData = Integer.parseInt(forecastData_String);

        // Requires strict raw < hourly < daily, e.g. 1, 7, 30 passes, while 7, 7, 30 is ignored
        // with no audit from this method.
        if (raw < hourly && hourly < daily) {
            long hourlyArchiveData = dataMgmtHandler.getCleanupInterval(2) / day_in_milliseconds;
            // Forecast may not exceed the current hourly archive retention (cleanup interval 2),
            // e.g. forecast 60 against 30 is ignored without saving.
            if (forecastData > hourlyArchiveData) {
                return;
            }

            Properties prop = new Properties();
            prop.setProperty("rawdata", rawData);
            prop.setProperty("hourlydata", hourlyData);
            prop.setProperty("dailydata", dailyData);
            prop.setProperty("forecastData", forecastData_String);
            // setProperty stores into a Hashtable, which throws NullPointerException on a null
            // value, so each preference key must be present as a String or processCentralRequest
            // audits a failure.
            prop.setProperty("graphHeight", (String) properties.get("graphHeight"));
            prop.setProperty("graphStyle", (String) properties.get("graphStyle"));
            prop.setProperty("graphPlottingType", (String) properties.get("graphPlottingType"));
            prop.setProperty("xAxisFormat", (String) properties.get("xAxisFormat"));
            prop.setProperty("yAxisPlacement", (String) properties.get("yAxisPlacement"));
            prop.setProperty("scaleType", (String) properties.get("scaleType"));
            prop.setProperty("legendPlacement", (String) properties.get("legendPlacement"));
            prop.setProperty("showThresholdLines", (String) properties.get("showThresholdLines"));
            prop.setProperty("showPoints", (String) properties.get("showPoints"));
            prop.setProperty("show95thPercentile", (String) properties.get("show95thPercentile"));
            prop.setProperty("smoothEdges", (String) properties.get("smoothEdges"));
            prop.setProperty("tableViewGroupingOnExport", (String) properties.get("tableViewGroupingOnExport"));
            prop.setProperty("metricType", (String) properties.get("metricType"));
            // Success writes a success audit and pushes a client notification; failure writes a
            // failed audit only, and processCentralRequest adds its own audit afterwards.
            boolean isUpdated = dbUtil.setGraphDisplayStatsMaintenance(prop);
            Map auditOperations = OpManagerServerUtil.auditOperations;
            if (isUpdated) {
                AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.updategraphviewmaintenance"), NmsUtil.GetString("webclient.audit.updategraphdisplaystats.success"), 3, null);
                updateClientVar();
            } else {
                AuditUtil.getInstance().doAudit((Long) auditOperations.get("webclient.audit.updategraphviewmaintenance"), NmsUtil.GetString("webclient.audit.updategraphdisplaystats.failed"), 3, null);
            }
        }
    }

    @Override
    public boolean isAuthorizedRequest(ScopeValidationData scopeData, HttpServletRequest request) {

        Long userID = scopeData.getUserId();
        // identifiers is a JSON object; when it parses to a non-empty map the UID comes from its
        // CONFIGURATIONUID, otherwise from the configurationUID parameter, and a parse error
        // denies the request.
        final String identifier = request.getParameter("identifiers");
        String configUID;
        if ((identifier != null) && !identifier.isEmpty()) {
            try {
                Map identifiers = APIUtil.getInstance().JSONObjectToMap(new JSONObject(identifier));
                configUID = (identifiers != null) && !identifiers.isEmpty() ? (String) identifiers.get("CONFIGURATIONUID") : request.getParameter("configurationUID");
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail("Error parsing identifiers in SettingsCCImpl: " + e.getMessage(), e);
                return false;
            }
        } else {
            configUID = request.getParameter("configurationUID");
        }

        // Permissions are fetched before the null check, so the lookup happens even for requests
        // denied below.
        Set<String> permission = ITOMAAAUtil.getPermissionsForUser(userID);

        // A missing UID is denied, as is any UID the switch does not list.
        if (configUID == null) {
            return false;
        }
        switch (configUID) {
            case "DBMaintenance":
            case "GraphDisplaySettings":
                return permission.contains("generalSettingsWrite");
            case "DiscoverySettings":
                // Allow if user has any of these permissions
                return (permission.contains("generalSettingsWrite")
                        || permission.contains("monitoringWrite")
                        || permission.contains("discoveryWrite"));
            default:
                return false;
        }
    }

    /**
     * Pushes a refresh to every open push session except those whose HTTP session has userType
     * "Customer"; any exception is printed and swallowed so the settings update itself is
     * unaffected.
     */
    private void updateClientVar() {
        try {
            Properties clientVar = new Properties();
            clientVar.put("isGraphDisplaySettingsUpdated", "true");

            JSONObject dataObj = this.propertiesToJSONObject(clientVar);
            JSONObject notifObj = new JSONObject();
            // The sent text is
            // {"opm_SetGraphDisplaySettingsUpdated":{"isGraphDisplaySettingsUpdated":"true"}}.
            notifObj.put("opm_SetGraphDisplaySettingsUpdated", dataObj);

            for (Session session : PNSProvider.getAllSessions().values()) {
                HttpSession httpSession = (HttpSession) session.getUserProperties().get("httpSession");
                if (!(httpSession.getAttribute("userType") != null && httpSession.getAttribute("userType").equals("Customer"))) {
                    PNSProvider.sendToSession(session, notifObj.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nested Properties values become nested JSONObjects by recursion; other values are put
     * unchanged, with keys converted by toString.
     */
    private JSONObject propertiesToJSONObject(Properties prop) throws Exception {
        final JSONObject jsonObj = new JSONObject();
        for (Map.Entry entry : prop.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Properties) {
                value = this.propertiesToJSONObject((Properties) value);
            }
            jsonObj.put(entry.getKey().toString(), value);
        }
        return jsonObj;
    }

    @Override
    public String getAuditModule() {
        // An unknown UID falls back to the system settings audit key, the same one
        // DiscoverySettings uses.
        String configUID = getConfigurationUID();
        switch (configUID) {
            case "DBMaintenance":
                return "webclient.audit.updatedbmaintenance";
            case "GraphDisplaySettings":
                return "webclient.audit.updategraphviewmaintenance";
            case "DiscoverySettings":
                return "webclient.audit.updatesyssettings";
            default:
                return "webclient.audit.updatesyssettings";
        }
    }

}
