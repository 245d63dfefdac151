/* Stand-in for the host server's PNSProvider: the open push-notification websocket sessions. */
package com.manageengine.server.pns;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.Session;

public class PNSProvider {

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    /** The open push sessions by id; the host's websocket endpoint adds and removes them. */
    public static Map<String, Session> getAllSessions() {
        return SESSIONS;
    }

    public static void sendToSession(Session session, String text) throws IOException {
        session.getBasicRemote().sendText(text);
    }
}
