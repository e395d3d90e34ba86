/*
 * Names the terms manager class that stands for terms being off, which Session.usesTermsOfService
 * compares against.
 */
package com.scoreloop.client.android.core.settings;

import com.scoreloop.client.android.core.controller.TermsOfServiceManager;

public final class CommonSettings {
    public static final class TermsOfService {
        /** The manager class in slot 1 of a session whose terms of service are off. */
        public static final Class<?> DISABLED_MANAGER_CLASS = TermsOfServiceManager.Disabled.class;
    }
}
