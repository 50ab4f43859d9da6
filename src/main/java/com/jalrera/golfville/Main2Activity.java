/*
 * Resident dashboard. onCreate takes userid, tower and flatno from the launching Intent and wires
 * ten buttons, each opening a different screen with those same three extras. In the menu, title3
 * opens this screen again with the extras and title4 goes back to login.
 */
package com.jalrera.golfville;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class Main2Activity extends AppCompatActivity {

    String id, tower, flatno;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main2);
        setTitle("Resident");

        // getExtras() is null when the Intent carries no extras, so every caller has to pass at
        // least these three.
        Bundle b = getIntent().getExtras();
        id = b.getString("userid");
        tower = b.getString("tower");
        flatno = b.getString("flatno");

        open(R.id.btnNewComplaint, NewComplaint.class);
        open(R.id.btnPreviousComplaints, PreviousComplaints.class);
        open(R.id.btnDailyCleaning, DailyCleaning.class);
        open(R.id.btnCleaningDetails, CleaningDetails.class);
        open(R.id.btnStaffProfile, StaffProfile.class);
        open(R.id.btnFaqs, faqs.class);
        open(R.id.btnMaidEntry, maidentry.class);
        open(R.id.btnMaidReport, maidreport.class);
        open(R.id.btnMyProfile, NewUserRegistration.class);
        open(R.id.btnTenant, tenant.class);
    }

    // Makes the button open the given screen with the user's id, tower and flat no
    private void open(int buttonId, final Class<?> screen) {
        // screen is final so the anonymous listener can capture it. id, tower and flatno are read
        // when the button is clicked, so they hold the values onCreate stored.
        Button button = (Button) findViewById(buttonId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Main2Activity.this, screen);
                i.putExtra("userid", id);
                i.putExtra("tower", tower);
                i.putExtra("flatno", flatno);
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
        int itemId = item.getItemId();
        if (itemId == R.id.title3) {
            // The extras are sent again because the new Main2Activity reads them in onCreate and
            // would fail without them.
            Intent intent = new Intent(this, Main2Activity.class);
            intent.putExtra("userid", id);
            intent.putExtra("tower", tower);
            intent.putExtra("flatno", flatno);
            startActivity(intent);
        }
        if (itemId == R.id.title4) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
