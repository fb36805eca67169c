package com.rennonor.lagureggae.terbaruoffline;

import android.os.AsyncTask;

/**
 * The common type of the screens' track-info tasks.
 */
public abstract class TrackInfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
