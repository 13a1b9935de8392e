/*
 * Downloads an image over HTTP and decodes it into a Bitmap, scaled to 40 by 40 pixels unless the
 * setters change the size or turn scaling off before load is called. load runs the request and
 * decodes the body, and getBitmap then returns the result; customParam is only stored and handed
 * back by its getter.
 */
package com.melberen.helpout.jewels.utility.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melberen.helpout.jewels.resources.CredentialsProviderManager;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class ImageLoader {
	private HttpGet request;
	private Bitmap bitmap;
	private String url;
	private int customParam;
	private int scaledXSize;
	private int scaledYSize;
	private boolean scale;

	public ImageLoader(int customParam) {
		this(null, customParam);
	}

	public ImageLoader(String url, int customParam) {
		this.url = url;
		this.customParam = customParam;
		this.scaledXSize = 40;
		this.scaledYSize = 40;
		this.scale = true;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getCustomParam() {
		return customParam;
	}

	public void load() {

		HttpResponse response;

		try {
			request=new HttpGet(url);
			
			HttpParams httpParameters = new BasicHttpParams();
			// Both limits are in milliseconds: one second to connect and one second of silence
			// while reading.
			int timeoutConnection = 1000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 1000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			httpClient.setHttpRequestRetryHandler(new HttpRequestRetryHandler() {
				
				// The request is retried after an IOException while fewer than five executions
				// have been made, so it is tried at most five times in all.
				public boolean retryRequest(IOException e, int retries, HttpContext ctx) {
					return retries < 5;
				}
			});

			response = httpClient.execute(request, CredentialsProviderManager.getInstance().getContext());

			// A non-200 status or an aborted request returns without touching bitmap, which then
			// keeps whatever an earlier load left.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				if(request.isAborted())
				{
					return;
				}
				System.gc();
			} else {
				return;
			}
		} catch (Exception e) {
			// Failures while building or running the request clear bitmap.
			bitmap = null;
			return;
		}

		try {
			// The scale flag and both sizes are read only here, so setters called before load
			// decide the output size.
			if (scale) {
				bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(response.getEntity().getContent()),
						scaledXSize, scaledYSize, true);
			} else {
				bitmap = BitmapFactory.decodeStream(response.getEntity().getContent());
			}
		} catch (Exception e) {
			// a failed decode keeps the previous bitmap
		}
	}

	public void setScaledXSize(int scaledXSize) {
		this.scaledXSize = scaledXSize;
	}

	public void setScaledYSize(int scaledYSize) {
		this.scaledYSize = scaledYSize;
	}
	
	public void setScale(boolean scale) {
		this.scale = scale;
	}
}
