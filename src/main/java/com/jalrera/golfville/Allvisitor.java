/*
 * Shows one day's visitor log as a table. onCreate reads two extras: abc is the date to match and
 * def labels the title. It then adds a bold header row and runs addData, which queries
 * visitormanagement on SQL Server through jTDS and appends one row per visit below the header, so
 * addHeaders has to run first for the header to stay on top. getTextView and the two layout-param
 * helpers give every cell and row the same padding and margins. The options menu leads to
 * Visitormanagement or back to login.
 */
package com.jalrera.golfville;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Allvisitor extends AppCompatActivity {

    String un, pwd, db, ip, abc, def;
    Connection conn;
    TextView tvw;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.allvisitor);

        // getExtras() is null when the launching Intent has no extras, so this screen has to be
        // started with abc and def set or onCreate throws here.
        Bundle extras = getIntent().getExtras();
        abc = extras.getString("abc");
        def = extras.getString("def");

        setTitle("Visitor Report : " + def);
        tvw = (TextView) findViewById(R.id.textView1);

        // These four values are joined into the jTDS URL in addData; nothing else reads them.
        ip = getString(R.string.sqlserver_ip);
        db = "Demo";
        un = "sa";
        pwd = "YOUR_DB_PASSWORD";

        tvw.setText("Visitor Report : " + def);
        addHeaders();
        addData();
    }

    /*
     * This method is used to add data in rows
     * */
    public void addData() {

        // Allowing every operation on this thread lets the JDBC connect and query run inside
        // onCreate on the UI thread, where the default policy would raise
        // NetworkOnMainThreadException.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);

        try {
            // Loading the jTDS class registers its driver with DriverManager so the jdbc:jtds URL
            // below resolves; without it the ClassNotFoundException branch is taken.
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + ip + ";instanceName=MSSQLSERVER2014;databaseName=" + db + ";user=" + un + ";password=" + pwd + ";");

            if (conn == null) {
                Toast.makeText(Allvisitor.this, "Please check internet connection", Toast.LENGTH_LONG).show();
            } else {

                int i = 0;
                int viewId = 0;
                // Casting the stored datetime to date compares only the day, so every visit on the
                // date in abc matches whatever its time, and the latest visit is listed first.
                String query = "select * from visitormanagement where cast ([date] as date) = ? order by [date] desc;";
                Log.e("error here 1 : ", query);

                PreparedStatement stmt = conn.prepareStatement(query);
                stmt.setString(1, abc);
                ResultSet rs = stmt.executeQuery();

                TableLayout stk = (TableLayout) findViewById(R.id.table);
                while (rs.next()) {
                    TableRow tbrow = new TableRow(this);
                    tbrow.setLayoutParams(getLayoutParams());

                    // Columns are read by position, so the table must keep its order: 1 to 7 and 9
                    // are shown, and column 8 is skipped.
                    String name = rs.getString(1);
                    String address = rs.getString(2);
                    String flatno = rs.getString(3);
                    String purpose = rs.getString(4);
                    String date = rs.getString(5);
                    String mobile = rs.getString(6);
                    String carparkingno = rs.getString(7);
                    String parkingno = rs.getString(9);

                    // i counts rows from zero, so the serial shown starts at 1; the third result
                    // shows 3.
                    String sno = Integer.toString(i + 1);
                    int bg = ContextCompat.getColor(this, R.color.colorAccent);

                    // viewId keeps rising across rows, nine ids per row: row one gets ids 1 to 9,
                    // row two 10 to 18. Header cells all use 0.
                    tbrow.addView(getTextView(++viewId, sno, Color.WHITE, Typeface.NORMAL, bg));
                    tbrow.addView(getTextView(++viewId, name, Color.WHITE, Typeface.NORMAL, bg));
                    tbrow.addView(getTextView(++viewId, address, Color.WHITE, Typeface.NORMAL, bg));
                    tbrow.addView(getTextView(++viewId, flatno, Color.WHITE, Typeface.NORMAL, bg));
                    tbrow.addView(getTextView(++viewId, purpose, Color.WHITE, Typeface.NORMAL, bg));
                    tbrow.addView(getTextView(++viewId, date, Color.WHITE, Typeface.NORMAL, bg));
                    tbrow.addView(getTextView(++viewId, mobile, Color.WHITE, Typeface.NORMAL, bg));
                    tbrow.addView(getTextView(++viewId, carparkingno, Color.WHITE, Typeface.NORMAL, bg));
                    tbrow.addView(getTextView(++viewId, parkingno, Color.WHITE, Typeface.NORMAL, bg));

                    stk.addView(tbrow, getTblLayoutParams());

                    i += 1;
                }

                conn.close();
            }
        } catch (SQLException ex) {

            // Failures are only logged, so the table then shows the header plus any rows added
            // before the error.
            Log.e("error here 1 : ", String.valueOf(ex.getMessage()));

        } catch (ClassNotFoundException ex) {

            Log.e("error here 2 : ", String.valueOf(ex.getMessage()));

        } catch (Exception ex) {

            Log.e("error here 3 : ", String.valueOf(ex.getMessage()));
        }
    }


    /**
     * Builds one cell with its text upper-cased. A null title, such as a NULL column value, makes
     * toUpperCase throw, which ends addData in its generic catch.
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
        return tv;
    }

    /**
     * setMargins(2, 0, 0, 2) leaves a 2-pixel gap on the left and bottom of each cell or row. A
     * new params object is built on every call.
     */
    @NonNull
    private TableRow.LayoutParams getLayoutParams() {
        TableRow.LayoutParams params = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.MATCH_PARENT);
        params.setMargins(2, 0, 0, 2);
        return params;
    }

    @NonNull
    private TableLayout.LayoutParams getTblLayoutParams() {
        return new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.MATCH_PARENT);
    }

    /*
     * This method is used to add headers
     * */
    public void addHeaders() {
        // Header cells all share id 0, which keeps them apart from the ids from 1 upward that
        // addData gives data cells.
        TableLayout stk = (TableLayout) findViewById(R.id.table);
        TableRow tbrow = new TableRow(this);
        tbrow.setLayoutParams(getLayoutParams());

        tbrow.addView(getTextView(0, "Sno", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tbrow.addView(getTextView(0, "Name", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tbrow.addView(getTextView(0, "Address", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tbrow.addView(getTextView(0, "Flat No", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tbrow.addView(getTextView(0, "Purpose", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tbrow.addView(getTextView(0, "Date & Time", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tbrow.addView(getTextView(0, "Mobile", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tbrow.addView(getTextView(0, "Car Parking No", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tbrow.addView(getTextView(0, "Parking No", Color.WHITE, Typeface.BOLD, Color.BLUE));

        stk.addView(tbrow, getTblLayoutParams());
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
        // Only title3 and title4 are handled, and neither passes extras; every item still goes on
        // to the superclass handler.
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
