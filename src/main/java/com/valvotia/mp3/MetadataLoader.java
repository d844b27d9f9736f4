package com.valvotia.mp3;

import android.os.AsyncTask;

/**
 * The one handle type the screens keep for whichever track-info lookup is running, so that the
 * progress dialog's cancel and onDestroy can stop it without knowing which kind it is. Results
 * are delivered only from onPostExecute: on the main thread, and never after cancel(true).
 */
public abstract class MetadataLoader<P, R> extends AsyncTask<P, Void, R> {
}
