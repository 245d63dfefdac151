/* Stand-in for the host server's util class that holds the audit operation ids. */
package com.adventnet.me.opmanager.server.util;

import java.util.Map;

public class OpManagerServerUtil {

    /** Audit operation id by audit module key. */
    public static Map<String, Long> auditOperations = Map.of(
            "webclient.audit.updatedbmaintenance", 101L,
            "webclient.audit.updategraphviewmaintenance", 102L,
            "webclient.audit.updatesyssettings", 103L);
}
