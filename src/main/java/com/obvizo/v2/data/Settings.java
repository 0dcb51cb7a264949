/*
 * Reads the sections object of the settings.json asset into a static field once, and answers
 * per-section questions from it. load must run before any getter, because section reads mSections
 * without a null check; MusicService.onCreate calls it. Unknown sections, and keys missing from a
 * known one, read as an empty object and so give false or null.
 */
package com.obvizo.v2.data;

import android.content.Context;

import com.obvizo.v2.data.SettingsConstants.ModuleType;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The per-section settings of the app, read once from the settings file in its assets.
 */
public class Settings
{
	private static JSONObject mSections;

	/** Reads the sections of the settings file, unless they are already read. */
	public static void load( Context context ) throws IOException, JSONException
	{
		if ( mSections == null )
		{
			try ( InputStream in = context.getAssets().open( "settings.json" ) )
			{
				// The \A delimiter makes the Scanner return the whole stream as one token.
				mSections = new JSONObject( new Scanner( in, "UTF-8" ).useDelimiter( "\\A" ).next() ).getJSONObject( "sections" );
			}
		}
	}


	/** Returns the type of a section, or null for an unknown section or one without a type. */
	public static ModuleType getGbsettingsSectionsType( String sectionId )
	{
		String type = section( sectionId ).optString( "type" );
		// A type string that names no ModuleType constant makes valueOf throw
		// IllegalArgumentException.
		return type.isEmpty() ? null : ModuleType.valueOf( type );
	}


	/** Returns whether a section shows no notification player. */
	public static boolean getGbsettingsSectionsDisablenotificationplayer( String sectionId )
	{
		return section( sectionId ).optBoolean( "disableNotificationPlayer" );
	}


	/** Returns whether stopping a live section drops its buffer. */
	public static boolean getGbsettingsSectionsLivenobufferwhenstopped( String sectionId )
	{
		return section( sectionId ).optBoolean( "liveNoBufferWhenStopped" );
	}


	/** Returns the settings of a section, empty for an unknown one. */
	private static JSONObject section( String sectionId )
	{
		JSONObject section = mSections.optJSONObject( sectionId );
		return section == null ? new JSONObject() : section;
	}
}
