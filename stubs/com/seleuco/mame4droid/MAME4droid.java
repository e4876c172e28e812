// Stand-in for the MAME4droid emulator activity, which is outside this project: a plain Activity that
// StartActivity can start, with or without a ROM, so that the hand-over runs in the host. It emulates nothing.
package com.seleuco.mame4droid;

import android.app.Activity;

public class MAME4droid extends Activity {
}
