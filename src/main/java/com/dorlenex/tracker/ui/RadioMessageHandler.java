/*
 * Declares an empty Handler subclass that adds no behavior of its own.
 */
package com.dorlenex.tracker.ui;

import android.os.Handler;

public class RadioMessageHandler extends Handler {
}
