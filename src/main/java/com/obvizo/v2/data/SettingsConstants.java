/*
 * Holds the section types that Settings matches by exact name.
 */
package com.obvizo.v2.data;

/**
 * Constants of the app's settings.
 */
public class SettingsConstants
{
	/** The types of section that the settings give. */
	public enum ModuleType
	{
		AUDIO, LIVE
	}
}
