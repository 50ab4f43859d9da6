/*
 * Shows two lists in one table: staff members and agencies. Both are read from a SQL Server
 * database through jTDS when the screen is created, and a tapped phone number opens the dialer.
 * onCreate reads the user extras, then adds a header row and the staff rows, then a second header
 * row and the agency rows, all appended to the same TableLayout in that order. Every cell is built
 * by getTextView, which registers the activity as its click listener, so onClick receives taps on
 * every cell and dials only cells whose text is all digits.
 */
package com.jalrera.golfville;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class StaffProfile extends AppCompatActivity implements View.OnClickListener {

    /**
     * Reassigned by each of addData and addData1, and each closes it before returning, so no
     * connection stays open between the two loads.
     */
    Connection conn;
    String ip, db, un, pwd;
    /**
     * Taken from the launching intent and passed on unchanged when the menu opens Main2Activity.
     */
    String id,tower,flatno;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.impnum);
        setTitle("Staff Members / Important Nos");

        // getExtras returns null when the intent carries no extras, so this screen must be started
        // with userid, tower and flatno set.
        Bundle b = getIntent().getExtras();
        id = b.getString("userid");       //user id
        tower = b.getString("tower");       //tower
        flatno = b.getString("flatno");       //flatno

        addHeaders();
        // The connection settings must be set before addData runs, because both loaders build the
        // JDBC URL from these four fields.
        ip = getString(R.string.sqlserver_ip);
        db = "Demo";
        un = "sa";
        pwd = "YOUR_DB_PASSWORD";
        // The order of these calls fixes the row order: all four append to the same table, so
        // staff rows sit under the first header and agency rows under the second.
        addData();
        addHeaders1();
        addData1();

    }

    /**
     * Builds one table cell. The text is shown upper-cased, which leaves digit strings unchanged
     * so onClick can still test them. Every cell, headers included, gets this activity as its
     * click listener.
     */
    private TextView getTextView(int id, String title, int color, int typeface, int bgColor) {
        TextView tv = new TextView(this);
        tv.setId(id);
        tv.setText(title.toUpperCase());
        tv.setTextColor(color);
        tv.setPadding(40, 40, 40, 40);
        tv.setTypeface(Typeface.DEFAULT, typeface);
        tv.setBackgroundColor(bgColor);
        tv.setLayoutParams(getLayoutParams());
        tv.setOnClickListener(this);
        return tv;
    }

    @NonNull
    private TableRow.LayoutParams getLayoutParams() {
        // Each cell fills its row slot, with a 2-pixel gap on the left and bottom.
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
        params.setMargins(2, 0, 0, 2);
        return params;
    }

    @NonNull
    private TableLayout.LayoutParams getTblLayoutParams() {
        return new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
    }

    public void addHeaders(){
        TableLayout t1 = (TableLayout) findViewById(R.id.table);
        TableRow tr = new TableRow(this);
        tr.setLayoutParams(getLayoutParams());
        // All header cells share id 0, so findViewById(0) finds a header whose text is not digits,
        // and a header tap never dials.
        tr.addView(getTextView(0, "Staff Role", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tr.addView(getTextView(0, "Staff Name", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tr.addView(getTextView(0, "Staff Mobile", Color.WHITE, Typeface.BOLD, Color.BLUE));
        t1.addView(tr, getTblLayoutParams());
    }

    public void addHeaders1(){
        TableLayout t1 = (TableLayout) findViewById(R.id.table);
        TableRow tr = new TableRow(this);
        tr.setLayoutParams(getLayoutParams());
        tr.addView(getTextView(0, "SNo", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tr.addView(getTextView(0, "Agency Name", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tr.addView(getTextView(0, "Agency Phone No", Color.WHITE, Typeface.BOLD, Color.BLUE));
        t1.addView(tr, getTblLayoutParams());
    }

    public void addData(){
        int counter = 0;
        // Allowing all operations on this thread lets the JDBC calls below reach the network from
        // the UI thread without StrictMode stopping them.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try {
            // Loading the jTDS driver class registers it with DriverManager, so the jdbc:jtds URL
            // below can be resolved.
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            conn = DriverManager
                    .getConnection("jdbc:jtds:sqlserver://" + ip + ";"
                            + "instanceName=MSSQLSERVER2014;"
                            + "databaseName=" + db + ";user=" + un + ";password="
                            + pwd + ";");
            // A failed connection normally throws SQLException and ends up in a catch below; this
            // branch shows the same message for a null result.
            if (conn == null) {
                Toast.makeText(this, "Please check internet connection", Toast.LENGTH_LONG).show();
            }
            else {
                String query = "select * from staffmember order by staff_id asc;";
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(query);
                TableLayout t = (TableLayout) findViewById(R.id.table);

                // Each row gets three consecutive view ids because the counter goes up by 1 before
                // the cells and by 2 after them. The first row uses 1, 2, 3 and the second uses 4,
                // 5, 6.
                while (rs.next()) {
                    TableRow tr = new TableRow(this);
                    tr.setLayoutParams(getLayoutParams());

                    // Column 3 holds the name and column 2 the role, but the row shows role first
                    // to match the header order. Nulls become empty text so that toUpperCase in
                    // getTextView does not throw.
                    String staffname = rs.getString(3); if (staffname == null) staffname = "";
                    String staffrole = rs.getString(2); if (staffrole == null) staffrole = "";
                    String staffmobile = rs.getString(4); if (staffmobile == null) staffmobile = "";


                    counter++;

                    tr.addView(getTextView(counter + 0, staffrole, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));
                    tr.addView(getTextView(counter + 1, staffname, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));
                    // The mobile cell uses black text, unlike the white role and name cells.
                    tr.addView(getTextView(counter + 2, staffmobile, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));


                    t.addView(tr, getTblLayoutParams());

                    counter = counter + 2;
                }

                conn.close();
            }
        } catch (SQLException se) {
            // All three catch blocks log the message and show the same connection toast, so a
            // query error looks to the user like a network failure.
            Log.e("error here 1 : ", String.valueOf(se.getMessage()));
            Toast.makeText(this, "Please check internet connection", Toast.LENGTH_LONG).show();
        } catch (ClassNotFoundException e) {
            Log.e("error here 2 : ", String.valueOf(e.getMessage()));
            Toast.makeText(this, "Please check internet connection", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("error here 3 : ", String.valueOf(e.getMessage()));
            Toast.makeText(this, "Please check internet connection", Toast.LENGTH_LONG).show();
        } finally {
            // Closing a connection that is already closed has no effect, so this close only
            // matters when an exception skipped the one in the try block.
            try { if (conn != null) conn.close(); } catch (SQLException e) { Log.e("error here 4 : ", String.valueOf(e.getMessage())); }
        }
    }

    public void addData1(){
        int counter = 0;
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            conn = DriverManager
                    .getConnection("jdbc:jtds:sqlserver://" + ip + ";"
                            + "instanceName=MSSQLSERVER2014;"
                            + "databaseName=" + db + ";user=" + un + ";password="
                            + pwd + ";");
            if (conn == null) {
                Toast.makeText(this, "Please check internet connection", Toast.LENGTH_LONG).show();
            }
            else {
                // Same flow as addData, run against the agency table in agency_id order.
                String query = "select * from agency order by agency_id asc;";
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(query);
                TableLayout t = (TableLayout) findViewById(R.id.table);

                while (rs.next()) {
                    TableRow tr = new TableRow(this);
                    tr.setLayoutParams(getLayoutParams());

                    // The first three columns of the agency result fill the three cells in column
                    // order, under the SNo, Agency Name and Agency Phone No headers.
                    String agencyname = rs.getString(1); if (agencyname == null) agencyname = "";
                    String office = rs.getString(2); if (office == null) office = "";
                    String agencymobile = rs.getString(3); if (agencymobile == null) agencymobile = "";


                    counter++;

                    // The offset of 100 moves these ids away from the low staff ids: the first
                    // agency row uses 101, 102, 103 and the second uses 104, 105, 106.
                    tr.addView(getTextView(counter + 100, agencyname, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));
                    tr.addView(getTextView(counter + 101, office, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));
                    tr.addView(getTextView(counter + 102, agencymobile, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));


                    t.addView(tr, getTblLayoutParams());

                    counter = counter + 2;
                }

                conn.close();
            }
        } catch (SQLException se) {
            Log.e("error here 1 : ", String.valueOf(se.getMessage()));
            Toast.makeText(this, "Please check internet connection", Toast.LENGTH_LONG).show();
        } catch (ClassNotFoundException e) {
            Log.e("error here 2 : ", String.valueOf(e.getMessage()));
            Toast.makeText(this, "Please check internet connection", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e("error here 3 : ", String.valueOf(e.getMessage()));
            Toast.makeText(this, "Please check internet connection", Toast.LENGTH_LONG).show();
        } finally {
            try { if (conn != null) conn.close(); } catch (SQLException e) { Log.e("error here 4 : ", String.valueOf(e.getMessage())); }
        }
    }

    @Override
    public void onClick(View v) {

        // The tapped cell's id is looked up again in the whole view tree, and findViewById returns
        // the first view with that id.
        int x = v.getId();
        TextView text = (TextView) findViewById(x);
        String s = (String) text.getText();
        // isDigitsOnly returns true for an empty string, so the length test below is what keeps
        // empty and short cells from dialing.
        boolean val = TextUtils.isDigitsOnly(s);

        int y = s.length();

        // Only text of at least three digits counts as a number to dial. For example, 9876543210
        // opens the dialer, while 12, an empty cell or an upper-cased name does nothing.
        if (val && y > 2) {
            if (text != null) {
                Log.i("onClick", "Clicked on row :: " + v.getId());

                // ACTION_DIAL opens the dialer with the number filled in and leaves placing the
                // call to the user.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", s, null));
                startActivity(callIntent);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.title3) {
            // Returns to Main2Activity with the same user extras this screen received.
            Intent intent = new Intent(this, Main2Activity.class);
            intent.putExtra("userid", this.id);      //userid
            intent.putExtra("tower", tower);       //tower
            intent.putExtra("flatno", flatno);       //flatno
            startActivity(intent);
        }
        if (id == R.id.title4) {
            // MainActivity is started without any extras.
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }

        // Every item still goes on to the superclass handler, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

}
