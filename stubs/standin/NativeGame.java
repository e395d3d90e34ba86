package standin;

import android.opengl.GLSurfaceView;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the native game engine, which is not part of this project: its renderer behind the
 * game view draws nothing, and it logs and keeps, in order, what the Java side tells the game.
 */
public class NativeGame implements GLSurfaceView.Renderer {
	public static final List<String> told = new CopyOnWriteArrayList<String>();

	private static void tell(String what) {
		Log.i("NativeGame", what);
		told.add(what);
	}

	public static void buyProduct(String sku, String type) {
		tell("bought " + type + " " + sku);
	}

	public static void buyCancelOrFail(String sku) {
		tell("failed " + sku);
	}

	public static void setItems(Map<String, Boolean> itemPurchased, boolean updated) {
		tell("items " + itemPurchased + (updated ? " updated" : ""));
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	public void onDrawFrame(GL10 gl) {
	}
}
