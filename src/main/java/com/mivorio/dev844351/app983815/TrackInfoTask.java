package com.mivorio.dev844351.app983815;

import android.os.AsyncTask;

/**
 * The lookups behind a screen's track info dialog: Downloader for live streams, AssetInfoTask and
 * FileInfoTask for tags. A screen keeps the running one in a field of this type so that Back or
 * onDestroy can cancel it; a cancelled lookup calls no listener.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
