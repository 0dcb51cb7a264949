/*
 * Stand-in for Android's media session service, which Robolectric leaves out: these shadows link
 * each MediaSession to the MediaControllers of its token, as that system service does on a device.
 */
package mediasession;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaSessionService
{
	private static final Map<MediaSession.Token, Session> SESSIONS = new HashMap<>();
	private static final List<MediaController> CONTROLLERS = new ArrayList<>();

	/** Records a session, its callback and flags, and hands its metadata on. */
	@Implements( MediaSession.class )
	public static class Session extends ShadowMediaSession
	{
		@RealObject
		private MediaSession mRealSession;
		private MediaSession.Callback mCallback;
		private int mFlags;

		/** Runs the real constructor and records the session. */
		@Implementation
		protected void __constructor__( Context context, String tag )
		{
			super.__constructor__( context, tag );
			SESSIONS.put( mRealSession.getSessionToken(), this );
		}


		/** Records the callback that the controllers' calls reach. */
		@Implementation
		protected void setCallback( MediaSession.Callback callback, Handler handler )
		{
			// The handler is ignored, so controller calls run the callback at once on the calling
			// thread, unlike Android, where MediaSession posts them to the given handler.
			mCallback = callback;
		}


		/** Records the flags. */
		@Implementation
		protected void setFlags( int flags )
		{
			mFlags = flags;
		}


		/** Hands new metadata to the controllers of this session's token. */
		@Implementation
		protected void setMetadata( MediaMetadata metadata )
		{
			for ( MediaController controller : CONTROLLERS )
			{
				if ( controller.getSessionToken().equals( mRealSession.getSessionToken() ) )
				{
					( (ShadowMediaController) Shadow.extract( controller ) ).executeOnMetadataChanged( metadata );
				}
			}
		}
	}


	/** Records each controller and answers its flags and commands from its session. */
	@Implements( MediaController.class )
	public static class Controller extends ShadowMediaController
	{
		@RealObject
		private MediaController mRealController;

		/** Runs Robolectric's constructor and records the controller. */
		@Implementation
		protected void __constructor__( Context context, MediaSession.Token token )
		{
			super.__constructor__( context, token );
			CONTROLLERS.add( mRealController );
		}


		/** Returns the session's flags. */
		@Implementation
		protected long getFlags()
		{
			return SESSIONS.get( mRealController.getSessionToken() ).mFlags;
		}


		/** Hands a command to the session's callback. */
		@Implementation
		protected void sendCommand( String command, Bundle args, ResultReceiver cb )
		{
			// Runs onCommand at once on the caller's thread, where Android delivers commands
			// through the system to the session's handler.
			SESSIONS.get( mRealController.getSessionToken() ).mCallback.onCommand( command, args, cb );
		}
	}


	/** Hands transport controls to the session callback of their controller. */
	@Implements( MediaController.TransportControls.class )
	public static class Controls
	{
		@RealObject
		private MediaController.TransportControls mRealControls;

		/** Returns the callback of the session that these controls drive. */
		private MediaSession.Callback callback()
		{
			MediaController controller = ReflectionHelpers.getField( mRealControls, "this$0" );
			return SESSIONS.get( controller.getSessionToken() ).mCallback;
		}


		/** Pauses. */
		@Implementation
		protected void pause()
		{
			callback().onPause();
		}


		/** Stops. */
		@Implementation
		protected void stop()
		{
			callback().onStop();
		}


		/** Skips to the next item. */
		@Implementation
		protected void skipToNext()
		{
			callback().onSkipToNext();
		}


		/** Skips to the previous item. */
		@Implementation
		protected void skipToPrevious()
		{
			callback().onSkipToPrevious();
		}


		/** Plays a media id, with an empty Bundle for none, as the framework does. */
		@Implementation
		protected void playFromMediaId( String mediaId, Bundle extras )
		{
			callback().onPlayFromMediaId( mediaId, extras == null ? new Bundle() : extras );
		}


		/** Sends a custom action, likewise. */
		@Implementation
		protected void sendCustomAction( String action, Bundle args )
		{
			callback().onCustomAction( action, args == null ? new Bundle() : args );
		}
	}
}
