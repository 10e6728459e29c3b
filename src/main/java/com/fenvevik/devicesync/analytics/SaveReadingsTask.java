/*
 * Writes a list of event records to AnalyticsStore on a background thread. The listener's
 * onRecordsRemoved, receiving that same list, is called only when saveRecords reports success.
 */
package com.fenvevik.devicesync.analytics;

import android.content.Context;
import android.os.AsyncTask;

import com.fenvevik.devicesync.database.AnalyticsStore;
import com.fenvevik.devicesync.database.EventRecord;
import com.fenvevik.devicesync.database.RecordListener;

import java.util.List;

public class SaveReadingsTask extends AsyncTask<Void, Void, Boolean> {

  public Context context;
  public List<EventRecord> readings;
  public RecordListener callback;

  public SaveReadingsTask(Context context, List<EventRecord> readings, RecordListener callback) {
    this.context = context;
    this.readings = readings;
    this.callback = callback;
  }

  @Override
  public java.lang.Boolean doInBackground(Void... voids) {
    return AnalyticsStore.getInstance(context).saveRecords(readings);
  }

  @Override
  public void onPostExecute(Boolean result) {
    if (result) {
      // The original readings list is passed back here, not a copy, so changing it before this
      // runs changes what the listener sees.
      callback.onRecordsRemoved(readings);
    }
  }
}
