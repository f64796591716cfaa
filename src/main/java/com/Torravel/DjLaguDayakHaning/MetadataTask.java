package com.Torravel.DjLaguDayakHaning;

import android.os.AsyncTask;

/**
 * A track-info lookup: it runs off the main thread and reports on it. A screen keeps the running
 * one in a field, to cancel it when its progress dialog is cancelled or the screen goes.
 *
 * @param <P> what the lookup is given: a uri or an asset's file descriptor
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {
}
