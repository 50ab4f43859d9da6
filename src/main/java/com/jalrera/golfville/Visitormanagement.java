/*
 * Security guard dashboard. Four buttons go through open, and each starts its screen with no
 * extras. The maid exit button builds today's date in two orders and hands it to maidreport2 as
 * the extras abc and def. The menu works as on the maintenance dashboard: title3 reopens this
 * screen and title4 opens MainActivity.
 */
package com.jalrera.golfville;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.util.Calendar;

public class Visitormanagement extends AppCompatActivity {

    /**
     * Only the maid exit listener writes these, and each click overwrites them, so they hold the
     * date of the last click.
     */
    String abc, def;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visitormanagement);
        setTitle("Security Guard");

        open(R.id.btnVisitor, Visitor.class);
        open(R.id.btnVisitorReport, Allvisitordetails.class);
        open(R.id.btnMaid, Maid.class);
        open(R.id.btnMaidCode, maidcode.class);

        // Wired by hand rather than through open, because this click must attach extras to the
        // intent.
        Button button = (Button) findViewById(R.id.btnMaidExit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // today's date in the forms the date pickers give: abc M/d/yyyy, def d/M/yyyy
                Calendar c = Calendar.getInstance();
                int day = c.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH counts from zero, hence the +1. On 5 March 1999 it returns 2, so
                // abc becomes 3/5/1999 and def becomes 5/3/1999, with no zero padding.
                int month = c.get(Calendar.MONTH) + 1;
                int year = c.get(Calendar.YEAR);
                abc = month + "/" + day + "/" + year;
                def = day + "/" + month + "/" + year;

                Intent i = new Intent(Visitormanagement.this, maidreport2.class);
                i.putExtra("abc", abc);
                i.putExtra("def", def);
                startActivity(i);
            }
        });
    }

    private void open(int buttonId, final Class<?> screen) {
        Button button = (Button) findViewById(buttonId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Visitormanagement.this, screen);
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
            Intent intent = new Intent(this, Visitormanagement.class);
            startActivity(intent);
        }
        if (id == R.id.title4) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
