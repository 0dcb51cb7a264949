/*
 * Shares one in-memory cache of images keyed by URL, whose size is counted in bytes. getBigImage
 * answers from the cache at once and on a miss queues load on a single background thread, which
 * fetches, decodes and stores the image so that a later call finds it.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Keeps album art in memory by URL, loading each missing image in the background.
 */
public class AlbumArtCache
{
	private static final AlbumArtCache INSTANCE = new AlbumArtCache();

	/**
	 * An eighth of the heap limit: a 256 MB heap gives 32 MB of images.
	 */
	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>( (int) ( Runtime.getRuntime().maxMemory() / 8 ) )
	{
		/** Counts an image by its bytes. */
		@Override
		protected int sizeOf( String url, Bitmap bitmap )
		{
			return bitmap.getByteCount();
		}
	};
	private final Executor mExecutor = Executors.newSingleThreadExecutor();

	/** Returns the one shared cache. */
	public static AlbumArtCache getInstance()
	{
		return INSTANCE;
	}


	/** Returns the image cached for a URL, or null on a miss, which starts loading it. */
	public Bitmap getBigImage( String url )
	{
		Bitmap image = mCache.get( url );
		if ( image == null )
		{
			// Each miss queues its own load, so a URL asked for again before its load ends is
			// fetched again and its entry overwritten.
			mExecutor.execute( () -> load( url ) );
		}
		return image;
	}


	/** Loads and caches the image of a URL; one that fails to load stays a miss. */
	private void load( String url )
	{
		try ( InputStream in = new URL( url ).openStream() )
		{
			Bitmap image = BitmapFactory.decodeStream( in );
			if ( image != null )
			{
				mCache.put( url, image );
			}
		}
		catch ( IOException e )
		{
		}
	}
}
