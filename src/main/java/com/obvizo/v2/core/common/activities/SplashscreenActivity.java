package com.obvizo.v2.core.common.activities;

import android.app.Activity;

/**
 * The app's launcher activity, also opened by the media notification with its deep link as data.
 */
public class SplashscreenActivity extends Activity
{
}
