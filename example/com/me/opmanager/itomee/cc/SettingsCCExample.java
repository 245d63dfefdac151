/*
 * Runs three settings round trips and an authorization check in one process, then prints the audit
 * trail. main first puts the request user on the current thread and registers two push sessions,
 * so that the payloads and push notices have a user and listeners. sync asks the central instance
 * for an update payload, lets a lambda edit it, hands it to the probe instance and reads the
 * probe's view back. Both instances work on the same static host maps, so the probe view printed
 * after each step shows what the probe stored.
 */
package com.me.opmanager.itomee.cc;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.itom.framework.usermgmnt.scope.ScopeValidationData;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.APIThreadLocal;
import com.manageengine.server.pns.PNSProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.websocket.RemoteEndpoint;
import javax.websocket.Session;

import org.json.JSONObject;

/**
 * Does the host server's part for SettingsCCImpl, against the host stand-ins in stubs/: the central
 * server builds each settings payload, an administrator changes a value in it, and the probe applies
 * it. Central server and probe share this one JVM, and so the stand-ins' state.
 */
public class SettingsCCExample {

    public static void main(String[] args) {
        // The tests expect this USERNAME to show up as the payload's UserDetails entry, so it is
        // set before any payload is built, as the tests' setUp does.
        Properties requestUser = new Properties();
        requestUser.setProperty("USERNAME", "admin");
        APIThreadLocal.set(requestUser);
        // The tests expect a graph display change to push a notice to every session whose userType
        // is not Customer, so only the Administrator session prints one.
        PNSProvider.getAllSessions().put("1", pushSession("Administrator"));
        PNSProvider.getAllSessions().put("2", pushSession("Customer"));

        SettingsCCImpl central = new SettingsCCImpl();
        SettingsCCImpl probe = new SettingsCCImpl();
        // Hourly 20 is below daily 400, which the tests need before anything is stored. With
        // hourly retention at 20 days, the 30-day forecast display interval is expected to drop to
        // 20, which the next payload then shows.
        sync(central, probe, "DBMaintenance", payload -> {
            payload.put("hourlydata", "20");
            payload.put("dailydata", "400");
        });
        // Forecast 14 stays below the other display intervals. The tests show that values out of
        // order store nothing, yet are still audited as update.
        sync(central, probe, "GraphDisplaySettings", payload -> payload.put("forecastData", "14"));
        // The tests expect only Boolean.TRUE to mark a discovery property selected; the string
        // "true" does not. Turning DISCOVER_EXTERNAL_NODE from false to true is expected to add an
        // "enabled" notice to the audit trail.
        sync(central, probe, "DiscoverySettings", payload -> {
            ((Map<String, Object>) payload.get("systemSettings")).put("DISCOVER_EXTERNAL_NODE", new String[]{"true"});
            ((List<Map<String, Object>>) payload.get("discProps")).get(0).put("selected", Boolean.TRUE);
        });

        // Per the tests' permission table, monitoringWrite alone allows DiscoverySettings but not
        // DBMaintenance, so the loop prints true and then false.
        ITOMAAAUtil.permissions.put(2L, Set.of("monitoringWrite"));
        for (String configurationUID : new String[]{"DiscoverySettings", "DBMaintenance"}) {
            // The request answers only getParameter("configurationUID"); every other call,
            // including getParameter("identifiers"), gives null, so the UID is taken from this
            // parameter.
            HttpServletRequest request = proxy(HttpServletRequest.class,
                    (p, method, a) -> "getParameter".equals(method.getName()) && "configurationUID".equals(a[0]) ? configurationUID : null);
            System.out.println("User 2 (monitoringWrite) may change " + configurationUID + ": "
                    + central.isAuthorizedRequest(new ScopeValidationData(2L), request));
        }

        System.out.println("Audit trail:");
        // Entries from AbstractCCManager.doAudit always carry USERNAME, while AuditUtil.doAudit
        // leaves it out for a null user, hence the "-" default.
        for (Properties entry : AuditUtil.auditTrail) {
            System.out.println("  " + entry.get("OPERATIONID") + " " + entry.getOrDefault("USERNAME", "-") + " " + entry.get("DESCRIPTION"));
        }
    }

    /**
     * The change lambda writes straight into the map that getUpdateData returns, as the tests also
     * do, and that same edited map is what the probe receives.
     */
    private static void sync(SettingsCCImpl central, SettingsCCImpl probe, String configurationUID, Consumer<Map<String, Object>> change) {
        Map<String, Object> params = Map.of("CONFIGURATIONUID", configurationUID);
        Map<String, Object> payload = (Map<String, Object>) central.getUpdateData(params);
        change.accept(payload);
        System.out.println(configurationUID + " sent:    " + new JSONObject(payload));
        probe.processCentralRequest(payload);
        // The payload is rebuilt from the probe's side. Because both instances read the same
        // static state, this shows what processCentralRequest stored.
        System.out.println(configurationUID + " on probe: " + new JSONObject((Map<String, Object>) probe.getUpdateData(params)));
    }

    /** A push session whose HTTP session holds the userType, and whose basic remote prints what it is sent. */
    private static Session pushSession(String userType) {
        // The HTTP session answers only getAttribute("userType"); every other call returns null.
        HttpSession httpSession = proxy(HttpSession.class,
                (p, method, a) -> "getAttribute".equals(method.getName()) && "userType".equals(a[0]) ? userType : null);
        RemoteEndpoint.Basic remote = proxy(RemoteEndpoint.Basic.class, (p, method, a) -> {
            if ("sendText".equals(method.getName())) {
                System.out.println("Push to the " + userType + " session: " + a[0]);
            }
            return null;
        });
        // This is a HashMap, so userProperties can take more entries; a bare Map.of would reject
        // them.
        Map<String, Object> userProperties = new HashMap<>(Map.of("httpSession", httpSession));
        // Only getUserProperties and getBasicRemote are answered. Any other Session method returns
        // null, which makes a proxy throw NullPointerException for primitive return types such as
        // isOpen.
        return proxy(Session.class, (p, method, a) -> switch (method.getName()) {
            case "getUserProperties" -> userProperties;
            case "getBasicRemote" -> remote;
            default -> null;
        });
    }

    /**
     * This builds a JDK dynamic proxy for a single interface. newProxyInstance throws
     * IllegalArgumentException if type is not an interface.
     */
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(SettingsCCExample.class.getClassLoader(), new Class<?>[]{type}, handler));
    }
}
