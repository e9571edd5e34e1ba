/*
 * Fetches a URL over HTTP, either as text or as a Bitmap decoded for a requested width and height,
 * with a local file cache keyed by the last segment of the URL. Both methods follow the same path.
 * When considerCache is set and FileCache has an entry, the cached copy is read and returned.
 * Otherwise a GET is sent, the body is stored through FileCache.setFile, and the result is read
 * back from that cache file rather than from the network stream. Errors are logged and usually
 * yield null.
 */
package com.selderex.mobibac2.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.File;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;

public class FileDownloader {

	private static final String LOG_TAG = "FileDownloader";

	/**
	 * A connection must open within 3 s, and each socket read may wait up to 10 s. A timeout
	 * surfaces as an exception caught below.
	 */
	private static final int SOCKET_TIMEOUT = 10000; // in milliseconds
	private static final int CONNECTION_TIMEOUT = 3000; // in milliseconds

	/**
	 * Download a file (if necessary) and parse it to a String.
	 * 
	 * @param ctx
	 *            : calling Activity context
	 * @param url
	 *            : URL of the file to be downloaded
	 * @param considerCache
	 *            : whether a cached copy of the file may be used
	 * @return the downloaded file as a String
	 */
	public static String downloadTextFileAsString(Context ctx, String url, boolean considerCache) {

		// cache filename is URL string segment after last slash
		String cacheFilename = url.substring(url.lastIndexOf('/') + 1);
		// For the cache key above, ".../img/logo.png" gives "logo.png". URLs ending in the same
		// segment share one cache entry, and a URL without a slash uses the whole string as its
		// key.
		String response = null;

		if (considerCache) {
			// Only a non-null FileCache entry leads to a read. The content is opened by the same
			// name through openFileInput, i.e. from the app's private files directory.
			File cacheFile = FileCache.getFileForKey(ctx, cacheFilename);
			if (cacheFile != null) {
				try {
					InputStream fis = ctx.openFileInput(cacheFilename); // open
																			// file
					response = AndroidUtils.convertStreamToString(fis); // 'reads'
																// file
					fis.close();
				} catch (Exception e) {
					// A failed cache read falls through to the network download instead of failing
					// the call.
					response = null;
					e.printStackTrace();
				}

				if (response != null) {
					Log.d(LOG_TAG, "File for URL '" + url + "' loaded from cache.");
					return response;
				}
			}
		}

		HttpGet getRequest = new HttpGet(url);
		HttpResponse httpResponse;

		// A new client is made per call and closed in the outer finally, including on the early
		// non-200 return.
		AndroidHttpClient restClient = AndroidHttpClient.newInstance("Android");

		HttpConnectionParams.setConnectionTimeout(restClient.getParams(), CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(restClient.getParams(), SOCKET_TIMEOUT);

		try {
			httpResponse = restClient.execute(getRequest);

			int statusCode = httpResponse.getStatusLine().getStatusCode();

			// Any status other than 200 returns null and leaves the cache as it was.
			if (statusCode != HttpStatus.SC_OK) {
				Log.e(LOG_TAG, "Status code '" + statusCode + "' while retrieving text file from " + url + ".");
				return null;
			}

			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				Log.d(LOG_TAG, "File for URL '" + url + "' loaded from network.");

				InputStream inputStream = null;
				try {
					inputStream = entity.getContent();

					// write file in cache
					FileCache.setFile(ctx, cacheFilename, inputStream);

					// The body is streamed into the cache first and then read back from there, so
					// if no cache entry results, response stays null.
					File cacheFile = FileCache.getFileForKey(ctx, cacheFilename);
					if (cacheFile != null) {
						InputStream fis = ctx.openFileInput(cacheFilename); // open
																				// file
						response = AndroidUtils.convertStreamToString(fis); // 'reads'
																	// file
						fis.close();
					}
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					// Releases the entity's connection even when caching or the read-back threw.
					entity.consumeContent();
				}
			}
		} catch (Exception e) {
			getRequest.abort();
			Log.e(LOG_TAG, "An exception has occurred while retrieving text file from " + url + ".");
			e.printStackTrace();
		} finally {
			if (restClient != null) {
				restClient.close();
			}
		}

		// Null when there was no entity, no cache file after the write, or an exception before
		// response was set.
		return response;
	}

	/**
	 * Same flow as the text download, but the file is decoded through
	 * AndroidUtils.decodeSampledBitmapFromCache with destWidth and destHeight instead of being
	 * read as a string.
	 */
	public static Bitmap downloadImageAsBitmap(Context ctx, String url, int destWidth, int destHeight,
			boolean considerCache) {

		// cache filename is URL string segment after last slash
		String cacheFilename = url.substring(url.lastIndexOf('/') + 1);
		Bitmap response = null;

		if (considerCache) {
			File cacheFile = FileCache.getFileForKey(ctx, cacheFilename);
			if (cacheFile != null) {
				try {
					// A decode exception or a null bitmap falls through to fetching the image
					// again from the network.
					response = AndroidUtils.decodeSampledBitmapFromCache(ctx, cacheFilename, destWidth, destHeight);

				} catch (Exception e) {
					response = null;
					e.printStackTrace();
				}

				if (response != null) {
					Log.d(LOG_TAG, "Image for URL '" + url + "' loaded from cache.");
					return response;
				}
			}
		}

		HttpGet getRequest = new HttpGet(url);
		HttpResponse httpResponse;

		AndroidHttpClient restClient = AndroidHttpClient.newInstance("Android");

		HttpConnectionParams.setConnectionTimeout(restClient.getParams(), CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(restClient.getParams(), SOCKET_TIMEOUT);

		try {
			httpResponse = restClient.execute(getRequest);

			int statusCode = httpResponse.getStatusLine().getStatusCode();

			if (statusCode != HttpStatus.SC_OK) {
				Log.e(LOG_TAG, "Status code '" + statusCode + "' while retrieving bitmap from " + url + ".");
				return null;
			}

			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				Log.d(LOG_TAG, "Image for URL '" + url + "' loaded from network.");

				InputStream inputStream = null;
				try {
					inputStream = entity.getContent();

					// write file in cache
					FileCache.setFile(ctx, cacheFilename, inputStream);

					File cacheFile = FileCache.getFileForKey(ctx, cacheFilename);
					if (cacheFile != null) {
						response = AndroidUtils.decodeSampledBitmapFromCache(ctx, cacheFilename, destWidth, destHeight);
					}
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					entity.consumeContent();
				}
			}

		} catch (Exception e) {
			getRequest.abort();
			Log.e(LOG_TAG, "An exception has occurred while retrieving bitmap from " + url + ".");
			e.printStackTrace();
		} finally {
			if (restClient != null) {
				restClient.close();
			}
		}

		return response;
	}

}
