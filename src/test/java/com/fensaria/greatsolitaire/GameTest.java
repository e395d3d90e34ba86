/*
 * Robolectric tests that start the launcher activity with store purchases signed by a freshly made
 * RSA key. They drive the main looper until the native game has been told enough, then check the
 * exact messages it got and which purchases the store still holds. The last test calls
 * Security.verifyPurchase directly.
 */
package com.fensaria.greatsolitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fensaria.greatsolitaire.util.Security;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BillingService;
import standin.NativeGame;
import standin.PayServer;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * Made once in the first setUp and reused, because generating an RSA pair is slow.
	 */
	private static KeyPair keys;
	private static String publicKey;

	@Before
	public void setUp() throws Exception {
		if (keys == null) {
			keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
			publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
		}
		// Clears the store's purchases and the recorded game messages, so tests don't leak into
		// each other.
		BillingService.reset();
		NativeGame.told.clear();
	}

	@After
	public void tearDown() {
		// Stops the pay server after every test; tests that never started it call this too.
		PayServer.stop();
	}

	/**
	 * Signs with SHA1withRSA and returns the signature as Base64 text.
	 */
	static String sign(String data) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes());
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	/** The store owns the purchase; signedFor is the data that its signature is made for. */
	static void own(String sku, String signedFor) throws Exception {
		// For "coin_100" the data is {"productId":"coin_100","purchaseToken":"token-coin_100"}.
		String data = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}";
		// A non-null signedFor signs other text, so the signature fails to match the data.
		BillingService.addPurchase(data, sign(signedFor == null ? data : signedFor));
	}

	/** Starts the launcher activity that the manifest names, as the device does. */
	static Activity startGame() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Resolves the activity class by name from the manifest's launch intent, then creates,
		// starts and resumes it.
		return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms for up to 10 s. Each pass idles the main looper so that posted
		// callbacks run.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void startVerifiesOwnedItemAndHandsItemStateToGame() throws Exception {
		PayServer.setPublicKey(publicKey);
		PayServer.start();
		own("joker_back", null);
		startGame();
		waitFor(() -> NativeGame.told.size() == 2);
		assertEquals(List.of("bought item joker_back", "items {joker_back=true} updated"), NativeGame.told);
	}

	@Test
	public void verifiedCoinIsBoughtAndConsumed() throws Exception {
		PayServer.setPublicKey(publicKey);
		PayServer.start();
		own("coin_100", null);
		startGame();
		waitFor(() -> BillingService.getPurchases().isEmpty());
		// Coins are not counted, so the empty item map comes first; the coin follows once it is
		// verified and consumed.
		assertEquals(List.of("items {}", "bought coin coin_100"), NativeGame.told);
	}

	@Test
	public void wrongSignatureFailsAndConsumesCoin() throws Exception {
		PayServer.setPublicKey(publicKey);
		PayServer.start();
		own("coin_100", "other data");
		startGame();
		waitFor(() -> BillingService.getPurchases().isEmpty());
		// A coin whose signature fails is reported as failed and is still consumed.
		assertEquals(List.of("items {}", "failed coin_100"), NativeGame.told);
	}

	@Test
	public void payServerDownGrantsNothing() throws Exception {
		own("joker_back", null);
		startGame();
		waitFor(() -> NativeGame.told.size() == 1);
		assertEquals(List.of("items {}"), NativeGame.told);
		// The unverified item stays in the store, since nothing was consumed.
		assertEquals(1, BillingService.getPurchases().size());
	}

	@Test
	public void verifyPurchaseChecksSignature() throws Exception {
		String data = "{\"productId\":\"coin_100\"}";
		assertTrue(Security.verifyPurchase(publicKey, data, sign(data)));
		// One added space breaks the signature, and an empty signature or null data gives false; a
		// key that is not valid Base64 throws.
		assertFalse(Security.verifyPurchase(publicKey, data + " ", sign(data)));
		assertFalse(Security.verifyPurchase(publicKey, data, ""));
		assertFalse(Security.verifyPurchase(publicKey, null, sign(data)));
		assertThrows(IllegalArgumentException.class, () -> Security.verifyPurchase("not a key", data, sign(data)));
	}
}
