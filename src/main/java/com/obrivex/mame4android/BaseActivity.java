/*
 * Empty Activity subclass that StartActivity builds on; it adds nothing.
 */
package com.obrivex.mame4android;

import android.app.Activity;

public class BaseActivity extends Activity {
}
