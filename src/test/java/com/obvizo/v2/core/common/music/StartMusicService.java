/*
 * Runs the service end to end for a reader and holds the helpers that the notification tests
 * import. start queues three items of one section, plays the second, prints the notification,
 * presses its button 1 (Pause) and prints the result. queue turns media id and title pairs into
 * items with the extras that MusicService.play reads, and notification idles the main looper so
 * that posts from callbacks land before id 103 is read.
 */
package com.obvizo.v2.core.common.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, run by the README's start command.
 */
@RunWith( RobolectricTestRunner.class )
public class StartMusicService
{
	/** Plays the second of three tracks, then pauses it from the notification. */
	@Test
	public void start() throws Exception
	{
		MusicService service = Robolectric.buildService( MusicService.class ).create().get();
		MediaControllerCompat controller = queue( service, "sermons", null, "1", "Morning Prayer", "2", "Psalm 23", "3", "Evening Hymn" );
		controller.getTransportControls().playFromMediaId( "2", null );
		print( service ).actions[ 1 ].actionIntent.send();
		print( service );
	}


	/** Queues a section's tracks, given as media id and title pairs, through a new controller. */
	static MediaControllerCompat queue( MusicService service, String sectionId, String thumbnail, String... tracks ) throws Exception
	{
		MediaControllerCompat controller = new MediaControllerCompat( service, service.getSessionToken() );
		// Tracks come in pairs, so an odd count makes tracks[ i + 1 ] throw; "1", "Psalm" gives
		// one item with media id 1.
		for ( int i = 0; i < tracks.length; i += 2 )
		{
			Bundle extras = new Bundle();
			extras.putString( "__SECTION_ID__", sectionId );
			extras.putString( "__PLAYLIST_ID__", "playlist" );
			// The unformatted id is "item" plus the media id, such as item2.
			extras.putString( "__UNFORMATTED_ID__", "item" + tracks[ i ] );
			extras.putString( "__LARGE_THUMBNAIL__", thumbnail );
			controller.addQueueItem( new MediaDescriptionCompat.Builder().setMediaId( tracks[ i ] ).setTitle( tracks[ i + 1 ] ).setSubtitle( "Choir" ).setExtras( extras ).build() );
		}
		return controller;
	}


	/** Returns the notification shown once the main thread is idle. */
	static Notification notification( MusicService service )
	{
		// Work posted to the main looper runs only when it is idled, so reading before that could
		// return an older notification.
		shadowOf( Looper.getMainLooper() ).idle();
		return shadowOf( service.getSystemService( NotificationManager.class ) ).getNotification( 103 );
	}


	/** Returns the notification's title, text, action labels, and whether it is ongoing. */
	static String describe( Notification notification )
	{
		// Gives such text as "Psalm / Choir: Pause Next, ongoing": title, text, each action title,
		// then the ongoing flag.
		String text = notification.extras.getCharSequence( Notification.EXTRA_TITLE ) + " / " + notification.extras.getCharSequence( Notification.EXTRA_TEXT ) + ":";
		for ( Notification.Action action : notification.actions )
		{
			text += " " + action.title;
		}
		return text + ( ( notification.flags & Notification.FLAG_ONGOING_EVENT ) != 0 ? ", ongoing" : "" );
	}


	/** Prints what the notification shows. */
	private static Notification print( MusicService service )
	{
		Notification notification = notification( service );
		// The link is the data of the intent inside the content PendingIntent, read through
		// Robolectric's shadow without sending it.
		System.out.println( describe( notification ) + ", link " + shadowOf( notification.contentIntent ).getSavedIntent().getData() );
		return notification;
	}
}
