/*
 * Persists the user's terms-of-service status and version. Each manager owns a Store over the
 * app's private preferences, and Session loads from it once when it is created. Disabled behaves
 * the same and differs only in its class, which Session compares to decide whether terms are used.
 */
package com.scoreloop.client.android.core.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.scoreloop.client.android.core.model.TermsOfService;

/**
 * Holds the store of the user's terms of service.
 */
public class TermsOfServiceManager {

    /**
     * Keeps the user's status and version in the app's preferences, so that a session created
     * later reads them back.
     */
    public static class Store {
        private final SharedPreferences _preferences;

        Store(final Context context) {
            // Private mode means only this app reads the file.
            _preferences = context.getSharedPreferences("scoreloop_terms_of_service", Context.MODE_PRIVATE);
        }

        public TermsOfService load() {
            final TermsOfService terms = new TermsOfService();
            // A missing status loads as PENDING. A stored name that matches no Status constant
            // throws.
            terms.setStatus(TermsOfService.Status.valueOf(_preferences.getString("status", TermsOfService.Status.PENDING.name())));
            // Checked with contains so that a missing version loads as null rather than 0.
            terms.setVersion(_preferences.contains("version") ? _preferences.getInt("version", 0) : null);
            return terms;
        }

        public void save(final TermsOfService terms) {
            final SharedPreferences.Editor editor = _preferences.edit().putString("status", terms.getStatus().name());
            if (terms.getVersion() == null) {
                // A null version removes the key, so the next load gives null again.
                editor.remove("version");
            } else {
                editor.putInt("version", terms.getVersion());
            }
            // commit writes synchronously before returning.
            editor.commit();
        }
    }

    /**
     * The manager of a session whose terms of service are off.
     */
    public static class Disabled extends TermsOfServiceManager {
        /**
         * Uses the same store as the enabled manager.
         */
        public Disabled(final Context context) {
            super(context);
        }
    }

    private final Store _store;

    public TermsOfServiceManager(final Context context) {
        _store = new Store(context);
    }

    public Store getStore() {
        return _store;
    }
}
