/*
 * Plain Flutter host activity that AppTest expects widget clicks without a usable action to start.
 */
package com.renvitec.home;

import io.flutter.embedding.android.FlutterActivity;

public class MainActivity extends FlutterActivity {
}
