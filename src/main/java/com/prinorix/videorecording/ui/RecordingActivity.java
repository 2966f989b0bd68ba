/*
 * Concrete recording screen that fixes the widescreen 1280x720 output, the RECORD type and
 * landscape camera mode. It adds a vertical filter list on top of the base recording flow. Each
 * pick shows the filter's name, which hides itself after a timeout.
 */
package com.prinorix.videorecording.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.ui.utils.adapter.FilterRecyclerAdapter;

public class RecordingActivity extends BaseRecordingActivity implements FilterRecyclerAdapter.OnFilterApplied {

    /**
     * Milliseconds the filter name stays visible after the most recent pick.
     */
    private static final long FILTER_NAME_TIMEOUT = 3000L;

    private RecyclerView recyclerView;
    private TextView tvFilterName;

    private Handler filterNameHandler = new Handler();
    private Runnable filterNameRunnable = new Runnable() {
        @Override
        public void run() {
            if (tvFilterName != null) {
                tvFilterName.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Launches with no extras; all settings come from this class's overrides and the
     * configuration.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, RecordingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recyclerView = findViewById(R.id.filters_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter receives the base class's FilterProcessor and reports picks back through
        // onFilterApplied.
        recyclerView.setAdapter(new FilterRecyclerAdapter(filterProcessor, this));

        tvFilterName = findViewById(R.id.tv_filter_name);
        tvFilterName.setTypeface(App.graph().fontManager().getPrimaryFont().getTypeFace());

        // The clock is hidden when the configured minimum is 1 ms or less, which includes a
        // missing minimum that defaults to 0.
        clockLayout.setVisibility(minRecordDuration <= 1 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        if (recyclerView != null)
        {
            // The adapter is detached before the base teardown releases the camera.
            recyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    @Override
    public void onFilterApplied(int filterNameRes) {
        tvFilterName.setText(filterNameRes);

        tvFilterName.setVisibility(View.VISIBLE);

        // Removing the pending hide first restarts the 3 s timer, so quick successive picks keep
        // the label visible until 3 s after the last one.
        filterNameHandler.removeCallbacks(filterNameRunnable);
        filterNameHandler.postDelayed(filterNameRunnable, FILTER_NAME_TIMEOUT);
    }

    @Override
    boolean isPortraitCameraMode() {
        // False makes the base class use landscape orientation and no 90-degree display rotation.
        return false;
    }

    @Override
    RecordFormat getRecordFormat() {
        return RecordFormat.WIDESCREEN;
    }

    @Override
    RecordType getRecordType() {
        return RecordType.RECORD;
    }


    @Override
    int getContentView() {
        return R.layout.recording_acitivity;
    }
}
