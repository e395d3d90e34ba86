/*
 * Server addresses, fixed when the class is first loaded.
 */
package com.scoreloop.client.android.core.settings;

public final class Settings {
    /** The Scoreloop server; the system property scoreloop.server sets it. */
    public static final String SERVER_URL = System.getProperty("scoreloop.server", "https://api.scoreloop.example");
    /**
     * Built from SERVER_URL, so it follows the scoreloop.server property too.
     */
    public static final String TERMS_OF_SERVICE_URL = SERVER_URL + "/terms_of_service";
}
