/*
 * Click listener for a reading view in the historical data list. It hands the dated program entry
 * and row position it was built with back to the adapter's readingViewClickListener, which does
 * all the handling.
 */
package app.adapter.click;

import android.view.View;

import org.kp.consumer.remotepatientmonitoring.adapter.ProgramHistoricalDataAdapter;

public final class ReadingViewClickListener implements View.OnClickListener {

    public final ProgramHistoricalDataAdapter adapter;
    public final ProgramHistoricalDataAdapter.ProgramWithDate date;
    public final int position;

    public ReadingViewClickListener(ProgramHistoricalDataAdapter adapter, ProgramHistoricalDataAdapter.ProgramWithDate date, int position) {
        this.adapter = adapter;
        this.date = date;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        adapter.readingViewClickListener(date, position);
    }
}
