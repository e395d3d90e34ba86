/*
 * Wraps BillingService calls. queryPurchases reads the store's owned list synchronously into
 * Purchase objects. consumeAsync runs the blocking consume on a new thread and reports back on the
 * main thread.
 */
package com.fensaria.greatsolitaire.util;

import android.os.Handler;
import android.os.Looper;

import com.fensaria.greatsolitaire.GameLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import standin.BillingService;

/**
 * Talks to the store's billing service: what the player owns, and consuming a coin.
 */
public class IabHelper {
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, boolean success);
	}

	/** The purchases the store says the player owns. */
	public List<Purchase> queryPurchases() {
		List<Purchase> owned = new ArrayList<Purchase>();
		// Each entry is a pair: index 0 holds the purchase data and index 1 its signature.
		for (String[] dataAndSignature : BillingService.getPurchases()) {
			try {
				// Data that is not JSON, or that lacks productId or purchaseToken, throws here.
				// That entry is logged and left out, so the list holds only parsed purchases.
				owned.add(new Purchase(dataAndSignature[0], dataAndSignature[1]));
			} catch (JSONException e) {
				GameLog.logError("pay", "bad purchase data: " + dataAndSignature[0]);
			}
		}
		return owned;
	}

	/** Consumes the purchase in the background, then tells the listener on the main thread. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// Bound to the main looper, so the reply lands on the main thread whichever thread calls
		// this.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Consuming goes by the purchase token, not the sku.
				final boolean success = BillingService.consume(purchase.getToken());
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, success);
					}
				});
			}
		}).start();
	}
}
