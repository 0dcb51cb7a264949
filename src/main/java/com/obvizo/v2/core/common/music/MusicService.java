/*
 * Keeps a queue that clients fill through a media session and turns their transport calls into
 * metadata, playback states and a notification, without playing any audio. onCreate must run
 * first: it loads Settings, creates the session with SessionCallback, publishes its token and
 * builds the MusicNotificationManager that the other methods use. Every callback goes through play
 * and setState, which share mQueue, mCurrent and mState. mState is both what the session last
 * showed and the base that currentPosition extrapolates from.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.obvizo.divinemessenger.R;
import com.obvizo.v2.data.Settings;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the media session of a queue, its playback state and notification; drives no audio.
 */
public class MusicService extends MediaBrowserServiceCompat
{
	private MediaSessionCompat mSession;
	private MusicNotificationManager mNotificationManager;
	/**
	 * Items stay in the order clients added them and are never removed or reordered here, so
	 * indexes into the list stay valid; duplicate ids are kept.
	 */
	private final List<MediaDescriptionCompat> mQueue = new ArrayList<>();
	/**
	 * Index of the item in play, -1 before any play; play stores only indexes inside the queue, so
	 * skipping next from -1 starts item 0.
	 */
	private int mCurrent = -1;
	/**
	 * Starts as an empty state at position 0, so currentPosition works before anything has played.
	 */
	private PlaybackStateCompat mState = new PlaybackStateCompat.Builder().build();

	/** Creates the notification channel, the session and its notification manager. */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Notification channels exist only from Android O on; low importance posts the
		// notification without sound.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			getSystemService( NotificationManager.class ).createNotificationChannel( new NotificationChannel( "media_channel", getString( R.string.app_name ), NotificationManager.IMPORTANCE_LOW ) );
		}
		try
		{
			// Settings are loaded before anything can read them; load returns at once when they
			// are already in memory.
			Settings.load( this );
			mSession = new MediaSessionCompat( this, "MusicService" );
			// Without the queue flag, MediaControllerCompat.addQueueItem refuses to send items, so
			// onAddQueueItem would never run.
			mSession.setFlags( MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS );
			mSession.setCallback( new SessionCallback() );
			// Publishing the token lets controllers connect; the test helpers build theirs from
			// getSessionToken.
			setSessionToken( mSession.getSessionToken() );
			mNotificationManager = new MusicNotificationManager( this );
		}
		catch ( IOException | JSONException | RemoteException e )
		{
			// A failed setup makes creation fail outright instead of leaving a service with no
			// session.
			throw new IllegalStateException( e );
		}
	}


	/** Takes the notification down and releases the session. */
	@Override
	public void onDestroy()
	{
		// Both fields are set only when onCreate succeeded, so this relies on that.
		mNotificationManager.stopNotification();
		mSession.release();
		super.onDestroy();
	}


	/** Lets every client browse the root. */
	@Override
	public BrowserRoot onGetRoot( String clientPackageName, int clientUid, Bundle rootHints )
	{
		// Every caller gets the same root, whatever its package or uid.
		return new BrowserRoot( "root", null );
	}


	/** Lists no browsable items. */
	@Override
	public void onLoadChildren( String parentId, Result<List<MediaBrowserCompat.MediaItem>> result )
	{
		// The result is sent at once, so every parent id, the root included, has no children.
		result.sendResult( new ArrayList<>() );
	}


	/** Puts the service in the foreground with the given notification. */
	public void startForegroundForMusicService( int id, Notification notification )
	{
		startForeground( id, notification );
	}


	/** Takes the service out of the foreground, removing its notification or not. */
	public void stopForegroundForMusicService( boolean removeNotification )
	{
		stopForeground( removeNotification );
	}


	/** Plays a queue item, from where it was if it was current, with its notification. */
	private void play( int index )
	{
		// Out-of-range indexes, such as skipping past either end, change nothing: mCurrent, the
		// metadata and the state stay as they were.
		if ( index < 0 || index >= mQueue.size() )
		{
			return;
		}
		// mCurrent is compared before it is overwritten, so replaying the current item resumes:
		// paused at 42000 ms, it plays again from 42000, while any other index starts at 0.
		long position = index == mCurrent ? currentPosition() : 0;
		mCurrent = index;
		MediaDescriptionCompat description = mQueue.get( index );
		// Items must carry an extras Bundle; one built without extras would make the next line
		// throw.
		Bundle extras = description.getExtras();
		// A missing playlist id becomes the empty string, while the three keys below are copied as
		// they are, null included.
		String playlistId = extras.getString( "__PLAYLIST_ID__", "" );
		MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder()
				.putString( MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.getMediaId() )
				.putText( MediaMetadataCompat.METADATA_KEY_TITLE, description.getTitle() )
				.putText( MediaMetadataCompat.METADATA_KEY_ARTIST, description.getSubtitle() )
				.putString( "__PLAYLIST_ID__", playlistId );
		for ( String key : new String[] { "__SECTION_ID__", "__UNFORMATTED_ID__", "__LARGE_THUMBNAIL__" } )
		{
			metadata.putString( key, extras.getString( key ) );
		}
		mSession.setMetadata( metadata.build() );
		// The notification starts while buffering, so that its callback sees the change to playing.
		setState( PlaybackStateCompat.STATE_BUFFERING, position );
		mNotificationManager.startNotification( extras.getString( "__SECTION_ID__" ), playlistId );
		setState( PlaybackStateCompat.STATE_PLAYING, position );
	}


	/** Returns the position in the current item, counting the time played since the last state. */
	private long currentPosition()
	{
		// Only a playing state advances: playing at 10000 ms and last updated 2500 ms ago gives
		// 12500, since setState uses speed 1; paused or stopped returns the stored position.
		long position = mState.getPosition();
		if ( mState.getState() == PlaybackStateCompat.STATE_PLAYING )
		{
			position += SystemClock.elapsedRealtime() - mState.getLastPositionUpdateTime();
		}
		return position;
	}


	/** Sets the session's playback state, with the actions that the queue allows. */
	private void setState( int state, long position )
	{
		// Play, pause, stop and play-from-id are always offered; the skips depend on mCurrent.
		long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
		// With three items, index 0 offers only Next, 1 both and 2 only Previous; with an empty
		// queue and mCurrent -1, neither.
		if ( mCurrent > 0 )
		{
			actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
		}
		if ( mCurrent < mQueue.size() - 1 )
		{
			actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
		}
		// The Builder stamps the current elapsed time as the update time, which currentPosition
		// measures from.
		mState = new PlaybackStateCompat.Builder().setActions( actions ).setState( state, position, 1f ).build();
		mSession.setPlaybackState( mState );
	}


	/** Keeps the playback state of the queue that the session's clients fill. */
	private class SessionCallback extends MediaSessionCompat.Callback
	{
		/** Adds a client's item to the end of the queue. */
		@Override
		public void onAddQueueItem( MediaDescriptionCompat description )
		{
			// Adding changes neither mCurrent nor the state, so the skip actions reflect new items
			// only at the next setState.
			mQueue.add( description );
		}


		/** Plays the queue item of a media id. */
		@Override
		public void onPlayFromMediaId( String mediaId, Bundle extras )
		{
			// The first item with an equal id wins and an unknown id does nothing; mediaId must
			// not be null, since equals is called on it.
			for ( int i = 0; i < mQueue.size(); i++ )
			{
				if ( mediaId.equals( mQueue.get( i ).getMediaId() ) )
				{
					play( i );
					return;
				}
			}
		}


		/** Pauses where the item is. */
		@Override
		public void onPause()
		{
			// The extrapolated position is frozen into the state, so a later play of the same item
			// resumes from it.
			setState( PlaybackStateCompat.STATE_PAUSED, currentPosition() );
		}


		/** Stops where the item is. */
		@Override
		public void onStop()
		{
			setState( PlaybackStateCompat.STATE_STOPPED, currentPosition() );
		}


		/** ACTION_RESET drops the position and the state. */
		@Override
		public void onCustomAction( String action, Bundle extras )
		{
			// Other actions are ignored; mCurrent stays, so playing the same item again starts
			// from the stored 0.
			if ( "ACTION_RESET".equals( action ) )
			{
				setState( PlaybackStateCompat.STATE_NONE, 0 );
			}
		}


		/** Plays the next item. */
		@Override
		public void onSkipToNext()
		{
			// Past the last item play ignores the index, so playback stays as it is.
			play( mCurrent + 1 );
		}


		/** Plays the previous item. */
		@Override
		public void onSkipToPrevious()
		{
			play( mCurrent - 1 );
		}
	}
}
