// Stand-in for the APICloud engine: the Activity that hosts the engine's pages.
package com.uzmap.pkg.uzcore;

import android.app.Activity;

public class UZAppActivity extends Activity {
}
