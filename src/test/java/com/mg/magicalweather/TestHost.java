package com.mg.magicalweather;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.mg.magicalweather.model.DataProxy;
import com.mg.magicalweather.model.Settings;
import com.sun.net.httpserver.HttpServer;

import forecast.ForecastServer;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the launcher and the tests: the forecast stand-in, reached through the JVM
 * proxy setting, and a fresh process state for each test (Robolectric keeps static fields).
 */
public final class TestHost {
	private static HttpServer server;

	public static synchronized void startService() throws Exception {
		if (server == null)
			server = ForecastServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
	}

	/** Points the app at a port where nothing answers. */
	public static void stopService() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "9");
	}

	public static void resetProcess() throws Exception {
		clear(MagicalWeatherApplication.class, "favs");
		clear(DataProxy.class, "instance");
		clear(Settings.class, "instance");
		clear(AdsManager.class, "mInstance");
	}

	private static void clear(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Runs the main looper until the condition holds, at most ten seconds. */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** Lets background work and the main looper run for a second. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first view of the given class below root, or null. */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Each tile the grid shows, as "name: temperature". */
	public static List<String> tiles(MainActivity main) {
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		List<String> res = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			View tile = grid.getChildAt(i);
			res.add(text(tile, R.id.entryText) + ": " + text(tile, R.id.entryTemp));
		}
		return res;
	}

	/** Starts MainActivity and runs the main looper until every place tile shows a temperature. */
	public static MainActivity startMain() throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> tiles(main).stream().noneMatch(tile -> tile.endsWith(": -")));
		return main;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
