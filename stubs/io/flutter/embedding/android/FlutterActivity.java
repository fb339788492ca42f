// Stand-in for Flutter's activity, whose engine draws the screens.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
