package com.obvizo.v2;

/**
 * Constants shared by the whole app.
 */
public class CommonConstants
{
	/** The app's custom URI scheme, which deep links into its sections start with. */
	public static final String DEEP_LINKING_CUSTOM_SCHEME = "divinemessenger://";
}
