/*
 * Asks AnalyticsStore to purge records before the cutoff instant on a background thread. It then
 * notifies the listener through onCleared on the main thread.
 */
package com.fenvevik.devicesync.analytics;

import android.content.Context;
import android.os.AsyncTask;

import com.fenvevik.devicesync.database.AnalyticsStore;
import com.fenvevik.devicesync.database.RecordListener;

import org.threeten.bp.Instant;

public class PurgeOldReadingsTask extends AsyncTask<Void, Void, Boolean> {

  public Context context;
  public Instant cutoff;
  public RecordListener callback;

  public PurgeOldReadingsTask(Context context, Instant cutoff, RecordListener callback) {
    this.context = context;
    this.cutoff = cutoff;
    this.callback = callback;
  }

  @Override
  public java.lang.Boolean doInBackground(Void... voids) {
    AnalyticsStore.getInstance(context).purgeRecordsBefore(cutoff);
    // The result is always true once the purge call returns without throwing, so onCleared then
    // always fires.
    return true;
  }

  @Override
  public void onPostExecute(Boolean result) {
    if (result) {
      callback.onCleared();
    }
  }
}
