/*
 * Defines what each configuration manager must supply and gives the managers a shared audit
 * helper. A subclass builds the central server's payloads from a params map, applies a payload on
 * the probe, decides per request whether the user may change the configuration, and names its
 * audit module. doAudit turns that module into an operation id. configurationName and
 * configurationUID are set from outside, and only the UID can be read back here.
 */
package com.me.opmanager.itomee.cc;

import com.adventnet.me.itom.framework.usermgmnt.scope.ScopeValidationData;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;

import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Base class of the managers that carry one kind of configuration from the central server to its
 * probes: the central server builds the payload with getAddData / getUpdateData / getDeleteData,
 * and the probe applies it with processCentralRequest.
 */
public abstract class AbstractCCManager {

    private String configurationName;
    private String configurationUID;

    /**
     * The payload builders are package-private, so only classes in this package, such as the tests
     * and the example, can call them.
     */
    abstract Object getAddData(Map<String, Object> params);

    abstract Object getUpdateData(Map<String, Object> params);

    abstract Object getDeleteData(Map<String, Object> params);

    public abstract void processCentralRequest(Object object);

    public abstract boolean isAuthorizedRequest(ScopeValidationData scopeData, HttpServletRequest request);

    public abstract String getAuditModule();

    public void setConfigurationName(String configurationName) {
        this.configurationName = configurationName;
    }

    public void setConfigurationUID(String configurationUID) {
        this.configurationUID = configurationUID;
    }

    public String getConfigurationUID() {
        return configurationUID;
    }

    /**
     * Writes one audit entry for a configuration applied on the probe. The operation ("update" or
     * "failed") is part of the description, so the two outcomes can be told apart.
     */
    protected void doAudit(String auditModule, String configurationType, String operation, String configurationUID, String userName) {
        Properties auditProps = new Properties();
        // The map is keyed by the name from getAuditModule. For example,
        // "webclient.audit.updatedbmaintenance" gives "101". A module with no entry gives the text
        // "null", because null + "" concatenates.
        Map auditOperations = OpManagerServerUtil.auditOperations;

        auditProps.put("OPERATIONID", auditOperations.get(auditModule) + "");
        auditProps.put("TIME", System.currentTimeMillis() + "");
        // LEVEL and MOID are stored as Integer objects, so Properties.getProperty returns null for
        // them; only get reads them.
        auditProps.put("LEVEL", 3);
        auditProps.put("MOID", -1);
        // String.valueOf turns a null user into the text "null" rather than leaving USERNAME out.
        auditProps.put("USERNAME", String.valueOf(userName));
        // Type SETTINGS, UID DBMaintenance and operation update give "SETTINGS configuration
        // DBMaintenance : update", which is the text the tests compare against.
        auditProps.put("DESCRIPTION", configurationType + " configuration " + configurationUID + " : " + operation);
        AuditUtil.getInstance().auditEntry(auditProps);
    }
}
