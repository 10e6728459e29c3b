/*
 * Click listener for a summary item. It asks the adapter to show its goals popup for the
 * measurement captured at construction, and does nothing else itself.
 */
package app.adapter.click;

import android.view.View;

import org.kp.consumer.remotepatientmonitoring.adapter.SummaryAdapter;
import org.kp.consumer.remotepatientmonitoring.entity.Measurement;

public final class SummaryGoalsClickListener implements View.OnClickListener {

    public final SummaryAdapter adapter;
    public final Measurement measurement;

    public SummaryGoalsClickListener(SummaryAdapter adapter, Measurement measurement) {
        this.adapter = adapter;
        this.measurement = measurement;
    }

    @Override
    public final void onClick(View v) {
        adapter.popupGoalsWindow(measurement);
    }
}
