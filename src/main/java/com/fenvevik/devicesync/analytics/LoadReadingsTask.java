/*
 * Reads stored event records on a background thread by passing the since instant to
 * AnalyticsStore.getRecordsBefore. The resulting list is then handed to the listener's
 * onRecordsAdded on the main thread.
 */
package com.fenvevik.devicesync.analytics;

import android.content.Context;
import android.os.AsyncTask;

import com.fenvevik.devicesync.database.AnalyticsStore;
import com.fenvevik.devicesync.database.EventRecord;
import com.fenvevik.devicesync.database.RecordListener;

import java.util.List;

import org.threeten.bp.Instant;

public class LoadReadingsTask extends AsyncTask<Void, Void, List<EventRecord>> {

  public Context context;
  public Instant since;
  public RecordListener callback;

  public LoadReadingsTask(Context context, Instant since, RecordListener callback) {
    this.context = context;
    this.since = since;
    this.callback = callback;
  }

  @Override
  public List<EventRecord> doInBackground(Void... voids) {
    return AnalyticsStore.getInstance(context).getRecordsBefore(since);
  }

  @Override
  public void onPostExecute(List<EventRecord> result) {
    // This runs on the main thread after doInBackground. The callback must be non-null and
    // receives the list exactly as the store returned it.
    callback.onRecordsAdded(result);
  }
}
