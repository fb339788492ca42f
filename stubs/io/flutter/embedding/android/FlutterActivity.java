// Stand-in for Flutter's activity; its engine draws the app.
package io.flutter.embedding.android;

import android.app.Activity;

/**
 * Unlike Flutter's FlutterActivity, this empty class creates no engine or view, so nothing is
 * drawn.
 */
public class FlutterActivity extends Activity {
}
