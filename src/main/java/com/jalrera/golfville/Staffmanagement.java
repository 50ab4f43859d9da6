/*
 * Maintenance team dashboard. onCreate sets the layout and title, then wires two buttons through
 * open: one starts Opencomplaints and the other starts CleaningDetails1. The options menu from
 * R.menu.menu reopens this dashboard for title3 and opens MainActivity for title4, and each item
 * still passes on to the superclass.
 */
package com.jalrera.golfville;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class Staffmanagement extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.staffmanagement);
        setTitle("Maintenance Team");

        open(R.id.btnOpenComplaints, Opencomplaints.class);
        open(R.id.btnCleaningReport, CleaningDetails1.class);
    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout. screen is
     * final so the anonymous listener can capture it, and each click starts a new instance of that
     * screen.
     */
    private void open(int buttonId, final Class<?> screen) {
        Button button = (Button) findViewById(buttonId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Staffmanagement.this, screen);
                startActivity(i);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.title3) {
            Intent intent = new Intent(this, Staffmanagement.class);
            startActivity(intent);
        }
        if (id == R.id.title4) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
