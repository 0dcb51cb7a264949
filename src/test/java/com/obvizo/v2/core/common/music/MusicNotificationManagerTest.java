/*
 * Checks MusicService's notification on a service that Robolectric creates: a controller queues
 * items into the session, transport calls or the notification's own PendingIntents drive it, and
 * notification 103 is read once the main looper is idle. queue, notification and describe come
 * from StartMusicService. The expected results depend on what the settings asset gives each
 * section id used.
 */
package com.obvizo.v2.core.common.music;

import static com.obvizo.v2.core.common.music.StartMusicService.describe;
import static com.obvizo.v2.core.common.music.StartMusicService.notification;
import static com.obvizo.v2.core.common.music.StartMusicService.queue;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.divinemessenger.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants.ModuleType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * The notification's jobs, run through MusicService as Robolectric hosts it.
 */
@RunWith( RobolectricTestRunner.class )
public class MusicNotificationManagerTest
{
	/**
	 * JUnit makes a new instance per test, so each test gets a freshly created service, its
	 * session and a Settings load.
	 */
	private final ServiceController<MusicService> mServiceController = Robolectric.buildService( MusicService.class ).create();
	private final MusicService mService = mServiceController.get();

	/** Plays a media id and returns the notification then shown. */
	private Notification play( MediaControllerCompat controller, String mediaId )
	{
		controller.getTransportControls().playFromMediaId( mediaId, null );
		return notification( mService );
	}


	/** Sends a notification button's own intent and returns the notification then shown. */
	private Notification press( PendingIntent intent ) throws Exception
	{
		intent.send();
		return notification( mService );
	}


	/** Returns the middle pixel of the notification's large icon. */
	private static int largeIconPixel( Notification notification )
	{
		// Pixel (12, 12) is the middle only of an icon about 24 pixels square; each source image
		// is told apart by its colour.
		return notification.getLargeIcon().getBitmap().getPixel( 12, 12 );
	}


	/** Playing posts foreground notification 103 with the buttons that the queue allows. */
	@Test
	public void playingPostsTheForegroundNotification() throws Exception
	{
		MediaControllerCompat controller = queue( mService, "sermons", null, "1", "Psalm", "2", "Hymn" );
		Notification notification = play( controller, "1" );
		// 103 is the id that notification() also reads.
		assertEquals( 103, shadowOf( mService ).getLastForegroundNotificationId() );
		assertEquals( "Psalm / Choir: Pause Next, ongoing", describe( notification ) );
		// Pause is the compact view's first action: index 0 on the first item, with no Previous
		// before it, and index 1 on the second.
		assertEquals( 0, notification.extras.getIntArray( Notification.EXTRA_COMPACT_ACTIONS )[ 0 ] );
		assertTrue( notification.extras.getBoolean( Notification.EXTRA_SHOW_CHRONOMETER ) );
		notification = play( controller, "2" );
		assertEquals( "Hymn / Choir: Previous Pause, ongoing", describe( notification ) );
		assertEquals( 1, notification.extras.getIntArray( Notification.EXTRA_COMPACT_ACTIONS )[ 0 ] );
	}


	/** The large icon: album art once loaded, the track icon on a miss, the app icon without a URL. */
	@Test
	public void largeIconShowsTheAlbumArt() throws Exception
	{
		Path art = Files.createTempFile( "art", ".png" );
		// Copying a drawable to a file gives a file URL that URL.openStream can read, so
		// AlbumArtCache loads it like remote art.
		Files.copy( mService.getResources().openRawResource( R.drawable.ic_stop_white_24dp ), art, StandardCopyOption.REPLACE_EXISTING );
		String url = art.toUri().toString();
		MediaControllerCompat controller = queue( mService, "sermons", url, "1", "Psalm" );
		queue( mService, "sermons", null, "2", "Hymn" );
		play( controller, "1" );
		// The foreground notification was built first, before the art could load.
		assertEquals( Color.rgb( 255, 140, 0 ), largeIconPixel( shadowOf( mService ).getLastForegroundNotification() ) );
		// Polls up to 500 times every 10 ms, about five seconds, for the background load; each
		// miss also queues another load.
		for ( int i = 0; i < 500 && AlbumArtCache.getInstance().getBigImage( url ) == null; i++ )
		{
			Thread.sleep( 10 );
		}
		// Pausing builds the notification again, and it now finds the art in the cache.
		controller.getTransportControls().pause();
		assertEquals( Color.rgb( 210, 0, 0 ), largeIconPixel( notification( mService ) ) );
		assertEquals( Color.rgb( 30, 90, 200 ), largeIconPixel( play( controller, "2" ) ) );
	}


	/** Live: Stop, no chronometer, and Stop resets or stops as the setting says. */
	@Test
	public void liveSectionStopsAsItsSettingSays() throws Exception
	{
		MediaControllerCompat controller = queue( mService, "radio", null, "1", "Radio" );
		queue( mService, "worship", null, "2", "Worship" );
		Notification notification = play( controller, "1" );
		// A live section's first button is Stop rather than Pause.
		assertEquals( R.drawable.ic_stop_white_24dp, notification.actions[ 0 ].getIcon().getResId() );
		assertFalse( notification.extras.getBoolean( Notification.EXTRA_SHOW_CHRONOMETER ) );
		// Stop on radio ends in STATE_NONE, the ACTION_RESET result, while worship's Stop ends in
		// STATE_STOPPED, as each section's liveNoBufferWhenStopped setting says.
		press( notification.actions[ 0 ].actionIntent );
		assertEquals( PlaybackStateCompat.STATE_NONE, controller.getPlaybackState().getState() );
		press( play( controller, "2" ).actions[ 1 ].actionIntent );
		assertEquals( PlaybackStateCompat.STATE_STOPPED, controller.getPlaybackState().getState() );
	}


	/** A section whose notification player is disabled gets no notification. */
	@Test
	public void disabledSectionGetsNoNotification() throws Exception
	{
		assertNull( play( queue( mService, "podcasts", null, "1", "Podcast" ), "1" ) );
	}


	/** The notification follows the session's state and track. */
	@Test
	public void notificationFollowsTheSession() throws Exception
	{
		MediaControllerCompat controller = queue( mService, "sermons", null, "1", "Psalm", "2", "Hymn" );
		play( controller, "1" );
		controller.getTransportControls().pause();
		assertEquals( "Psalm / Choir: Play Next", describe( notification( mService ) ) );
		controller.getTransportControls().skipToNext();
		assertEquals( "Hymn / Choir: Previous Pause, ongoing", describe( notification( mService ) ) );
		controller.getTransportControls().stop();
		assertNotNull( notification( mService ) );
		// Stopping leaves the notification posted but takes the service out of the foreground.
		assertTrue( shadowOf( mService ).isForegroundStopped() );
	}


	/** The notification's buttons reach the session. */
	@Test
	public void buttonsReachTheSession() throws Exception
	{
		MediaControllerCompat controller = queue( mService, "sermons", null, "1", "Psalm", "2", "Hymn", "3", "Amen" );
		// With three items and the second playing, the buttons are Previous, Pause and Next: index
		// 1 toggles Pause and Play, index 2 skips ahead, and on item 3 index 0 goes back.
		Notification notification = press( play( controller, "2" ).actions[ 1 ].actionIntent );
		assertEquals( PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState() );
		notification = press( notification.actions[ 1 ].actionIntent );
		assertEquals( PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState() );
		assertEquals( "2", controller.getMetadata().getDescription().getMediaId() );
		press( notification.actions[ 2 ].actionIntent );
		assertEquals( "3", controller.getMetadata().getDescription().getMediaId() );
		press( notification( mService ).actions[ 0 ].actionIntent );
		assertEquals( "2", controller.getMetadata().getDescription().getMediaId() );
	}


	/** A new playlist registers the buttons anew, not twice: Next skips once. */
	@Test
	public void newPlaylistKeepsOneReceiver() throws Exception
	{
		// podcasts shows no notification, so only the extra manager below posts one; after two
		// starts with different playlists, Next must move from item 1 to 2 only.
		MediaControllerCompat controller = queue( mService, "podcasts", null, "1", "Psalm", "2", "Hymn", "3", "Amen" );
		MusicNotificationManager manager = new MusicNotificationManager( mService );
		play( controller, "1" );
		manager.startNotification( "sermons", "playlist" );
		manager.startNotification( "sermons", "other" );
		press( shadowOf( mService ).getLastForegroundNotification().actions[ 1 ].actionIntent );
		assertEquals( "2", controller.getMetadata().getDescription().getMediaId() );
	}


	/** A tap opens the splash screen with the deep link, empty without both ids. */
	@Test
	public void tapOpensTheDeepLink() throws Exception
	{
		MediaControllerCompat controller = queue( mService, "sermons", null, "1", "Psalm" );
		// An item with empty extras has no section or unformatted id, so its tap carries empty
		// data.
		controller.addQueueItem( new MediaDescriptionCompat.Builder().setMediaId( "2" ).setExtras( new Bundle() ).build() );
		press( play( controller, "1" ).contentIntent );
		Intent intent = shadowOf( mService.getApplication() ).getNextStartedActivity();
		assertEquals( SplashscreenActivity.class.getName(), intent.getComponent().getClassName() );
		// item1 is the unformatted id that queue builds from media id 1.
		assertEquals( "divinemessenger://#!section=1&item=item1", intent.getDataString() );
		press( play( controller, "2" ).contentIntent );
		assertEquals( "", shadowOf( mService.getApplication() ).getNextStartedActivity().getDataString() );
	}


	/** Stopping takes the notification and its buttons down; so after setStarted( true ). */
	@Test
	public void stopNotificationTakesItDown() throws Exception
	{
		MediaControllerCompat controller = queue( mService, "sermons", null, "1", "Psalm" );
		Notification notification = play( controller, "1" );
		// After destroy the buttons reach nothing: pressing leaves no notification posted, and the
		// foreground has ended.
		mServiceController.destroy();
		assertNull( press( notification.actions[ 0 ].actionIntent ) );
		assertTrue( shadowOf( mService ).isForegroundStopped() );
		// A new manager ignores stopNotification until setStarted( true ), so the notification put
		// in the foreground survives the first stop and goes with the second.
		MusicNotificationManager manager = new MusicNotificationManager( mService );
		mService.startForegroundForMusicService( 103, notification );
		manager.stopNotification();
		assertNotNull( notification( mService ) );
		manager.setStarted( true );
		manager.stopNotification();
		assertNull( notification( mService ) );
	}


	/** Settings give a section's type, and false and no type for an unknown section. */
	@Test
	public void settingsGiveSectionValues() throws Exception
	{
		// Settings keep the sections that the service's onCreate loaded in a static field, so
		// these calls need the service above.
		assertEquals( ModuleType.LIVE, Settings.getGbsettingsSectionsType( "radio" ) );
		assertNull( Settings.getGbsettingsSectionsType( "null" ) );
		assertFalse( Settings.getGbsettingsSectionsDisablenotificationplayer( "null" ) );
	}
}
