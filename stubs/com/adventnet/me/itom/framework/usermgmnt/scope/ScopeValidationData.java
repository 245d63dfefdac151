/* Stand-in for the host server's ScopeValidationData: the user a request is checked for. */
package com.adventnet.me.itom.framework.usermgmnt.scope;

public class ScopeValidationData {

    private final Long userId;

    public ScopeValidationData(Long userId) {
        this.userId = userId;
    }

    public Long getUserId() {
        return userId;
    }
}
