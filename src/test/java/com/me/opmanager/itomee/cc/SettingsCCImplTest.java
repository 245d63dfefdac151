/*
 * Tests a central and a probe SettingsCCImpl against shared in-memory host state. The tests cover
 * payload contents, how the probe stores DB maintenance, graph display and discovery settings, the
 * audit entries each change writes, and which permissions authorize each configuration. The host
 * state is static and shared by every test, so setUp restores the user, audit trail, push sessions
 * and interval maps before each one, and the discovery tests call resetDiscovery for the same
 * reason. Results are checked through the host maps and through audits().
 */
package com.me.opmanager.itomee.cc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.itom.framework.usermgmnt.scope.ScopeValidationData;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.dataarchiver.DataMgmtHandler;
import com.adventnet.me.opmanager.server.discovery.DiscoveryUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.adventnet.me.opmanager.server.util.SystemSettingsUtil;
import com.adventnet.nms.eventdb.trapstore.TrapStore;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.server.pns.PNSProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SettingsCCImplTest {

    /**
     * One day in milliseconds, equal to DataMgmtHandler.DAY, so expected intervals read as N *
     * DAY.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final SettingsCCImpl central = new SettingsCCImpl();
    private final SettingsCCImpl probe = new SettingsCCImpl();

    @BeforeEach
    void setUp() {
        Properties user = new Properties();
        user.setProperty("USERNAME", "admin");
        APIThreadLocal.set(user);
        AuditUtil.auditTrail.clear();
        PNSProvider.getAllSessions().clear();
        // putAll resets the keys the tests change. Graph display style properties, discovery
        // properties and the interface filter are not reset, so a change such as graphHeight 450
        // carries into later tests.
        DataMgmtHandler.cleanupIntervals.putAll(Map.of(1, 7 * DAY, 2, 30 * DAY, 3, 365 * DAY, 5, 30 * DAY));
        DataMgmtHandler.graphDisplayIntervals.putAll(Map.of(1, DAY, 2, 7 * DAY, 3, 30 * DAY, 20, 30 * DAY));
    }

    private Map<String, Object> payload(String configurationUID) {
        // The tests mutate this payload, relying on getUpdateData returning a mutable map.
        return (Map<String, Object>) central.getUpdateData(Map.of("CONFIGURATIONUID", configurationUID));
    }

    private List<String> audits() {
        // Only OPERATIONID and DESCRIPTION are compared, so user name and time never affect the
        // assertions.
        return AuditUtil.auditTrail.stream().map(e -> e.get("OPERATIONID") + " " + e.get("DESCRIPTION")).collect(Collectors.toList());
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(SettingsCCImplTest.class.getClassLoader(), new Class<?>[]{type}, handler));
    }

    // Payload

    @Test
    void dbMaintenancePayloadHasWholeDaysAndCommonEntries() {
        // An event cleanup interval of 10.5 days is expected as "10": whole days, with the
        // fraction dropped. getAddData is expected to give the same payload as an update,
        // including operation "update".
        DataMgmtHandler.cleanupIntervals.put(5, 10 * DAY + DAY / 2);
        Map<String, Object> data = (Map<String, Object>) central.getAddData(Map.of("CONFIGURATIONUID", "DBMaintenance"));
        assertEquals(Map.of("eventdata", "10", "hourlydata", "30", "dailydata", "365", "configurationUID", "DBMaintenance",
                "operation", "update", "configurationType", "SETTINGS", "isCentralAction", "true", "UserDetails", "admin"), data);
    }

    @Test
    void graphDisplayPayloadHasIntervalsStyleAndMetricType() {
        // hourlyArchiveData comes from the hourly cleanup interval (id 2), not from the display
        // intervals, so 20 days here gives "20".
        DataMgmtHandler.cleanupIntervals.put(2, 20 * DAY);
        Map<String, Object> data = payload("GraphDisplaySettings");
        // Raw, hourly, daily and forecast come from display intervals 1, 2, 3 and 20, which are 1,
        // 7, 30 and 30 days after setUp.
        assertEquals(List.of("1", "7", "30", "30", "20"), List.of(data.get("rawData"), data.get("hourlyData"),
                data.get("dailyData"), data.get("forecastData"), data.get("hourlyArchiveData")));
        DataMgmtHandler.getInstance().getGraphDisplayProperties("DEFAULT").forEach((key, value) -> assertEquals(value, data.get(key), key));
        assertEquals("DEFAULT", data.get("metricType"));
    }

    @Test
    void discoveryPayloadHoldsStoredSettings() {
        Map<String, Object> data = payload("DiscoverySettings");
        assertEquals(DiscoveryUtil.getInstance().getDiscoveryProps(), data.get("discProps"));
        assertEquals(DiscoveryUtil.getInstance().getDefIntfFilterMap(), data.get("interfaceFilter"));
        // Only the keys are compared, because the values are String arrays and array equals
        // compares identity.
        assertEquals(SystemSettingsUtil.getInstance().getDiscoverySettings().keySet(), ((Map) data.get("systemSettings")).keySet());
    }

    @Test
    void unknownNameGivesOnlyCommonEntriesAndDeleteGivesNull() {
        // An unknown UID still gets the four common entries, and getDeleteData is expected to have
        // nothing to send for settings.
        assertEquals(Map.of("operation", "update", "configurationType", "SETTINGS", "isCentralAction", "true", "UserDetails", "admin"),
                payload("Unknown"));
        assertNull(central.getDeleteData(Map.of("CONFIGURATIONUID", "DBMaintenance")));
    }

    // DB maintenance

    @Test
    void dbMaintenanceIsStoredWithRawKept() {
        // A forecast display of 10 days is already under the new hourly retention of 20, so it is
        // expected to stay at 10.
        DataMgmtHandler.graphDisplayIntervals.put(20, 10 * DAY);
        Map<String, Object> data = payload("DBMaintenance");
        // rawdata is left as sent, so cleanup id 1 keeps its 7 days. Event 15, hourly 20 and daily
        // 400 days become ids 5, 2 and 3.
        data.putAll(Map.of("eventdata", "15", "hourlydata", "20", "dailydata", "400"));
        probe.processCentralRequest(data);
        assertEquals(Map.of(1, 7 * DAY, 2, 20 * DAY, 3, 400 * DAY, 5, 15 * DAY), DataMgmtHandler.cleanupIntervals);
        assertEquals(10 * DAY, DataMgmtHandler.graphDisplayIntervals.get(20));
        assertEquals(List.of("101 SETTINGS configuration DBMaintenance : update"), audits());
    }

    @Test
    void longerForecastIsLoweredToHourlyDays() {
        Map<String, Object> data = payload("DBMaintenance");
        // Only hourlydata changes, to 20 days. The 30-day forecast display would now exceed it, so
        // it is expected to drop to 20 days.
        data.put("hourlydata", "20");
        probe.processCentralRequest(data);
        assertEquals(20 * DAY, DataMgmtHandler.graphDisplayIntervals.get(20));
    }

    @Test
    void hourlyNotBelowDailyStoresNothing() {
        Map<String, Object> data = payload("DBMaintenance");
        // Hourly equal to daily fails the ordering check, so neither the retention nor the
        // forecast is expected to change.
        data.putAll(Map.of("hourlydata", "20", "dailydata", "20"));
        probe.processCentralRequest(data);
        assertEquals(30 * DAY, DataMgmtHandler.cleanupIntervals.get(2));
        assertEquals(30 * DAY, DataMgmtHandler.graphDisplayIntervals.get(20));
    }

    @Test
    void nonNumericDbMaintenanceIsAuditedFailed() {
        Map<String, Object> data = payload("DBMaintenance");
        // A non-numeric day count is expected to be caught and reported as a "failed" audit, not
        // thrown out of processCentralRequest.
        data.put("dailydata", "a year");
        probe.processCentralRequest(data);
        assertEquals(List.of("101 SETTINGS configuration DBMaintenance : failed"), audits());
    }

    // Graph display

    private List<String> pushSession(String userType) {
        // Registers a push session under userType and returns the list that collects every text
        // sent to it. The HTTP session answers any call whose first argument is "userType". The
        // Session answers getUserProperties with the properties and every other call with the
        // remote, so getBasicRemote works without being named.
        List<String> received = new ArrayList<>();
        HttpSession httpSession = proxy(HttpSession.class, (p, m, a) -> "userType".equals(a[0]) ? userType : null);
        RemoteEndpoint.Basic remote = proxy(RemoteEndpoint.Basic.class, (p, m, a) -> {
            received.add((String) a[0]);
            return null;
        });
        Map<String, Object> userProperties = Map.of("httpSession", httpSession);
        // Sessions are keyed by userType, so a second call with the same type replaces the first.
        PNSProvider.getAllSessions().put(userType, proxy(Session.class,
                (p, m, a) -> "getUserProperties".equals(m.getName()) ? userProperties : remote));
        return received;
    }

    @Test
    void graphDisplayIsStoredAuditedAndPushedToNonCustomers() {
        List<String> ordinary = pushSession("Operator");
        List<String> customer = pushSession("Customer");
        Map<String, Object> data = payload("GraphDisplaySettings");
        // rawData 2 and forecast 14 keep the display intervals in order, and graphHeight 450 is a
        // style key expected to reach DEFAULT's properties.
        data.putAll(Map.of("rawData", "2", "forecastData", "14", "graphHeight", "450"));
        probe.processCentralRequest(data);
        assertEquals(Map.of(1, 2 * DAY, 2, 7 * DAY, 3, 30 * DAY, 20, 14 * DAY), DataMgmtHandler.graphDisplayIntervals);
        assertEquals("450", DataMgmtHandler.getInstance().getGraphDisplayProperties("DEFAULT").get("graphHeight"));
        // Two entries are expected, both with id 102: the success notice first, then the
        // per-configuration audit.
        assertEquals(List.of("102 Graph display settings updated successfully", "102 SETTINGS configuration GraphDisplaySettings : update"), audits());
        assertEquals(List.of("{\"opm_SetGraphDisplaySettingsUpdated\":{\"isGraphDisplaySettingsUpdated\":\"true\"}}"), ordinary);
        assertEquals(List.of(), customer);
    }

    @Test
    void graphDisplayOutOfOrderStoresNothing() {
        Map<String, Object> data = payload("GraphDisplaySettings");
        // A forecast of 31 days is above the 30-day limits in place, and in the second call raw 7
        // equals hourly 7. Both calls are expected to store nothing yet still be audited as
        // update, not failed.
        data.put("forecastData", "31");
        probe.processCentralRequest(data);
        data.putAll(Map.of("forecastData", "14", "rawData", "7"));
        probe.processCentralRequest(data);
        assertEquals(30 * DAY, DataMgmtHandler.graphDisplayIntervals.get(20));
        assertEquals(List.of("102 SETTINGS configuration GraphDisplaySettings : update",
                "102 SETTINGS configuration GraphDisplaySettings : update"), audits());
    }

    @Test
    void missingStyleKeyIsAuditedFailed() {
        Map<String, Object> data = payload("GraphDisplaySettings");
        // Dropping one style key is expected to make processing fail and be audited as "failed".
        data.remove("smoothEdges");
        probe.processCentralRequest(data);
        assertEquals(List.of("102 SETTINGS configuration GraphDisplaySettings : failed"), audits());
    }

    @Test
    void unknownMetricTypeWritesFailureAuditAndNoNotice() {
        List<String> ordinary = pushSession("Operator");
        Map<String, Object> data = payload("GraphDisplaySettings");
        // CUSTOM has no stored properties, so the store reports false. A failure notice and no
        // push are expected, yet the configuration audit still reads update.
        data.put("metricType", "CUSTOM");
        probe.processCentralRequest(data);
        assertEquals(List.of("102 Failed to update graph display settings", "102 SETTINGS configuration GraphDisplaySettings : update"), audits());
        assertEquals(List.of(), ordinary);
    }

    // Discovery

    private Map<String, Object> discoveryPayload(String externalNode) {
        // DISCOVER_EXTERNAL_NODE is put as a plain String, not a String array; the tests expect
        // both forms to be read.
        Map<String, Object> data = payload("DiscoverySettings");
        ((Map<String, Object>) data.get("systemSettings")).put("DISCOVER_EXTERNAL_NODE", externalNode);
        return data;
    }

    private void resetDiscovery() {
        // getDiscoverySettings returns a copy, so the "false" values take effect only through
        // updateSystemSettings. loadDiscoverySettings then resets discoverExternalNode, so a later
        // change to true counts as a change.
        Map<String, String[]> settings = SystemSettingsUtil.getInstance().getDiscoverySettings();
        settings.replaceAll((key, value) -> new String[]{"false"});
        SystemSettingsUtil.getInstance().updateSystemSettings(settings, "DiscoverySettings");
        DiscoveryUtil.loadDiscoverySettings();
    }

    @Test
    void discoverySettingsAreStoredAndFlagsRefreshed() {
        resetDiscovery();
        Map<String, Object> data = discoveryPayload("true");
        ((Map<String, Object>) data.get("systemSettings")).putAll(Map.of("discoverDeviceThroughTrap", new String[]{"true"},
                "addDeviceToNCM", "true", "addDeviceToIPAM", new String[]{"true"}, "MERAKI_RESTAPI_AVAILABILITY_MONITORING", "TRUE"));
        ((Map<String, Object>) data.get("interfaceFilter")).put("intfOperStatus", "down");
        List<Map<String, Object>> discProps = (List<Map<String, Object>>) data.get("discProps");
        // Every entry first gets the String "true", then only entries 0 and 2 get Boolean.TRUE.
        // The expected [true, false, true] shows that only Boolean true counts as selected.
        discProps.forEach(prop -> prop.put("selected", "true"));
        discProps.get(0).put("selected", Boolean.TRUE);
        discProps.get(2).put("selected", Boolean.TRUE);
        probe.processCentralRequest(data);

        assertEquals("TRUE", SystemSettingsUtil.getInstance().getDiscoverySettings().get("MERAKI_RESTAPI_AVAILABILITY_MONITORING")[0]);
        assertTrue(TrapStore.trapDiscoveryState && DiscoveryUtil.addToNCM && DiscoveryUtil.addToIPAM
                && DiscoveryUtil.merakiRestAPIAvailabilityMonitoring && DiscoveryUtil.discoverExternalNode);
        assertEquals("down", DiscoveryUtil.getInstance().getDefIntfFilterMap().get("intfOperStatus"));
        assertEquals(List.of(true, false, true), DiscoveryUtil.getInstance().getDiscoveryProps().stream().map(p -> p.get("selected")).collect(Collectors.toList()));
        // The external node change from false to true writes its own notice ahead of the
        // configuration audit.
        assertEquals(List.of("103 Discovery of external nodes enabled", "103 SETTINGS configuration DiscoverySettings : update"), audits());
    }

    @Test
    void ncmIsForcedOnByIsNCM() {
        resetDiscovery();
        // NmsUtil.isNCM is static and shared, so finally resets it even if processing throws.
        // addDeviceToNCM is still false after resetDiscovery, yet addToNCM is expected to be true.
        NmsUtil.isNCM = true;
        try {
            probe.processCentralRequest(payload("DiscoverySettings"));
        } finally {
            NmsUtil.isNCM = false;
        }
        assertTrue(DiscoveryUtil.addToNCM);
        assertFalse(DiscoveryUtil.addToIPAM);
    }

    @Test
    void externalNodeChangeIsAuditedOnce() {
        resetDiscovery();
        probe.processCentralRequest(discoveryPayload("true"));
        probe.processCentralRequest(discoveryPayload("true"));
        // The second "true" is no change, so it adds only the configuration audit. The switch to
        // "false" adds the "disabled" notice.
        probe.processCentralRequest(discoveryPayload("false"));
        assertEquals(List.of("103 Discovery of external nodes enabled", "103 SETTINGS configuration DiscoverySettings : update",
                "103 SETTINGS configuration DiscoverySettings : update",
                "103 Discovery of external nodes disabled", "103 SETTINGS configuration DiscoverySettings : update"), audits());
    }

    // Authorization

    private boolean authorized(Set<String> permissions, String identifiers, String configurationUID) {
        // Every call uses user id 7 and overwrites its permissions.
        ITOMAAAUtil.permissions.put(7L, permissions);
        Map<String, String> params = new HashMap<>();
        params.put("identifiers", identifiers);
        params.put("configurationUID", configurationUID);
        // The request proxy answers any method with params.get of its first argument, so both
        // getParameter calls work. A null identifiers value means the parameter is absent.
        return central.isAuthorizedRequest(new ScopeValidationData(7L), proxy(HttpServletRequest.class, (p, m, a) -> params.get(a[0])));
    }

    @Test
    void generalSettingsWriteAuthorizesDbMaintenance() {
        assertTrue(authorized(Set.of("generalSettingsWrite"), null, "DBMaintenance"));
    }

    @Test
    void identifiersComeBeforeTheParameter() {
        // A CONFIGURATIONUID inside identifiers wins over the parameter, and an empty JSON object
        // falls back to the parameter. Malformed JSON is expected to deny the request rather than
        // fall back.
        assertTrue(authorized(Set.of("discoveryWrite"), "{\"CONFIGURATIONUID\":\"DiscoverySettings\"}", "DBMaintenance"));
        assertTrue(authorized(Set.of("discoveryWrite"), "{}", "DiscoverySettings"));
        assertFalse(authorized(Set.of("generalSettingsWrite"), "{not json", "DBMaintenance"));
    }

    @Test
    void permissionsNeededPerConfiguration() {
        // DBMaintenance and GraphDisplaySettings need generalSettingsWrite, while
        // DiscoverySettings accepts any of the three write permissions. Any other UID, such as
        // SNMPSettings, is denied even with all three.
        Set<String> others = Set.of("monitoringWrite", "discoveryWrite");
        assertFalse(authorized(others, null, "DBMaintenance"));
        assertFalse(authorized(others, null, "GraphDisplaySettings"));
        assertTrue(authorized(Set.of("generalSettingsWrite"), null, "GraphDisplaySettings"));
        for (String permission : List.of("generalSettingsWrite", "monitoringWrite", "discoveryWrite")) {
            assertTrue(authorized(Set.of(permission), null, "DiscoverySettings"), permission);
        }
        assertFalse(authorized(Set.of("reportsWrite"), null, "DiscoverySettings"));
        assertFalse(authorized(Set.of("generalSettingsWrite", "monitoringWrite", "discoveryWrite"), null, "SNMPSettings"));
    }
}
