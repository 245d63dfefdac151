/* Stand-in for the host server's ITOMAAAUtil: permission names by user id, held in memory. */
package com.adventnet.me.itom.framework.usermgmnt;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ITOMAAAUtil {

    /** Permission names by user id. */
    public static final Map<Long, Set<String>> permissions = new HashMap<>();

    public static Set<String> getPermissionsForUser(Long userId) {
        return permissions.getOrDefault(userId, Set.of());
    }
}
