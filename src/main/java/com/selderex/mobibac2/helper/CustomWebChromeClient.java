/*
 * Forwards a WebView's JavaScript console messages to the Android log, mapping each console level
 * to the matching log priority and adding the source and line.
 */
package com.selderex.mobibac2.helper;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

public class CustomWebChromeClient extends WebChromeClient
{
    /* ********** *
     * ATTRIBUTES *
     * ********** */
    // for log
    private static final String LOG_TAG = "CustomWebChromeClient";
    /* ******************* *
     * Overrided METHODS   *
     * As WebChromeClient  *
     * ******************* */
    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
        // Adding the line and source lets each log entry be traced back to the script that printed
        // it.
        String _msg = cm.message() + " -- From line "
                + cm.lineNumber() + " of "
                + cm.sourceId() ;
        // A level matching none of these branches produces no log entry.
        if(cm.messageLevel() == ConsoleMessage.MessageLevel.LOG) {
            Log.v(LOG_TAG, _msg);
        }
        else if(cm.messageLevel() == ConsoleMessage.MessageLevel.TIP) {
            Log.i(LOG_TAG, _msg);
        }
        else if(cm.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
            Log.w(LOG_TAG, _msg);
        }
        else if(cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            Log.e(LOG_TAG, _msg);
        }
        else if(cm.messageLevel() == ConsoleMessage.MessageLevel.DEBUG) {
            Log.d(LOG_TAG, _msg);
        }
        // Returning true marks the message as handled by this client.
        return true;
    }
}
