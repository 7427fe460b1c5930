package com.elrador.remote;

/**
 * The kinds of client that talk to the service and to a local server, told apart by the api_key
 * request parameter.
 */
public enum APIClient {
    Desktop("desktop"),
    ZumoCastIPhone("iphone"),
    Android("android"),
    Browser("browser");

    private final String key;

    private APIClient(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns null for a null or unknown key.
     */
    public static APIClient getClientForKey(String key) {
        for (APIClient client : values()) {
            if (client.key.equalsIgnoreCase(key)) {
                return client;
            }
        }
        return null;
    }

    public static boolean isAndroid(String key) {
        return getClientForKey(key) == Android;
    }
}
