/*
 * Builds a two-column bar chart from the two reading strings passed in the launching Intent under
 * PREV and CURRENT: grey for the previous reading, blue for the current. Each column stacks the
 * reading text, a bar and a label. Each bar's height is its reading scaled so that the larger
 * reading gets 300 dp. If a value does not parse as a number, the bar container is left empty.
 */
package com.norrilor.smart.meter;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

// Bar graph of the reading shown on Home: the previous month's reading beside the current month's.
public class Graph extends AppCompatActivity {
    /**
     * Intent extra keys; they are read with getStringExtra, so the caller must put both values as
     * strings.
     */
    static final String PREV = "prevMonthReading";
    static final String CURRENT = "currMonthReading";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph);
        LinearLayout bars = findViewById(R.id.bars);
        // labels, values and colors are parallel arrays where index 0 is previous and 1 is
        // current, and both loops below depend on that order.
        String[] labels = {"Previous month", "Current month"};
        String[] values = {getIntent().getStringExtra(PREV), getIntent().getStringExtra(CURRENT)};
        int[] colors = {Color.GRAY, Color.BLUE};
        double[] readings = new double[values.length];
        // Both values must parse before any column is added, so a failure on the current value
        // still leaves no bars; a placeholder such as "--" ends up here.
        try {
            for (int i = 0; i < values.length; i++) {
                readings[i] = Double.parseDouble(values[i]);
            }
        } catch (NumberFormatException e) {
            return; // no reading loaded yet: no bars
        }
        // With 5010 and 5230, max is 5230, so the current bar is full height and the previous one
        // is 5010 / 5230 ≈ 0.958 of it.
        double max = Math.max(readings[0], readings[1]);
        // 300 dp in pixels: on a screen of density 2 this is 600 px, so the bars above become 600
        // and 574 px after truncation.
        float maxHeight = 300 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < readings.length; i++) {
            LinearLayout column = new LinearLayout(this);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            TextView value = new TextView(this);
            value.setText(values[i]);
            View bar = new View(this);
            bar.setBackgroundColor(colors[i]);
            TextView label = new TextView(this);
            label.setText(labels[i]);
            column.addView(value);
            // When max is 0 (both readings zero), both bars get height 0 instead of dividing by
            // zero.
            column.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    max > 0 ? (int) (maxHeight * readings[i] / max) : 0));
            column.addView(label);
            // Width 0 with weight 1 splits the row equally between the columns; the 16 margins are
            // raw pixels, not dp.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            params.setMargins(16, 0, 16, 0);
            bars.addView(column, params);
        }
    }
}
