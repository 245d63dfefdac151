/* Stand-in for the host server's TrapStore: whether devices are discovered through traps. */
package com.adventnet.nms.eventdb.trapstore;

public class TrapStore {

    public static boolean trapDiscoveryState;
}
