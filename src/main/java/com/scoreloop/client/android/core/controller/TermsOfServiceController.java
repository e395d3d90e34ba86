/*
 * Walks a session's user through checking, showing and accepting or rejecting the terms of
 * service, then reports the result to an observer. query and show record the host activity and a
 * mode; advance reads the saved terms status and either authenticates, marks the terms outdated,
 * opens the approval page or finishes. Pages open in a ProxyActivity that has this controller as
 * its delegate, and onProxyCreated attaches a TermsOfServiceDialog whose callbacks save the new
 * status through the manager's store. dismissThen holds back launches and observer callbacks until
 * any proxy activity is finished, then onDialogClosed runs them.
 */
package com.scoreloop.client.android.core.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.scoreloop.client.android.core.PublishedFor__3_0_0;
import com.scoreloop.client.android.core.UsedByScoreloopApp;
import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.TermsOfService;
import com.scoreloop.client.android.core.settings.CommonSettings;
import com.scoreloop.client.android.core.settings.Settings;
import com.scoreloop.client.android.core.ui.ProxyActivity;
import com.scoreloop.client.android.core.ui.TermsOfServiceDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * A controller that can be used to query, display, and accept/reject the current "Terms of Services".
 */
public class TermsOfServiceController implements RequestControllerObserver, ProxyActivity.Delegate, TermsOfServiceDialog.Delegate {

    /**
     * Set by query or show; onOpenTermsRequested reads it to choose between the approval page and
     * the read-only terms page.
     */
    enum Mode {
        QUERY, SHOW
    }

    /**
     * The proxy activity passed to onProxyCreated; while it is non-null, dismissThen defers its
     * action instead of running it at once.
     */
    Activity _activity;
    TermsOfServiceDialog _dialog;
    /**
     * Set by query or show; used to launch the proxy activity, so it must be set before any page
     * opens, and it is the preferred context for the progress dialog.
     */
    Activity _hostActivity;
    /**
     * Non-null while an authentication is running; it blocks a second request and lets the request
     * callbacks ignore other controllers.
     */
    private AuthenticationRequest _authenticationRequest;
    final Session _session;
    private final TermsOfServiceControllerObserver _observer;
    private ProgressDialog _progressDialog;
    private Mode _mode;
    /**
     * Stored by dismissThen while a proxy activity is showing, then run and cleared in
     * onDialogClosed.
     */
    private Runnable _pendingAction;
    
    /**
     * Creates a controller with the current session. At completion, calls the given observer.
     * 
     * @sl.published 3.0.0
     */
    @PublishedFor__3_0_0
    public TermsOfServiceController(final TermsOfServiceControllerObserver observer) {
        this(null, observer);
    }

    /**
     * Creates a controller with the given session. At completion, calls the given observer.
     * 
     * @sl.published 3.0.0
     */
    @PublishedFor__3_0_0
    public TermsOfServiceController(final Session session, final TermsOfServiceControllerObserver observer) {
        if (observer == null) {
            throw new IllegalArgumentException("observer must not be null");
        }

        // A null session falls back to the current global session.
        _session = (session != null) ? session : Session.getCurrentSession();
        _observer = observer;
    }

    /**
     * With no proxy activity, cleans up and runs the action at once; otherwise stores the action
     * before cleanup finishes the activity, so it is already in place when onDialogClosed runs it.
     */
    private void dismissThen(Runnable runnable) {
    	if (_activity == null) {
        	cleanup();
        	runnable.run();
    	}
    	else {
        	_pendingAction = runnable;
        	cleanup();
    	}
    }
    
    private void openPage(final String url, final Map<String, String> userInfo) {
        // The main-thread check applies only when the session requires it.
        if (_session.isMainThreadRequired() && Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("you are not calling from the main thread context");
        }
        
        dismissThen(new Runnable() {
            @Override
            public final void run() {
                // The delegate is registered before the launch, so the new ProxyActivity reports
                // back to this controller through onProxyCreated.
                ProxyActivity.setDelegate(TermsOfServiceController.this);
                _hostActivity.startActivity(ProxyActivity.createLaunchIntent(_hostActivity, url, userInfo, false));
            }
        });
    }

    private void advance() {
        // Without terms of service there is nothing to check, so the observer is told at once.
        if (!_session.usesTermsOfService()) {
            notifyFinished();
            return;
        }

        final TermsOfService.Status status = _session.getUsersTermsOfService().getStatus();

        switch (status) {
            case ACCEPTED:
                // Accepted locally but not yet authenticated: authentication runs first, and the
                // flow continues in requestControllerDidReceiveResponse or
                // requestControllerDidFail.
                if (!_session.isAuthenticated()) {
                    if (_authenticationRequest == null) {
                        // If neither activity is set, no progress dialog is shown, but
                        // authentication still runs.
                        final Activity activityContext = _hostActivity != null ? _hostActivity : _activity;
                        if (activityContext != null) {
                            _progressDialog = ProgressDialog.show(activityContext, "Connecting...", "Please wait!");
                        }
                        _authenticationRequest = new AuthenticationRequest(_session, this);
                        _authenticationRequest.authenticate();
                    }
                    break;
                }
                // A version mismatch goes to markOutdated, which saves OUTDATED and calls advance
                // again, so the next pass takes the OUTDATED branch.
                if (!versionsMatch()) {
                    markOutdated();
                    break;
                }
                notifyFinished();
                break;
            case OUTDATED:
            case PENDING:
            case REJECTED:
                // Without permission to ask, the flow ends here: the observer gets FALSE for
                // REJECTED and null for OUTDATED or PENDING.
                if (_session.canAskForApproval()) {
                    openApprovalPage();
                    break;
                }
                notifyFinished();
                break;
            // Any other status ends without a callback to the observer.
            default:
                break;
        }
    }

    private TermsOfServiceManager getManager() {
        return (TermsOfServiceManager) _session.getService(1);
    }

    /**
     * Example: the user accepted version 3 and the latest is 4, so the status is saved as OUTDATED
     * and the approval page opens if the session can ask.
     */
    private void markOutdated() {
        final TermsOfService usersTermsOfService = _session.getUsersTermsOfService();
        usersTermsOfService.setStatus(TermsOfService.Status.OUTDATED);
        getManager().getStore().save(usersTermsOfService);
        dismissDialog();
        advance();
    }

    private void dismissDialog() {
        if (_dialog != null) {
            // Any exception from dismissing is ignored, and the reference is cleared either way.
            try {
                _dialog.dismiss();
            } catch (final Exception e) {
            }
            _dialog = null;
        }
    }

    private void dismissProgress() {
        if (_progressDialog != null) {
            _progressDialog.dismiss();
            _progressDialog = null;
        }
    }
    
    /**
     * The status maps to the callback value: ACCEPTED gives TRUE, REJECTED gives FALSE, and any
     * other status gives null; the call waits until the proxy is dismissed.
     */
    private void notifyFinished() {
    	dismissThen(new Runnable() {
    	    public final void run() {
    	        final TermsOfService.Status status = _session.getUsersTermsOfService().getStatus();
    	        Boolean acceptedIfQueried = null;
    	         
    	        switch (status) {
    	            case ACCEPTED:
    	                acceptedIfQueried = Boolean.TRUE;
    	                break;
    	            case REJECTED:
    	                acceptedIfQueried = Boolean.FALSE;
    	                break;
    	        }
    	        _observer.termsOfServiceControllerDidFinish(TermsOfServiceController.this, acceptedIfQueried);
    	    }
    	});
    }

    /*
     * Dismiss the progress and terms dialogs and finish the proxy activity.
     */
    private void cleanup() {
        dismissProgress();
        dismissDialog();

        // Finishing the proxy activity and clearing the field means later dismissThen calls run
        // their action at once.
        if (_activity != null) {
            _activity.finish();
            _activity = null;
        }
    }

    private boolean versionsMatch() {
        final Integer knownVersionCode = _session.getLatestTermsOfService().getVersion();
        final Integer usersVersionCode = _session.getUsersTermsOfService().getVersion();
        // A null on either side counts as a mismatch; for example, latest 4 and user null give
        // false.
        return ((knownVersionCode != null) && (usersVersionCode != null) && usersVersionCode.equals(knownVersionCode));
    }

    private void openApprovalPage() {
        final Map<String, String> userInfo = new HashMap<String, String>();
        // The approval page gets both flags set to "true", and openTermsPage sends "false" for
        // both.
        userInfo.put("scoreloop_redirect", "true");
        userInfo.put("ask_approval", "true");
        openPage(Settings.TERMS_OF_SERVICE_URL, userInfo);
    }

    private void openTermsPage() {
        String urlString = Settings.TERMS_OF_SERVICE_URL;
        final Integer version = _session.getUsersTermsOfService().getVersion();

        // The user's version becomes a path segment, so version 3 gives the base URL plus "/3"; a
        // null version keeps the base URL.
        if (version != null) {
            urlString += "/" + version;
        }

        final Map<String, String> userInfo = new HashMap<String, String>();
        userInfo.put("scoreloop_redirect", "false");
        userInfo.put("ask_approval", "false");
        openPage(urlString, userInfo);
    }

    @Override
    public final void onTermsRejected() {
        final TermsOfService usersTermsOfService = _session.getUsersTermsOfService();
        usersTermsOfService.setStatus(TermsOfService.Status.REJECTED);
        // The status is saved before notifyFinished, so the observer receives FALSE.
        getManager().getStore().save(usersTermsOfService);
        notifyFinished();
    }

    @Override
    public final void onProxyCreated(final Activity activity) {
        _activity = activity;
        // A new dialog is created for each proxy activity and replaces any earlier reference.
        _dialog = new TermsOfServiceDialog(activity, this);
    }

    @Override
    public final void onActivityResult(final int requestCode, final Intent data) {
    }

    @Override
    public final void onTermsAccepted(final Integer version) {
        final TermsOfService usersTermsOfService = _session.getUsersTermsOfService();
        // The version from the dialog is saved before advance, which authenticates if needed and
        // then compares it with the latest version.
        usersTermsOfService.setVersion(version);
        usersTermsOfService.setStatus(TermsOfService.Status.ACCEPTED);
        getManager().getStore().save(usersTermsOfService);
        dismissDialog();
        advance();
    }

    @Override
    public final void onDialogCancelled() {
        notifyFinished();
    }

    @Override
    public final void onDialogClosed() {
        // Dismisses the dialog and reports completion only while a dialog reference is still held.
        if (_dialog != null) {
            _dialog.dismiss();
            notifyFinished();
        }
        // Run a pending action, if any.
        if (_pendingAction != null) {
        	_pendingAction.run();
        	_pendingAction = null;
        }
    }

    @Override
    public final void onOpenTermsRequested() {
        // In QUERY mode the request reopens the approval page; in SHOW mode it opens the read-only
        // terms page.
        if (_mode == Mode.QUERY) {
            openApprovalPage();
        } else {
            openTermsPage();
        }
    }

    @Override
    public final void onCancelled() {
        notifyFinished();
    }

    /**
     * Returns true if the terms of service mechanism is enabled, otherwise false.
     * <p>
     * You can use this method to enable or disable part of your user interface depending on if the Terms Of Service mechanism is enabled or not.
     * </p>
     */
    @UsedByScoreloopApp
    public boolean isTermsOfServiceEnabled() {
        // Enabled means the service exists and its class is not the configured disabled-manager
        // class.
        return (_session.getService(1) != null)
            && (!_session.getService(1).getClass().equals(CommonSettings.TermsOfService.DISABLED_MANAGER_CLASS));
    }

    /**
     * Returns true if the terms of service mechanism is disabled, or absent, or true in case the Terms of Service of the Player match the
     * current ones, otherwise false.
     * 
     * @return A boolean indicating whether the terms are up to date.
	 * @sl.published 3.0.0
	 */
	@PublishedFor__3_0_0
    public boolean isUpToDate() {
        // Checks run in order: terms unused means up to date; otherwise the user must be
        // authenticated, have ACCEPTED status, and hold a version equal to the latest.
        if (!_session.usesTermsOfService()) {
            return true;
        }
        if (!_session.isAuthenticated()) {
            return false;
        }
        if (_session.getUsersTermsOfService().getStatus() != TermsOfService.Status.ACCEPTED) {
            return false;
        }
        return versionsMatch();
    }

    /**
     * Checks the user's terms of service status and, if they still need approval, opens the page to accept them. At completion, calls the
     * observer.
     * 
     * @sl.published 3.0.0
     */
    @PublishedFor__3_0_0
    public void query(final Activity hostActivity) {
        _hostActivity = hostActivity;
        _mode = Mode.QUERY;
        advance();
    }

    @Override
    public void requestControllerDidFail(RequestController requestController, Exception exception) {
        // Only this controller's own authentication counts; on failure the observer gets the
        // mapped status of the saved terms.
        if (requestController == _authenticationRequest) {
            _authenticationRequest = null;
            dismissProgress();
            notifyFinished();
        }
    }

    @Override
    public void requestControllerDidReceiveResponse(final RequestController requestController) {
        if (requestController == _authenticationRequest) {
            _authenticationRequest = null;
            dismissProgress();
            // After authentication the versions are compared before advancing, so an outdated
            // acceptance is caught at once.
            if (!versionsMatch()) {
                markOutdated();
            } else {
                advance();
            }
        }
    }

	/**
	 * Shows the Terms Of Services in form of a web page, regardless of whether the current version has already been accepted. When
	 * completed, calls the observer method.
	 * 
	 * @sl.published 3.0.0
	 */
    @PublishedFor__3_0_0
	public void show(final Activity hostActivity) {
        _hostActivity = hostActivity;
        _mode = Mode.SHOW;
        // Skips the status check and goes straight to the read-only page for the user's version.
        openTermsPage();
    }
}
