/*
 * Scoreloop session state. The constructor picks the terms manager from a system property, loads
 * the user's saved terms, and makes itself the current session that controllers fall back to. Its
 * Client carries every request, and authentication fills the latest terms and sets the
 * authenticated flag.
 */
package com.scoreloop.client.android.core.model;

import android.app.Activity;
import android.content.Context;

import com.scoreloop.client.android.core.controller.TermsOfServiceManager;
import com.scoreloop.client.android.core.server.Client;
import com.scoreloop.client.android.core.settings.CommonSettings;
import com.scoreloop.client.android.core.settings.Settings;

/**
 * The game's connection to the Scoreloop server at Settings.SERVER_URL. The session created last
 * is the current one. With the system property scoreloop.terms_of_service.off set to true, a new
 * session runs without terms of service.
 */
public class Session {
    /**
     * Set by every constructor, so the last session created wins.
     */
    private static Session _currentSession;

    private final Context _context;
    /**
     * Each session has its own client, and therefore its own background thread.
     */
    private final Client _client = new Client(Settings.SERVER_URL);
    private final EntityFactory _entityFactory = new EntityFactory();
    private final TermsOfServiceManager _termsOfServiceManager;
    private final TermsOfService _usersTermsOfService;
    /**
     * Starts PENDING with a null version until AuthenticationRequest fills it.
     */
    private final TermsOfService _latestTermsOfService = new TermsOfService();
    private boolean _authenticated;

    public Session(final Context context) {
        _context = context;
        // Boolean.getBoolean is true only when the property reads "true", in any case.
        _termsOfServiceManager = Boolean.getBoolean("scoreloop.terms_of_service.off")
                ? new TermsOfServiceManager.Disabled(context) : new TermsOfServiceManager(context);
        // Read once; later changes to the preferences do not show up in this object.
        _usersTermsOfService = _termsOfServiceManager.getStore().load();
        _currentSession = this;
    }

    public static Session getCurrentSession() {
        return _currentSession;
    }

    public Client getClient() {
        return _client;
    }

    public EntityFactory getEntityFactory() {
        return _entityFactory;
    }

    /**
     * The session's services: slot 1 holds the terms-of-service manager.
     */
    public Object getService(final int slot) {
        // Slot 1 gives the manager, and any other slot gives null.
        return (slot == 1) ? _termsOfServiceManager : null;
    }

    /** Pages and dialogs are opened from the main thread only. */
    public boolean isMainThreadRequired() {
        return true;
    }

    /** Approval can be asked for in a session that was created with an activity. */
    public boolean canAskForApproval() {
        return _context instanceof Activity;
    }

    public boolean usesTermsOfService() {
        // Compares exact classes, so only a Disabled manager counts as not using terms.
        return _termsOfServiceManager.getClass() != CommonSettings.TermsOfService.DISABLED_MANAGER_CLASS;
    }

    public TermsOfService getUsersTermsOfService() {
        return _usersTermsOfService;
    }

    /** Known from the server's answer to the authentication. */
    public TermsOfService getLatestTermsOfService() {
        return _latestTermsOfService;
    }

    public boolean isAuthenticated() {
        return _authenticated;
    }

    public void setAuthenticated(final boolean authenticated) {
        _authenticated = authenticated;
    }
}
