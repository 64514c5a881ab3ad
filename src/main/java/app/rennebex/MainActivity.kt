package app.rennebex

import android.app.Activity

/** The app's screen, which a tap on the widget opens. */
class MainActivity : Activity()
