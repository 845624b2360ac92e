package com.mg.magicalweather.model;

import android.os.Handler;
import android.os.Looper;

import com.mg.magicalweather.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Holds the latest forecast of each location and downloads a new one when it holds none or an
 * outdated one. Observers get each downloaded Forecast on the main thread. Downloads are also
 * written to the cache folder, so a new process starts from the last one.
 */
public class DataProxy extends Observable {

	private static DataProxy instance;
	private static String cacheDir;

	private final Map<Integer, Forecast> forecasts = new HashMap<Integer, Forecast>();
	/** lid of each running download, with the user data the newest request asked for */
	private final Map<Integer, Object> downloads = new HashMap<Integer, Object>();
	private final Handler mainThread = new Handler(Looper.getMainLooper());

	public static synchronized DataProxy getInstance() {
		if (instance == null)
			instance = new DataProxy();
		return instance;
	}

	public static void setCache(String dir) {
		cacheDir = dir;
	}

	public Forecast fetchData(WeatherLocation loc) {
		return fetchData(loc, null);
	}

	/**
	 * Returns the forecast held for the location, or null. When it is missing or outdated a
	 * download starts, and its Forecast carries userData.
	 */
	public synchronized Forecast fetchData(WeatherLocation loc, Object userData) {
		if (loc == null)
			return null;
		Forecast fc = forecasts.get(loc.getLid());
		if (fc == null && cacheDir != null) {
			File file = new File(cacheDir, loc.getFilename());
			if (file.exists()) {
				try {
					fc = parse(loc, userData, new FileInputStream(file));
					forecasts.put(loc.getLid(), fc);
				} catch (IOException e) {
					Log.e("DataProxy", "can not read " + file);
				}
			}
		}
		if (fc == null || !fc.validContent(Calendar.getInstance())) {
			boolean running = downloads.containsKey(loc.getLid());
			downloads.put(loc.getLid(), userData);
			if (!running)
				download(loc, new UrlBuilder().feed(loc));
		}
		return fc;
	}

	public void removeObserver(Observer observer) {
		deleteObserver(observer);
	}

	private static Forecast parse(WeatherLocation loc, Object userData, InputStream in) {
		return (Forecast) new ForecastJsonParser(loc, userData).parse(in);
	}

	private void download(final WeatherLocation loc, final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] body = null;
				try {
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					con.setConnectTimeout(30 * 1000);
					con.setReadTimeout(30 * 1000);
					try {
						body = readAll(con.getInputStream());
					} finally {
						con.disconnect();
					}
				} catch (IOException e) {
					Log.e("DataProxy", "download failed: " + e);
				}
				Forecast fc = null;
				synchronized (DataProxy.this) {
					Object userData = downloads.remove(loc.getLid());
					if (body != null) {
						fc = parse(loc, userData, new ByteArrayInputStream(body));
						forecasts.put(loc.getLid(), fc);
					}
				}
				if (fc != null) {
					store(loc, body);
					final Forecast result = fc;
					mainThread.post(new Runnable() {
						@Override
						public void run() {
							setChanged();
							notifyObservers(result);
						}
					});
				}
			}
		}, "ForecastFetcher").start();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void store(WeatherLocation loc, byte[] body) {
		if (cacheDir == null)
			return;
		try {
			OutputStream out = new FileOutputStream(new File(cacheDir, loc.getFilename()));
			try {
				out.write(body);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e("DataProxy", "can not write " + loc.getFilename());
		}
	}
}
