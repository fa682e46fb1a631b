package demo.mapi.ccv.eu.mapi_demo;

import android.util.Log;

import eu.elnerex.mapi.core.logging.MPALogger;

/**
 * Writes the payment library's log lines to the Android log under the given tag.
 */
public class AndroidLogger implements MPALogger {

    private final String tag;

    public AndroidLogger(String tag) {
        this.tag = tag;
    }

    @Override
    public void log(String message) {
        Log.i(tag, message);
    }
}
