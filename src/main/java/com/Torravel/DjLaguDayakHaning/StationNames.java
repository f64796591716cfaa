/*
 * Uses the app's label resource as the only station: getStationId gives that resource id, and
 * getName resolves any string id to its text.
 */
package com.Torravel.DjLaguDayakHaning;

import android.content.Context;

/**
 * The station the screens share as "listening to …" when there is no track: the app itself.
 */
final class StationNames {

    private StationNames() {}

    /** The station's id: the app's label resource. */
    static int getStationId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int stationId) {
        return context.getString(stationId);
    }
}
