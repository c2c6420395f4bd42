// Stand-in for the Adjust SDK, an ad service that is not served here: it logs the events it is given.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    public static void trackEvent(AdjustEvent event) {
        // Unlike the Adjust SDK, which queues the event and sends it to Adjust's servers, this
        // only writes a log line.
        Log.i("Adjust", "event " + event.eventToken
                + (event.currency == null ? "" : " revenue " + event.revenue + " " + event.currency));
    }
}
