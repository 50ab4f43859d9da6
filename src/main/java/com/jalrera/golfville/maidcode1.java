/*
 * Shows every maid record from the SQL Server table as rows of a table built in code, for a user
 * whose id, tower and flat number arrive as intent extras. onCreate reads the extras, adds a
 * five-column header, sets the connection settings and calls addData. addData queries on the
 * calling thread and appends one row per record. Every cell uses this activity as its click
 * listener, and onClick opens the dialer for cell text that looks like a phone number. The title3
 * menu action returns to Main2Activity carrying the same three extras.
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

/**
 * Acts as the click listener for every table cell it creates.
 */
public class maidcode1 extends AppCompatActivity implements View.OnClickListener {
    /**
     * Connection settings filled in onCreate before addData, which reads them when it builds the
     * URL.
     */
    String ip,db,un,pwd;
    Connection conn;
    /**
     * Identity values from the launching intent. They are forwarded by the title3 menu action and
     * used in addData.
     */
    String id,tower,flatno;
    String tenant_mobile = "",tenant_email = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maidcode1);
        setTitle("Maid Code");

        // The launching intent must carry extras. With none, getExtras() returns null and the next
        // line throws before any table is built.
        Bundle extras = getIntent().getExtras();

        id = extras.getString("userid");
        tower = extras.getString("tower");
        flatno = extras.getString("flatno");

        // Added before addData so the header stays the first row of the table.
        addHeaders();

        ip = getString(R.string.sqlserver_ip);
        db = "Demo";
        un = "sa";
        pwd = "YOUR_PASSWORD";
        addData();
    }

    /**
     * Makes one table cell. It upper-cases the text, pads it by 40 on every side and routes its
     * taps to onClick.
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

    /**
     * Returns new params on each call, with a margin of 2 on the left and bottom only.
     */
    @NonNull
    private TableRow.LayoutParams getLayoutParams() {
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(2, 0, 0, 2);
        return params;
    }

    /**
     * Row-level params used when a whole row is added to the TableLayout.
     */
    @NonNull
    private TableLayout.LayoutParams getTblLayoutParams() {
        return new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
    }

    // Will add the headers to the table
    public void addHeaders(){
        /** Create a TableRow dynamically **/
        TableLayout tbl = (TableLayout) findViewById(R.id.table);
        TableRow tr = new TableRow(this);
        tr.setLayoutParams(getLayoutParams());

        // All header cells share id 0. Their text is never all digits, so onClick ignores them.
        tr.addView(getTextView(0, "SNo", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tr.addView(getTextView(0, "Maid Code", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tr.addView(getTextView(0, "Maid Name", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tr.addView(getTextView(0, "Address", Color.WHITE, Typeface.BOLD, Color.BLUE));
        // This screen has five columns and no Flat No column. Each record row must add exactly
        // these five cells in this order.
        tr.addView(getTextView(0, "Joining Date", Color.WHITE, Typeface.BOLD, Color.BLUE));

        tbl.addView(tr, getTblLayoutParams());
    }

    /**
     * Runs a blocking query and appends rows while reading the results. A failure part way through
     * keeps the rows already added and shows one generic toast.
     */
    public void addData() {
        // Zero-based row counter. The SNo cell shows k + 1, so numbering starts at 1.
        int k = 0;
        // Allows network calls on the main thread. Without it, the JDBC connection below would
        // throw NetworkOnMainThreadException.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Connection con = null;
        String ConnectionURL = null;
        try {
            // Registers the jTDS driver so DriverManager accepts the jdbc:jtds: URL.
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            ConnectionURL = "jdbc:jtds:sqlserver://" + ip + ";" + "instanceName=MSSQLSERVER2014;databaseName=" + db + ";user=" + un + ";password=" + pwd + ";";
            con = DriverManager.getConnection(ConnectionURL);

            if (con == null) {
                Toast.makeText(this, "Please check internet connection", Toast.LENGTH_LONG).show();
            } else {
                // Reads the whole table, newest maid_id first, with no filter. Every user sees the
                // same rows.
                String sql = "select * from maidrepeated2 order by maid_id desc;";
                Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery(sql);
                TableLayout tbl = (TableLayout) findViewById(R.id.table);
                while (rs.next()) {
                    TableRow tr = new TableRow(this);
                    tr.setLayoutParams(getLayoutParams());

                    // NULL columns become "" so that length() and toUpperCase() on them do not
                    // throw.
                    String MaidCode = rs.getString(1); if (MaidCode == null) MaidCode = "";
                    String MaidName = rs.getString(2); if (MaidName == null) MaidName = "";
                    String MaidAddress = rs.getString(3); if (MaidAddress == null) MaidAddress = "";
                    // Column 4 is fetched but not placed in the row, in line with the five-column
                    // header.
                    String FlatNo = rs.getString(4);
                    String JoiningDate = rs.getString(5); if (JoiningDate == null) JoiningDate = "";

                    int MaidCodeLen = MaidCode.length();
                    int MaidNameLen = MaidName.length();
                    int MaidAddressLen = MaidAddress.length();
                    int FlatNoLen = flatno.length();
                    int JoiningDateLen = JoiningDate.length();

                    // View ids are built from the row index plus the lengths of the preceding values
                    tr.addView(getTextView(k + 1, Integer.toString(k + 1), Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));
                    // Example with k = 0, a code of length 4, a name of 6, an address of 12 and
                    // flatno "A101": the code, name and address ids are 4, 10 and 22, and the date
                    // id is 22 plus the date's length. Ids can repeat, and onClick only logs them.
                    tr.addView(getTextView(k + MaidCodeLen, MaidCode, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));
                    tr.addView(getTextView(k + MaidCodeLen + MaidNameLen, MaidName, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));
                    tr.addView(getTextView(k + MaidCodeLen + MaidNameLen + MaidAddressLen, MaidAddress, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));
                    tr.addView(getTextView(k + MaidCodeLen + MaidNameLen + MaidAddressLen + JoiningDateLen, JoiningDate, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));

                    // Each row is appended as soon as it is built, so the row order follows the
                    // query's order.
                    tbl.addView(tr, getTblLayoutParams());
                    k++;
                }
                // Closes on success. The finally block closes again whenever con is non-null.
                con.close();
            }
        }
        // Catch any errors
        catch (SQLException sqlex) {
            Log.e("error here 1 : ", String.valueOf(sqlex.getMessage()));
            Toast.makeText(this, "Please check internet connection", Toast.LENGTH_LONG).show();
        }
        catch (ClassNotFoundException ex) {
            Log.e("error here 2 : ", String.valueOf(ex.getMessage()));
            Toast.makeText(this, "Please check internet connection", Toast.LENGTH_LONG).show();
        }
        catch (Exception ex) {
            Log.e("error here 3 : ", String.valueOf(ex.getMessage()));
            Toast.makeText(this, "Please check internet connection", Toast.LENGTH_LONG).show();
        }
        finally { try { if (con != null) con.close(); } catch (SQLException e) { Log.e("error here 4 : ", String.valueOf(e.getMessage())); } }
    }

    /**
     * A cell triggers the dialer only when its text is all digits and at least 10 characters long.
     * For example, "9123456780" opens the dialer with that number filled in but does not call.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        TextView tmp = (TextView) v;
        String str = (String) tmp.getText();
        if(str.matches("[0-9]+") && str.length() > 9) {
            if (tmp != null) {
                Log.i("onClick", "Clicked on row :: " + id);
                Intent in = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", str, null));
                startActivity(in);
            }
        }
    }

    /**
     * Returning true shows the inflated menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * title3 returns to Main2Activity with the user id, tower and flat number this screen
     * received. title4 starts MainActivity with no extras.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.title3) {
            Intent intent = new Intent(this , Main2Activity.class);
            intent.putExtra("userid" , this.id);
            intent.putExtra("tower" , this.tower);
            intent.putExtra("flatno" , this.flatno);
            startActivity(intent);
        }
        if (id == R.id.title4) {
            Intent myIntent = new Intent(this, MainActivity.class);
            startActivity(myIntent);
        }
        // Always defers to the superclass, which decides the return value.
        return super.onOptionsItemSelected(item);
    }
}
