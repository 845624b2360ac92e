package com.mg.magicalweather.model;

import android.os.AsyncTask;

import com.mg.magicalweather.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Observer;

/**
 * AsyncTask used to fetch search results from the server. The requested URL and the parsed
 * result are passed to the observer once the task is done.
 * 
 */
public class SearchTask extends AsyncTask<String, Integer, Object>
{
	private String url;
	private SearchFeed feed = null;
	private Observer observer;

	
	public SearchTask(Observer obs)
	{
		observer = obs;
	}

	@Override
	protected Object doInBackground(String... params)
	{
		// Only the first parameter is used as the URL; any further ones are ignored.
		return fetch(params[0]);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		if (observer != null)
		{
			// The observer gets two updates in this order: the requested URL, then the parsed
			// SearchFeed, which is null when connecting, reading or parsing failed.
			observer.update(null, url);
			observer.update(null, result);
		}
	}

	/**
	 * The actual fetching code. Run in the background
	 * 
	 * @param actual
	 *            the URL to fetch
	 */
	private Object fetch(String actual)
	{
		// Cleared first so every failure path below returns null.
		feed = null;
		url = actual;

		HttpURLConnection urlConnection = null;
		try
		{
			URL url = new URL(actual);
			Log.v("FetchTask", "Connect " + actual);
			urlConnection = (HttpURLConnection) url.openConnection();
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());

			LocationParser parser = new LocationParser();
			feed = (SearchFeed) parser.parse(in);
		}
		catch (MalformedURLException e)
		{
			Log.e("FetchTask", "malformed"); //$NON-NLS-1$
		}
		catch (IOException e)
		{
			Log.e("FetchTask", "ioexception " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		finally
		{
			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}
		}
		return feed;
	}
}
