/*
 * Shows one day's daily cleaning records as a table, querying SQL Server through the jTDS driver.
 * onCreate reads only the month-first date abc and the day-first date def from the launching
 * intent. It then adds the header row before the data rows so the header stays first. getTextView
 * builds every cell, getLayoutParams sizes rows and cells, and getTblLayoutParams sizes each row
 * in the table. The options menu opens Staffmanagement or MainActivity without passing any extras.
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

public class Cleaner1 extends AppCompatActivity {

    String un, pwd, db, ip, abc, def;
    Connection conn;
    TextView tvw;
    String id, tower, flatno;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cleaner1);

        // extras must be present on the launching intent, or the getString below throws on null.
        // Only abc and def are read.
        Bundle extras = getIntent().getExtras();

        abc = extras.getString("abc");
        def = extras.getString("def");

        setTitle("Cleaning Report : " + def);
        tvw = (TextView) findViewById(R.id.textView1);

        ip = getString(R.string.sqlserver_ip);
        db = "Demo";
        un = "sa";
        pwd = "YOUR_DB_PASSWORD";

        tvw.setText("Cleaning Report : " + abc);
        addHeaders();
        addData();
    }

    /*
     * This method is used to add data in rows
     * */
    public void addData() {

        // Relaxing the thread policy with permitAll lets the blocking connection and query below
        // run on the main thread instead of raising a NetworkOnMainThreadException.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);

        Connection con = null;
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            con = DriverManager.getConnection("jdbc:jtds:sqlserver://" + ip + ";instanceName=MSSQLSERVER2014;databaseName=" + db + ";user=" + un + ";password=" + pwd + ";");

            if (con == null) {
                Toast.makeText(Cleaner1.this, "Please check internet connection", Toast.LENGTH_LONG).show();
            } else {

                int i = 0;
                String query = "select * from daily_cleaning where cast ([date] as date) = ? order by tower,flatno asc;";
                Log.e("error here 1 : ", query);

                PreparedStatement stmt = con.prepareStatement(query);
                // The month-first text abc is the only parameter. It is matched against the [date]
                // column cast to a date, so the time part is ignored, and rows come back sorted by
                // tower and then flatno.
                stmt.setString(1, abc);
                ResultSet rs = stmt.executeQuery();

                while (rs.next()) {
                    TableLayout stk = (TableLayout) findViewById(R.id.table);
                    TableRow tbrow = new TableRow(this);
                    tbrow.setLayoutParams(getLayoutParams());

                    // Result columns 1, 2, 5, 6 and 3 map to the Tower, Flat No, Status, Remarks
                    // and Date & Time headers. Nulls are turned into empty strings before length
                    // and toUpperCase are called.
                    String a = rs.getString(1); if (a == null) a = "";
                    String b = rs.getString(2); if (b == null) b = "";
                    String e = rs.getString(5); if (e == null) e = "";
                    String f = rs.getString(6); if (f == null) f = "";
                    String g = rs.getString(3); if (g == null) g = "";

                    int a1 = a.length();
                    int b1 = b.length();
                    int e1 = e.length();

                    int f1;

                    // Empty remarks add 15 rather than 0 to the last id sum.
                    if (f.equals(""))

                        f1 = 15;

                    else
                        f1 = f.length();

                    String sno = Integer.toString(i + 1);
                    int n = sno.length();
                    Log.e("numcomplaint_id : ", sno);

                    // Each cell id adds the text lengths of the earlier cells to the row index.
                    // With i = 2, tower A, flat 12, status OK and remarks Late, the ids are 3, 3,
                    // 4, 6, 8 and 12.
                    tbrow.addView(getTextView(i + 1, sno, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));
                    tbrow.addView(getTextView(i + n, a, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));
                    tbrow.addView(getTextView(i + n + a1, b, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));
                    tbrow.addView(getTextView(i + n + a1 + b1, e, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));
                    tbrow.addView(getTextView(i + n + a1 + b1 + e1, f, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));
                    tbrow.addView(getTextView(i + n + a1 + b1 + e1 + f1, g, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));

                    stk.addView(tbrow, getTblLayoutParams());

                    i += 1;
                }

                con.close();
            }
        } catch (SQLException ex) {

            // Every exception type ends the same way: its message is logged and the connection
            // toast is shown. Any rows already added stay in the table.
            Log.e("error here 1 : ", String.valueOf(ex.getMessage()));
            Toast.makeText(Cleaner1.this, "Please check internet connection", Toast.LENGTH_LONG).show();

        } catch (ClassNotFoundException ex) {

            Log.e("error here 2 : ", String.valueOf(ex.getMessage()));
            Toast.makeText(Cleaner1.this, "Please check internet connection", Toast.LENGTH_LONG).show();

        } catch (Exception ex) {

            Log.e("error here 3 : ", String.valueOf(ex.getMessage()));
            Toast.makeText(Cleaner1.this, "Please check internet connection", Toast.LENGTH_LONG).show();
        } finally {
            // Runs on every path and closes the connection if one was opened. A failure here is
            // only logged.
            try { if (con != null) con.close(); } catch (SQLException ex) { Log.e("error here 4 : ", String.valueOf(ex.getMessage())); }
        }
    }


    /**
     * Makes a styled cell whose text is upper-cased, so title must not be null. Padding is 40
     * pixels on each side.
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
     * Returns a new object on each call that fills the parent and leaves a 2-pixel margin at the
     * left and bottom.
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
        // The header row uses id 0 for every cell, with bold white text on blue. It is added
        // before any data, so it is the table's first row.
        TableLayout stk = (TableLayout) findViewById(R.id.table);
        TableRow tbrow = new TableRow(this);
        tbrow.setLayoutParams(getLayoutParams());

        tbrow.addView(getTextView(0, "Sno", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tbrow.addView(getTextView(0, "Tower", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tbrow.addView(getTextView(0, "Flat No", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tbrow.addView(getTextView(0, "Status", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tbrow.addView(getTextView(0, "Remarks", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tbrow.addView(getTextView(0, "Date & Time", Color.WHITE, Typeface.BOLD, Color.BLUE));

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
        // Neither branch passes extras on, and every item still reaches the superclass, whose
        // result is returned.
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
