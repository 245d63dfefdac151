/* Stand-in for the host server's NmsUtil: the installed add-ons and the English texts of the keys the project uses. */
package com.adventnet.nms.util;

import java.util.Map;

public class NmsUtil {

    public static boolean isNCM = false;
    public static boolean isOpUtils = false;

    private static final Map<String, String> TEXTS = Map.of(
            "webclient.discovery.settings.externalNode", "Discovery of external nodes enabled",
            "webclient.discovery.settings.externalNode.disable", "Discovery of external nodes disabled",
            "webclient.audit.updategraphdisplaystats.success", "Graph display settings updated successfully",
            "webclient.audit.updategraphdisplaystats.failed", "Failed to update graph display settings");

    /** The English text of a key, or the key itself when it has none. */
    public static String GetString(String key) {
        return TEXTS.getOrDefault(key, key);
    }
}
