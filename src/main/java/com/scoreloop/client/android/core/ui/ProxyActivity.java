/*
 * Carries a delegate into a new activity through a static slot. setDelegate must run before the
 * launch; onCreate takes the slot's value, then back presses, results and finish are forwarded to
 * that delegate. createLaunchIntent builds the page address from a URL plus query parameters.
 */
package com.scoreloop.client.android.core.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;

/**
 * Shows a Scoreloop page (its intent's data) for its delegate, which gets the activity once it is
 * created, back, activity results and its closing.
 */
public class ProxyActivity extends Activity {

    public interface Delegate {
        void onProxyCreated(Activity activity);

        void onActivityResult(int requestCode, Intent data);

        void onCancelled();

        void onDialogClosed();
    }

    /**
     * Shared by every instance; it is read only in onCreate.
     */
    private static Delegate _nextDelegate;
    /**
     * Kept per instance, so a later setDelegate does not change an activity that is already
     * created.
     */
    private Delegate _delegate;

    /**
     * Sets the delegate of the proxy activity launched next.
     */
    public static void setDelegate(final Delegate delegate) {
        _nextDelegate = delegate;
    }

    /**
     * An intent for the page at the url with the user info as its query; with newTask, in a new
     * task.
     */
    public static Intent createLaunchIntent(final Activity activity, final String url, final Map<String, String> userInfo, final boolean newTask) {
        final Uri.Builder page = Uri.parse(url).buildUpon();
        for (final Map.Entry<String, String> entry : userInfo.entrySet()) {
            // Each entry becomes a query parameter; for example, {ask_approval=true} adds
            // ask_approval=true to the page address.
            page.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        final Intent intent = new Intent(activity, ProxyActivity.class).setData(page.build());
        // The new-task flag lets a caller launch the page outside the caller's current task.
        return newTask ? intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) : intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _delegate = _nextDelegate;
        // A null delegate in the static slot throws here.
        _delegate.onProxyCreated(this);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not close the activity by itself; the delegate
        // decides.
        _delegate.onCancelled();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The result code is dropped; the delegate gets only the request code and data.
        _delegate.onActivityResult(requestCode, data);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish, so the delegate hears of the close every time finish is called.
        _delegate.onDialogClosed();
    }
}
