/*
 * Drives TermsOfServiceController through Robolectric against the local ScoreloopServer, whose
 * latest terms version is set to 3 before each test. Each test builds a GameActivity as host and
 * calls query or show. It then follows the intent the host was asked to start into ProxyActivity
 * and presses a dialog button or back. The controller's observer appends its accepted value to
 * finished, so tests wait until that list is non-empty and compare it with one expected element:
 * TRUE, FALSE or null. Saved state is read through a new Session built on the host, while
 * usersTerms changes or reads the terms of the current session.
 */
package com.scoreloop.client.android.core.controller;

import static com.fensaria.greatsolitaire.GameTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.fensaria.greatsolitaire.GameActivity;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.TermsOfService;
import com.scoreloop.client.android.core.settings.Settings;
import com.scoreloop.client.android.core.ui.ProxyActivity;
import com.scoreloop.client.android.core.ui.TermsOfServiceDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.ScoreloopServer;

@RunWith(RobolectricTestRunner.class)
public class TermsOfServiceControllerTest {
    /**
     * One entry per observer call, in order; the list is compared whole, so a second call or a
     * null answer shows up as a mismatch.
     */
    private final List<Boolean> finished = new ArrayList<Boolean>();
    private Activity host;
    private TermsOfServiceController controller;

    @Before
    public void setUp() throws Exception {
        ScoreloopServer.start();
        // With latest version 3, a user holding version 2 counts as outdated in
        // olderAcceptedVersionTurnsOutdatedAndAsksAgain.
        ScoreloopServer.latestTermsVersion = 3;
        host = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The observer ignores the controller argument and records only accepted; this constructor
        // takes no session, unlike the one in termsOffAreNeitherEnabledNorAsked.
        controller = new TermsOfServiceController((c, accepted) -> finished.add(accepted));
    }

    @After
    public void tearDown() {
        // stop also resets latestTermsVersion, refuseAuthentication and the stored payments, so no
        // test sees another test's server settings.
        ScoreloopServer.stop();
    }

    private TermsOfService usersTerms() {
        return Session.getCurrentSession().getUsersTermsOfService();
    }

    /** Opens the proxy activity that the host was asked to start and waits until its page shows. */
    private AlertDialog openPage(final String url, final String askApproval) throws Exception {
        // getNextStartedActivity takes the intent off the queue, so each openPage call handles
        // exactly one started activity.
        final Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(ProxyActivity.class.getName(), page.getComponent().getClassName());
        // Query parameters are stripped before the URL check, so a page such as
        // TERMS_OF_SERVICE_URL + "/2" with ask_approval=false matches url TERMS_OF_SERVICE_URL +
        // "/2" and the flag is checked on its own.
        assertEquals(url, page.getData().buildUpon().clearQuery().build().toString());
        assertEquals(askApproval, page.getData().getQueryParameter("ask_approval"));
        Robolectric.buildActivity(ProxyActivity.class, page).setup();
        // The dialog need not exist as soon as setup returns, so the helper waits for it before
        // handing it back.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TermsOfServiceDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newUserAcceptsLatestTermsAndIsAuthenticated() throws Exception {
        assertTrue(controller.isTermsOfServiceEnabled());
        controller.query(host);
        openPage(Settings.TERMS_OF_SERVICE_URL, "true").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !finished.isEmpty());
        assertEquals(Arrays.asList(Boolean.TRUE), finished);
        // A new Session reads what was saved, so this checks persistence: status ACCEPTED with the
        // server's latest version 3.
        assertTrue(controller.isUpToDate());
        final TermsOfService saved = new Session(host).getUsersTermsOfService();
        assertEquals(TermsOfService.Status.ACCEPTED, saved.getStatus());
        assertEquals(Integer.valueOf(3), saved.getVersion());
    }

    @Test
    public void rejectGivesFalse() throws Exception {
        controller.query(host);
        openPage(Settings.TERMS_OF_SERVICE_URL, "true").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !finished.isEmpty());
        assertEquals(Arrays.asList(Boolean.FALSE), finished);
        assertEquals(TermsOfService.Status.REJECTED, new Session(host).getUsersTermsOfService().getStatus());
    }

    @Test
    public void backGivesNullAndLeavesStatus() throws Exception {
        controller.query(host);
        // Back closes the dialog without an answer, so the observer is expected to get null and
        // the status to stay PENDING.
        openPage(Settings.TERMS_OF_SERVICE_URL, "true").onBackPressed();
        waitFor(() -> !finished.isEmpty());
        assertEquals(Arrays.asList((Boolean) null), finished);
        assertEquals(TermsOfService.Status.PENDING, usersTerms().getStatus());
    }

    @Test
    public void olderAcceptedVersionTurnsOutdatedAndAsksAgain() throws Exception {
        // The user is set to accepted version 2, below the server's 3, before query runs.
        usersTerms().setStatus(TermsOfService.Status.ACCEPTED);
        usersTerms().setVersion(2);
        controller.query(host);
        // Only the started activity is awaited; the final finished.isEmpty check shows the
        // observer does not run while the user is asked again.
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        assertEquals(TermsOfService.Status.OUTDATED, new Session(host).getUsersTermsOfService().getStatus());
        openPage(Settings.TERMS_OF_SERVICE_URL, "true");
        assertTrue(finished.isEmpty());
    }

    @Test
    public void failedAuthenticationStillTellsObserver() throws Exception {
        // The server now answers the session request with 403; the observer must still be called,
        // while isUpToDate stays false.
        ScoreloopServer.refuseAuthentication = true;
        usersTerms().setStatus(TermsOfService.Status.ACCEPTED);
        controller.query(host);
        waitFor(() -> !finished.isEmpty());
        assertFalse(controller.isUpToDate());
    }

    @Test
    public void showOpensTermsOfUsersVersion() throws Exception {
        usersTerms().setVersion(2);
        controller.show(host);
        // show opens the page of the user's own version without asking for approval, so the accept
        // button is expected to be GONE.
        final AlertDialog dialog = openPage(Settings.TERMS_OF_SERVICE_URL + "/2", "false");
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void termsOffAreNeitherEnabledNorAsked() {
        // The property is cleared right after construction and before the assertions, which still
        // expect terms off, so the controller reads it when built and the setting cannot leak into
        // other tests.
        System.setProperty("scoreloop.terms_of_service.off", "true");
        try {
            controller = new TermsOfServiceController(new Session(host), (c, accepted) -> finished.add(accepted));
        } finally {
            System.clearProperty("scoreloop.terms_of_service.off");
        }
        assertFalse(controller.isTermsOfServiceEnabled());
        assertTrue(controller.isUpToDate());
        // No waitFor follows query: with terms off the observer is expected to have been called
        // with null before query returns, without opening a page.
        controller.query(host);
        assertEquals(Arrays.asList((Boolean) null), finished);
    }
}
