/*
 * Starts the game and settles what the player owns before play. onCreate shows a GL view rendered
 * by NativeGame, opens the Scoreloop session, and starts one verify task for each purchase the
 * store lists. Coin purchases are checked without being counted. Each other purchase adds one to
 * itemChecks, and onItemQueryFinished takes one away per call. When the count reaches zero, a
 * snapshot of itemPurchased and itemUpdated is queued to NativeGame.setItems on the GL thread.
 * setItemPurchased and setItemUpdated feed that snapshot.
 */
package com.fensaria.greatsolitaire;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.fensaria.greatsolitaire.util.IabHelper;
import com.fensaria.greatsolitaire.util.PayChecker;
import com.fensaria.greatsolitaire.util.Purchase;
import com.fensaria.greatsolitaire.util.VerifyAsyncTask;
import com.fensaria.utillity.UrlConnect;
import com.scoreloop.client.android.core.model.Session;

import java.util.HashMap;
import java.util.Map;

import standin.NativeGame;

/**
 * The game's launcher activity: the game view, the Scoreloop session, and the check of every
 * purchase the store says the player owns.
 */
public class GameActivity extends Activity {
	private GLSurfaceView gameView;
	private IabHelper iabHelper;
	// Written and read on the game view's GL thread only.
	private final Map<String, Boolean> itemPurchased = new HashMap<String, Boolean>();
	/**
	 * Handed to the game with the item map as its second argument; it stays false unless
	 * setItemUpdated changes it.
	 */
	private boolean itemUpdated;
	// Item checks still running; the start counts as one until it has begun them all.
	private int itemChecks = 1;

	/**
	 * Runs on the main thread, because IabHelper.consumeAsync posts it there; it only logs the
	 * outcome.
	 */
	private final IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, boolean success) {
			GameLog.logDebug("pay", "consume " + purchase.getSku() + (success ? " done" : " failed"));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before anything else, so UrlConnect calls made from here on can reach this
		// activity.
		UrlConnect.setCurActivity(this);
		// The bundled Scoreloop part's session: the current one from here on.
		new Session(this);
		gameView = new GLSurfaceView(this);
		gameView.setRenderer(new NativeGame());
		setContentView(gameView);
		iabHelper = new IabHelper();
		for (Purchase purchase : iabHelper.queryPurchases()) {
			// Any sku that contains "coin" anywhere, such as "coin_100", counts as a coin; every
			// other sku is an item that must be checked before the game gets its items.
			boolean coin = purchase.getSku().indexOf("coin") != -1;
			if (!coin)
				itemChecks++;
			// Stores the sku's data in PayChecker before the task starts on that purchase.
			PayChecker.addSignData(purchase.getSku(), purchase.getOriginalJson());
			new VerifyAsyncTask(coin ? VerifyAsyncTask.TASK_QUERY_COIN : VerifyAsyncTask.TASK_QUERY_ITEM).execute(purchase);
		}
		// Removes the start's own count. With no items, itemChecks goes from 1 to 0 here, and the
		// game gets an empty map at once. With one item, it goes 1, 2, 1 and waits for one more
		// call.
		onItemQueryFinished();
	}

	public GLSurfaceView getGameView() {
		return gameView;
	}

	public IabHelper getIabHelper() {
		return iabHelper;
	}

	public IabHelper.OnConsumeFinishedListener getConsumeFinishedListener() {
		return consumeFinishedListener;
	}

	public void setItemPurchased(String sku, boolean purchased) {
		itemPurchased.put(sku, purchased);
	}

	public void setItemUpdated(boolean updated) {
		itemUpdated = updated;
	}

	/** Once every item check has finished, the game gets the item state on its GL thread. */
	public void onItemQueryFinished() {
		// The pre-decrement means only the call that brings the count to zero queues the hand-off.
		if (--itemChecks == 0) {
			gameView.queueEvent(new Runnable() {
				@Override
				public void run() {
					// The copy is made when the runnable runs on the GL thread, so it holds every
					// entry set before then.
					NativeGame.setItems(new HashMap<String, Boolean>(itemPurchased), itemUpdated);
				}
			});
		}
	}
}
