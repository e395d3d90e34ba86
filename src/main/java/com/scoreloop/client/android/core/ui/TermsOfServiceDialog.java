/*
 * Builds a dialog around a WebView, then fetches the page on a new thread. On the main thread it
 * works out the terms version from the final address, loads the HTML, and shows the dialog unless
 * the activity is finishing. Button clicks and cancel go to the Delegate, and the Accept version
 * comes from that fetch.
 */
package com.scoreloop.client.android.core.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;

import com.scoreloop.client.android.core.util.MainThreadHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Shows the terms-of-service page of its activity's intent once the page has loaded. With
 * ask_approval "true" it offers Accept, with the version of the terms shown (the last part of the
 * page's address after the server's redirect), and Reject; it always offers the full terms. Back
 * cancels it.
 */
public class TermsOfServiceDialog extends AlertDialog implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    public interface Delegate {
        void onTermsAccepted(Integer version);

        void onTermsRejected();

        void onDialogCancelled();

        void onOpenTermsRequested();
    }

    private final Delegate _delegate;
    private Integer _version;

    public TermsOfServiceDialog(final Activity activity, final Delegate delegate) {
        super(activity);
        _delegate = delegate;
        // The activity's intent must carry data; a null Uri throws below.
        final Uri page = activity.getIntent().getData();
        final WebView view = new WebView(activity);
        setView(view);
        setButton(BUTTON_NEUTRAL, "Terms", this);
        // Only the exact text "true" adds Accept and Reject; otherwise only the Terms button is
        // shown.
        if ("true".equals(page.getQueryParameter("ask_approval"))) {
            setButton(BUTTON_POSITIVE, "Accept", this);
            setButton(BUTTON_NEGATIVE, "Reject", this);
        }
        setOnCancelListener(this);
        // Made on the constructing thread, so the page result is applied on the main thread.
        final MainThreadHandler handler = new MainThreadHandler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as the requested address and is replaced by the address actually reached.
                String url = page.toString();
                String html;
                try {
                    final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // The "\A" delimiter makes next return the whole stream as one token.
                    html = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                    // Read after the body, once any redirects have been followed, so this is the
                    // final address.
                    url = connection.getURL().toString();
                } catch (final IOException e) {
                    // The error text is shown as the page, and the version then comes from the
                    // original address.
                    html = "The terms of service could not be loaded: " + e;
                }
                final String shown = url;
                final String content = html;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final String last = Uri.parse(shown).getLastPathSegment();
                        // A last segment of "7" gives version 7. Any non-numeric segment, such as
                        // "terms_of_service", gives null.
                        _version = (last != null && last.matches("\\d+")) ? Integer.valueOf(last) : null;
                        view.loadDataWithBaseURL(shown, content, "text/html", "UTF-8", null);
                        // Skipped when the activity is already finishing, so the dialog is not
                        // shown on a closing window.
                        if (!activity.isFinishing()) {
                            show();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Accept passes the version found when the page loaded, which may be null.
        if (which == BUTTON_POSITIVE) {
            _delegate.onTermsAccepted(_version);
        } else if (which == BUTTON_NEGATIVE) {
            _delegate.onTermsRejected();
        } else {
            _delegate.onOpenTermsRequested();
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        _delegate.onDialogCancelled();
    }
}
