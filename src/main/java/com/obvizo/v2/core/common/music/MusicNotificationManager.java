/*
 * Builds and refreshes the media notification for a MusicService, and turns that notification's
 * button presses back into transport-control calls on the service's media session. A
 * MediaControllerCompat bound to the service's session token feeds playback-state and metadata
 * changes into the callback, which rebuilds the notification through createNotification and
 * reposts it under id 103. startNotification relies on mController already set by
 * updateSessionToken; it registers the callback and this receiver for the button broadcasts, and
 * stopNotification undoes both. mMetadata, mPlaybackState, mSectionId, mPlaylistId and
 * mIsLiveStream are shared state written by the callback and createNotification and read by
 * onReceive and the action builders.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obvizo.divinemessenger.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants.ModuleType;

public class MusicNotificationManager extends BroadcastReceiver
{
	private final MusicService mMusicService;
	/**
	 * Decides whether updateSessionToken registers the callback on a new controller and whether
	 * setNotificationPlaybackState keeps the service in the foreground; it is set by
	 * startNotification, stopNotification and setStarted.
	 */
	private boolean mNotificationDisplayed;
	private MediaSessionCompat.Token mSessionToken;
	private MediaControllerCompat mController;
	private MediaControllerCompat.TransportControls mTransportControls;

	private PlaybackStateCompat mPlaybackState;
	private MediaMetadataCompat mMetadata;
	/**
	 * These three are recomputed from the metadata on every createNotification call; mIsLiveStream
	 * swaps pause for stop in both the button and the receiver filter.
	 */
	private String mSectionId;
	private String mPlaylistId;
	private boolean mIsLiveStream;

	private final int mNotificationColor;

	private NotificationManagerCompat mNotificationManager;

	/**
	 * All five broadcast intents share request code 100 but carry different actions, so each
	 * resolves to its own PendingIntent; the package restriction keeps the broadcasts inside this
	 * app.
	 */
	private final PendingIntent mPauseIntent;
	private final PendingIntent mPlayIntent;
	private final PendingIntent mStopIntent;
	private final PendingIntent mPreviousIntent;
	private final PendingIntent mNextIntent;

	private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback()
	{
		/*
		* (non-Javadoc)
		* @see android.support.v4.media.session.MediaControllerCompat.Callback#onPlaybackStateChanged(android.support.v4.media.session.PlaybackStateCompat)
		*/
		@Override
		public void onPlaybackStateChanged( PlaybackStateCompat state )
		{
			// Stored before rebuilding because createNotification reads the field, not the
			// argument.
			mPlaybackState = state;
			// A stopped or empty session drops foreground status with false, while
			// stopNotification passes true.
			if ( state.getState() == PlaybackStateCompat.STATE_STOPPED || state.getState() == PlaybackStateCompat.STATE_NONE )
			{
				mMusicService.stopForegroundForMusicService( false );
			}
			else
			{
				Notification notification = createNotification();
				if ( notification != null )
				{
					// Reposting under the same id 103 as startForegroundForMusicService replaces
					// the shown notification in place; null means metadata or state is still
					// unknown.
					mNotificationManager.notify( 103, notification );
				}
			}
		}


		/*
		* (non-Javadoc)
		* @see android.support.v4.media.session.MediaControllerCompat.Callback#onMetadataChanged(android.support.v4.media.MediaMetadataCompat)
		*/
		@Override
		public void onMetadataChanged( MediaMetadataCompat metadata )
		{
			mMetadata = metadata;
			Notification notification = createNotification();
			if ( notification != null )
			{
				mNotificationManager.notify( 103, notification );
			}
		}


		/*
		* (non-Javadoc)
		* @see android.support.v4.media.session.MediaControllerCompat.Callback#onSessionDestroyed()
		*/
		@Override
		public void onSessionDestroyed()
		{
			super.onSessionDestroyed();
			try
			{
				// Rebinds to whatever token the service now holds; a RemoteException is dropped so
				// the callback returns normally.
				updateSessionToken();
			}
			catch ( RemoteException e )
			{
			}
		}
	};


	/**
	 * Constructor.
	 * @throws RemoteException
	 */
	public MusicNotificationManager( MusicService service ) throws RemoteException
	{
		mMusicService = service;
		// Leaves mController null if the service has no session token yet.
		updateSessionToken();

		mNotificationColor = Color.DKGRAY;

		mNotificationManager = NotificationManagerCompat.from( service );

		String pkg = mMusicService.getPackageName();

		mPauseIntent = PendingIntent.getBroadcast( mMusicService, 100, new Intent( "com.obvizo.divinemessenger.pause" ).setPackage( pkg ), PendingIntent.FLAG_CANCEL_CURRENT );
		mPlayIntent = PendingIntent.getBroadcast( mMusicService, 100, new Intent( "com.obvizo.divinemessenger.play" ).setPackage( pkg ), PendingIntent.FLAG_CANCEL_CURRENT );
		mStopIntent = PendingIntent.getBroadcast( mMusicService, 100, new Intent( "com.obvizo.divinemessenger.stop" ).setPackage( pkg ), PendingIntent.FLAG_CANCEL_CURRENT );
		mPreviousIntent = PendingIntent.getBroadcast( mMusicService, 100, new Intent( "com.obvizo.divinemessenger.prev" ).setPackage( pkg ), PendingIntent.FLAG_CANCEL_CURRENT );
		mNextIntent = PendingIntent.getBroadcast( mMusicService, 100, new Intent( "com.obvizo.divinemessenger.next" ).setPackage( pkg ), PendingIntent.FLAG_CANCEL_CURRENT );

		// Clears every notification this app has posted, so nothing from an earlier run stays
		// visible.
		mNotificationManager.cancelAll();
	}


	/**
	 * Start the notification of the music playback.
	 */
	public void startNotification( String sectionId, String playlistId )
	{
		// A section setting can turn the player notification off; nothing is then registered and
		// mNotificationDisplayed is left unchanged.
		if ( Settings.getGbsettingsSectionsDisablenotificationplayer( sectionId ) )
		{
			return;
		}

		// Read directly from the controller because the callback may not be registered yet.
		mMetadata = mController.getMetadata();
		mPlaybackState = mController.getPlaybackState();

		Notification notification = createNotification();
		// createNotification has just refreshed mPlaylistId from the metadata, so this compares
		// the caller's playlist with the metadata's; for example "A" against "B" forces
		// re-registration, which also picks up a changed live/pause filter.
		if ( ( !mNotificationDisplayed || !playlistId.equals( mPlaylistId ) ) && notification != null )
		{
			if ( mNotificationDisplayed )
			{
				// Both are registered anew below; a receiver never registered is ignored.
				mController.unregisterCallback( mCb );
				try
				{
					mMusicService.unregisterReceiver( this );
				}
				catch ( IllegalArgumentException ex )
				{
				}
			}
			mController.registerCallback( mCb );
			IntentFilter filter = new IntentFilter();
			filter.addAction( "com.obvizo.divinemessenger.next" );
			// Live streams listen for stop instead of pause, matching the intent chosen in
			// addPlayPauseAction.
			filter.addAction( mIsLiveStream ? "com.obvizo.divinemessenger.stop" : "com.obvizo.divinemessenger.pause" );
			filter.addAction( "com.obvizo.divinemessenger.play" );
			filter.addAction( "com.obvizo.divinemessenger.prev" );
			mMusicService.registerReceiver( this, filter );
		}

		if ( notification != null )
		{
			mNotificationDisplayed = true;
			// Called on every successful start, even when already displayed, so the foreground
			// notification always reflects the latest build.
			mMusicService.startForegroundForMusicService( 103, notification );
		}
	}


	/**
	 * Stop the notification of the music playback.
	 */
	public void stopNotification()
	{
		// Repeated calls are no-ops once the flag is cleared.
		if ( mNotificationDisplayed )
		{
			mNotificationDisplayed = false;
			mController.unregisterCallback( mCb );
			mMusicService.stopForegroundForMusicService( true );
			try
			{
				// The notification is cancelled before unregistering, so an
				// IllegalArgumentException from an unregistered receiver does not skip the cancel.
				mNotificationManager.cancel( 103 );
				mMusicService.unregisterReceiver( this );
			}
			catch ( IllegalArgumentException ex )
			{
			}
		}
	}


	/**
	 * Set whether the notification is currently displayed.
	 */
	public void setStarted( boolean started )
	{
		// Only flips the flag; no callback or receiver is registered or removed here.
		mNotificationDisplayed = started;
	}


	/*
	* (non-Javadoc)
	* @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	*/
	@Override
	public void onReceive( Context context, Intent intent )
	{
		final String action = intent.getAction();

		if ( action != null )
		{
			switch ( action )
			{
			case "com.obvizo.divinemessenger.pause":
				mTransportControls.pause();
				break;
			case "com.obvizo.divinemessenger.play":
				// Resumes by the media id of the last known metadata, so mMetadata must have been
				// set by then.
				mTransportControls.playFromMediaId( mMetadata.getDescription().getMediaId(), null );
				break;
			case "com.obvizo.divinemessenger.stop":
				// For the current section, a setting chooses between the session's custom
				// ACTION_RESET and a plain stop.
				if ( Settings.getGbsettingsSectionsLivenobufferwhenstopped( mSectionId ) )
				{
					mTransportControls.sendCustomAction( "ACTION_RESET", null );
				}
				else
				{
					mTransportControls.stop();
				}
				break;
			case "com.obvizo.divinemessenger.next":
				mTransportControls.skipToNext();
				break;
			case "com.obvizo.divinemessenger.prev":
				mTransportControls.skipToPrevious();
				break;
			default:
				break;
			}
		}
	}


	/**
	 * Picks up a new session token from the service and rebinds the media controller if it changed.
	 */
	private void updateSessionToken() throws RemoteException
	{
		MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
		// Rebinds when the token appears, changes or disappears; an equal token leaves the
		// controller untouched. For example null to T rebinds, T to T does nothing, T to null
		// unregisters and keeps the old controller reference.
		if ( mSessionToken == null && freshToken != null || mSessionToken != null && !mSessionToken.equals( freshToken ) )
		{
			if ( mController != null )
			{
				mController.unregisterCallback( mCb );
			}
			mSessionToken = freshToken;
			if ( mSessionToken != null )
			{
				mController = new MediaControllerCompat( mMusicService, mSessionToken );
				mTransportControls = mController.getTransportControls();
				// Registration follows the display flag so a rebind while hidden does not start
				// rebuilding notifications.
				if ( mNotificationDisplayed )
				{
					mController.registerCallback( mCb );
				}
			}
		}
	}


	/**
	 * Returns the deep link intent to open the activity when clicking on the media notification.
	 *
	 * @param description the description of the currently playing media item.
	 */
	private PendingIntent createContentIntent( MediaDescriptionCompat description )
	{
		Intent openUI = new Intent( mMusicService, SplashscreenActivity.class );
		// SINGLE_TOP reuses an existing splash activity on top instead of stacking another.
		openUI.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
		openUI.setData( Uri.parse( createInternalLink( description ) ) );
		// FLAG_CANCEL_CURRENT replaces the previous content intent with request code 100, so the
		// deep link always matches the current item.
		return PendingIntent.getActivity( mMusicService, 100, openUI, PendingIntent.FLAG_CANCEL_CURRENT );
	}


	/**
	 * Creates the deep link internal link to open the activity when clicking on the media notification.
	 *
	 * @param description the description of the currently playing media item.
	 */
	private String createInternalLink( MediaDescriptionCompat description )
	{
		String link = "";
		// The section part of the link is the media id, not the __SECTION_ID__ metadata key.
		String sectionId = description.getMediaId();
		String id = mMetadata.getString( "__UNFORMATTED_ID__" );

		// The link stays empty unless both ids are present; with media id "12" and id "34" it
		// becomes the custom scheme followed by "#!section=12&item=34".
		if ( !TextUtils.isEmpty( sectionId ) && !TextUtils.isEmpty( id ) )
		{
			link = String.format( CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", sectionId, id );
		}
		return link;
	}


	/**
	 * Builds the notification according to the playback and metadata states.
	 */
	private Notification createNotification()
	{
		// Returns null until both metadata and playback state are known; every caller checks for
		// that before posting.
		if ( mMetadata != null && mPlaybackState != null )
		{
			mSectionId = mMetadata.getString( "__SECTION_ID__" );
			mPlaylistId = mMetadata.getString( "__PLAYLIST_ID__" );
			// String.valueOf turns a missing section id into the text "null", so the settings
			// lookup never gets a null key.
			mIsLiveStream = Settings.getGbsettingsSectionsType( String.valueOf( mSectionId ) ) == ModuleType.LIVE;

			final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder( mMusicService, "media_channel" );

			MediaDescriptionCompat description = mMetadata.getDescription();
			String fetchArtUrl = mMetadata.getString( "__LARGE_THUMBNAIL__" );

			Bitmap art;
			// Art falls back to the audiotrack drawable on a cache miss and to the app icon when
			// there is no thumbnail URL.
			if ( fetchArtUrl != null && !fetchArtUrl.isEmpty() )
			{
				art = AlbumArtCache.getInstance().getBigImage( fetchArtUrl );
				if ( art == null )
				{
					art = BitmapFactory.decodeResource( mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp );
				}
			}
			else
			{
				art = BitmapFactory.decodeResource( mMusicService.getResources(), R.drawable.icon );
			}

			// Control play back actions
			int playPauseIndex = 0;
			// The previous button appears only when the session advertises ACTION_SKIP_TO_PREVIOUS
			// in its action bitmask.
			if ( ( mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS ) != 0 )
			{
				notificationBuilder.addAction( R.drawable.ic_skip_previous_white_24dp, mMusicService.getString( R.string.label_previous ), mPreviousIntent );
				playPauseIndex++;
			}

			addPlayPauseAction( notificationBuilder );

			if ( ( mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT ) != 0 )
			{
				notificationBuilder.addAction( R.drawable.ic_skip_next_white_24dp, mMusicService.getString( R.string.label_next ), mNextIntent );
			}

			// Setup new notification style
			notificationBuilder.setColorized( true );
			androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
			// Index into the actions just added. It is 1 when a previous button precedes
			// play/pause and 0 otherwise, so the compact view always shows play/pause. With
			// actions [prev, play/pause, next], playPauseIndex is 1.
			mediaStyle.setShowActionsInCompactView( playPauseIndex );
			mediaStyle.setMediaSession( mSessionToken );
			mediaStyle.setShowCancelButton( true );
			// The close button sends a media-button broadcast with a key-down event of unknown key
			// code.
			mediaStyle.setCancelButtonIntent( createActionIntent() );
			notificationBuilder.setStyle( mediaStyle );

			// Set visual attributes
			notificationBuilder.setColor( mNotificationColor );
			notificationBuilder.setSmallIcon( R.drawable.ic_audiotrack_white_24dp );
			notificationBuilder.setVisibility( NotificationCompat.VISIBILITY_PUBLIC );
			notificationBuilder.setContentIntent( createContentIntent( description ) );
			notificationBuilder.setContentTitle( description.getTitle() );
			notificationBuilder.setContentText( description.getSubtitle() );
			notificationBuilder.setLargeIcon( art );

			if ( !mIsLiveStream )
			{
				// setNotificationPlaybackState may turn the chronometer off again when playback is
				// not running.
				notificationBuilder.setUsesChronometer( true );
			}

			// Must run last before build, since it overrides when, chronometer and ongoing; on the
			// first startNotification the flag is still false, so it drops foreground before
			// startForegroundForMusicService runs.
			setNotificationPlaybackState( notificationBuilder );

			return notificationBuilder.build();
		}
		return null;
	}


	/**
	 * Create a dummy intent for the notification close button.
	 */
	private PendingIntent createActionIntent()
	{
		Intent intent = new Intent( Intent.ACTION_MEDIA_BUTTON );
		intent.setPackage( mMusicService.getPackageName() );
		intent.putExtra( Intent.EXTRA_KEY_EVENT, new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN ) );
		// Request code 0 and no flags, unlike the other PendingIntents here.
		return PendingIntent.getBroadcast( mMusicService, 0, intent, 0 );
	}


	/**
	 * Add a play/pause button according to the current playback state.
	 */
	private void addPlayPauseAction( NotificationCompat.Builder builder )
	{
		String label;
		int icon;
		PendingIntent intent;
		// Only STATE_PLAYING shows the pause or stop button; buffering, paused and every other
		// state show play.
		if ( mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING )
		{
			label = mMusicService.getString( R.string.label_pause );
			// Live streams get the stop icon and stop intent while keeping the pause label.
			icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
			intent = mIsLiveStream ? mStopIntent : mPauseIntent;
		}
		else
		{
			label = mMusicService.getString( R.string.label_play );
			icon = R.drawable.ic_play_arrow_white_24dp;
			intent = mPlayIntent;
		}
		builder.addAction( new NotificationCompat.Action( icon, label, intent ) );
	}


	/**
	 * Reflect the media player state in the notification state.
	 */
	private void setNotificationPlaybackState( NotificationCompat.Builder builder )
	{
		// Without a state or while not displayed, the builder keeps its defaults and the service
		// leaves the foreground.
		if ( mPlaybackState == null || !mNotificationDisplayed )
		{
			mMusicService.stopForegroundForMusicService( false );
			return;
		}

		if ( mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING && mPlaybackState.getPosition() >= 0 )
		{
			// Backdates the start so the chronometer shows elapsed position: at now 100000 ms with
			// position 30000 ms, when is 70000 and the chronometer reads 0:30.
			builder.setWhen( System.currentTimeMillis() - mPlaybackState.getPosition() );
			builder.setShowWhen( true );
			if ( !mIsLiveStream )
			{
				builder.setUsesChronometer( true );
			}
		}
		else
		{
			// A non-playing or negative-position state hides the time entirely.
			builder.setWhen( 0 );
			builder.setShowWhen( false );
			builder.setUsesChronometer( false );
		}
		// Ongoing only while playing, so a paused or stopped notification can be swiped away.
		builder.setOngoing( mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING );
	}
}
