/* Stand-in for the host server's AuditUtil: an in-memory audit trail. */
package com.adventnet.me.opmanager.server.audit;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class AuditUtil {

    /** Every audit entry written, oldest first. */
    public static final List<Properties> auditTrail = new ArrayList<>();

    private static final AuditUtil INSTANCE = new AuditUtil();

    public static AuditUtil getInstance() {
        return INSTANCE;
    }

    public void auditEntry(Properties entry) {
        auditTrail.add(entry);
    }

    public void doAudit(Long operationId, String description, int level, String userName) {
        Properties entry = new Properties();
        entry.put("OPERATIONID", operationId + "");
        entry.put("TIME", System.currentTimeMillis() + "");
        entry.put("LEVEL", level);
        entry.put("DESCRIPTION", description);
        if (userName != null) {
            entry.put("USERNAME", userName);
        }
        auditEntry(entry);
    }
}
