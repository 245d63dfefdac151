/* Stand-in for the host server's APIThreadLocal: the API request's details for the current thread. */
package com.adventnet.me.opmanager.server.util;

public class APIThreadLocal {

    private static final ThreadLocal<Object> VALUE = new ThreadLocal<>();

    public static Object get() {
        return VALUE.get();
    }

    public static void set(Object value) {
        VALUE.set(value);
    }
}
