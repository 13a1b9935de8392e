package com.melberen.helpout.jewels.utility.media;

import android.graphics.Bitmap;

/**
 * Loads one image with ImageLoader on its own thread and hands it, or null on failure, to the
 * callback with customParam.
 */
public class AsyncImageLoaderGET extends Thread
{
	private ImageLoader loader;
	private ImageCallback callback;

	public interface ImageCallback
	{
		public void onImageReceived(int customParam, Bitmap bm);
	}

	public AsyncImageLoaderGET(String url, ImageCallback cb, int customParam)
	{
		super();
		loader = new ImageLoader(url, customParam);
		callback = cb;
	}

	/**
	 * The image is scaled to dim by dim pixels.
	 */
	public void setDim(int dim)
	{
		loader.setScaledXSize(dim);
		loader.setScaledYSize(dim);
	}

	@Override
	public void run()
	{
		loader.load();
		callback.onImageReceived(loader.getCustomParam(), loader.getBitmap());
	}
}
