/*
 * Lists the complaints raised from the user's flat as a table, and a tap on a complaint id opens
 * Complaintaction for it. onCreate reads userid, tower and flatno, adds a bold header row, then
 * addData queries new_complaint1 for rows whose complaint_by equals flatno and appends one
 * eight-cell row for each. Every cell, headers included, gets this activity as its click listener,
 * and onClick acts only on a numeric first cell. The menu leads to the resident dashboard or to
 * login. All database work runs on the UI thread.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class PreviousComplaints extends AppCompatActivity implements View.OnClickListener {
    String db;
    String ip;
    String pwd;
    String un;
    String id;
    String tower;
    String flatno;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.previouscomplaints);
        setTitle("Previous Complaints");

        // getExtras() is null without extras. flatno is the query key, while id and tower are only
        // passed on to the screens opened from here.
        Bundle b = getIntent().getExtras();
        id = b.getString("userid");
        tower = b.getString("tower");
        flatno = b.getString("flatno");

        // These four values are joined into the jTDS URL in addData; nothing else reads them.
        ip = getString(R.string.sqlserver_ip);
        db = "Demo";
        un = "sa";
        pwd = "YOUR_DB_PASSWORD";

        this.addHeaders();
        this.addData();
    }

    /**
     * Upper-casing leaves digits unchanged, so a complaint id still passes onClick's digit test. A
     * null title throws here, and addData's generic catch then stops adding rows.
     */
    private TextView getTextView(int id, String title, int color, int typeface, int bgColor) {// it will take a views and set the ids
        TextView tv = new TextView(this);
        tv.setId(id);
        tv.setText(title.toUpperCase());
        tv.setTextColor(color);
        tv.setPadding(40, 40, 40, 40);
        tv.setTypeface(Typeface.DEFAULT, typeface);
        tv.setBackgroundColor(bgColor);
        tv.setLayoutParams(getLayoutParams());
        // Registering here makes every cell clickable, header cells included; onClick decides
        // which taps do anything.
        tv.setOnClickListener(this);
        return tv;
    }

    @NonNull
    private TableRow.LayoutParams getLayoutParams() {
        // A new params object is built on each call; setMargins(2, 0, 0, 2) leaves a 2-pixel gap
        // on each cell's left and bottom.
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

    public void addHeaders() {
        TableLayout tl = (TableLayout) findViewById(R.id.table);
        TableRow tr = new TableRow(this);
        tr.setLayoutParams(getLayoutParams());
        // Header order has to match the order addData adds cells: id, type, sub type, description,
        // date, status, closure date, happy code.
        tr.addView(getTextView(0, "Complaint Id", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tr.addView(getTextView(0, "Complaint Type", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tr.addView(getTextView(0, "Complaint Sub Type", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tr.addView(getTextView(0, "Complaint Desc", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tr.addView(getTextView(0, "Complaint Date", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tr.addView(getTextView(0, "Status", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tr.addView(getTextView(0, "Closure Date", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tr.addView(getTextView(0, "Happy Code", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tl.addView(tr, getTblLayoutParams());
    }

    // Rows of new_complaint1 lodged by this flat (NewComplaint stores the flat no in complaint_by)
    public void addData() {
        // Allowing every operation on this thread lets the query below run on the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            java.sql.Connection connection = DriverManager.getConnection("jdbc:jtds:sqlserver://" + ip + ";instanceName=MSSQLSERVER2014;databaseName=" + db + ";user=" + un + ";password=" + pwd + ";");
            if (connection == null) {
                Toast.makeText(PreviousComplaints.this, "Please check internet connection", Toast.LENGTH_LONG).show();
            } else {
                // Descending complaint_id order puts the highest id at the top of the table.
                String query = "select * from new_complaint1 where complaint_by = ? order by complaint_id desc;";
                Log.e("query : ", query);
                PreparedStatement st = connection.prepareStatement(query);
                st.setString(1, flatno);
                ResultSet rs = st.executeQuery();

                TableLayout tl = (TableLayout) findViewById(R.id.table);
                int idx = 0;
                while (rs.next()) {
                    TableRow tr = new TableRow(this);
                    tr.setLayoutParams(getLayoutParams());
                    // Columns are read by position: 1 to 4, 6 to 8 and 10 are used, 5 and 9 are
                    // skipped, and column 10 is shown third, beside the type.
                    String complaint_id = rs.getString(1);
                    String type = rs.getString(2);
                    String details = rs.getString(3);
                    String pdate = rs.getString(4);
                    String status = rs.getString(6);
                    String closure_date = rs.getString(7);
                    // getInt returns 0 for a NULL happy code, so such rows show 0.
                    String happycode = Integer.toString(rs.getInt(8));
                    String subtype = rs.getString(10);

                    // a complaint not closed yet has no closure date ('' is stored as 1900-01-01)
                    if (closure_date == null || closure_date.startsWith("1900") || "NEW".equals(status)) {
                        // A NEW status gets NA even when a real date is stored.
                        closure_date = "NA";
                    }

                    int bg = ContextCompat.getColor(this, R.color.colorAccent);
                    // Each row takes eight consecutive view ids
                    tr.addView(getTextView(idx + 1, complaint_id, Color.BLACK, Typeface.NORMAL, bg));
                    tr.addView(getTextView(idx + 2, type, Color.WHITE, Typeface.NORMAL, bg));
                    tr.addView(getTextView(idx + 3, subtype, Color.WHITE, Typeface.NORMAL, bg));
                    tr.addView(getTextView(idx + 4, details, Color.WHITE, Typeface.NORMAL, bg));
                    tr.addView(getTextView(idx + 5, pdate, Color.WHITE, Typeface.NORMAL, bg));
                    tr.addView(getTextView(idx + 6, status, Color.WHITE, Typeface.NORMAL, bg));
                    tr.addView(getTextView(idx + 7, closure_date, Color.WHITE, Typeface.NORMAL, bg));
                    tr.addView(getTextView(idx + 8, happycode, Color.WHITE, Typeface.NORMAL, bg));
                    tl.addView(tr, getTblLayoutParams());
                    // Moving idx up by 8 keeps ids from overlapping between rows: the third row
                    // starts at idx 16 and uses ids 17 to 24.
                    idx = idx + 8;
                }
                connection.close();
            }
        } catch (SQLException ex) {
            // Failures are only logged, so the table then shows the header plus any rows already
            // added.
            Log.e("error here 1 : ", String.valueOf(ex.getMessage()));
        } catch (ClassNotFoundException ex1) {
            Log.e("error here 2 : ", String.valueOf(ex1.getMessage()));
        } catch (Exception ex2) {
            Log.e("error here 3 : ", String.valueOf(ex2.getMessage()));
        }
    }

    // A click on a complaint id (first cell of a data row) opens Complaintaction
    public void onClick(View view) {
        // Every registered view is a TextView, so this check only guards against other callers.
        if (!(view instanceof TextView)) {
            return;
        }
        TextView v = (TextView) view;
        String text = v.getText().toString();
        ViewParent parent = v.getParent();
        // indexOfChild is 0 only for a row's first cell. The header's first cell reads COMPLAINT
        // ID, which fails the digit test, so headers never open anything.
        boolean firstCell = parent instanceof TableRow && ((TableRow) parent).indexOfChild(v) == 0;

        // A tap on a first cell showing 42 opens Complaintaction with complaintid "42"; a tap on a
        // status or date cell does nothing.
        if (firstCell && text.matches("[0-9]+")) {
            Intent intent = new Intent(PreviousComplaints.this, Complaintaction.class);
            intent.putExtra("complaintid", text);
            intent.putExtra("userid", id);
            intent.putExtra("tower", tower);
            intent.putExtra("flatno", flatno);
            startActivity(intent);
        }
    }

    // Inflating and implementing the Menu
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // title3 goes to Main2Activity with the three extras and title4 goes to login without
        // them; any other id only reaches the superclass.
        switch (item.getItemId()) {
            case R.id.title3:
                Intent i = new Intent(PreviousComplaints.this, Main2Activity.class);
                i.putExtra("userid", id);
                i.putExtra("tower", tower);
                i.putExtra("flatno", flatno);
                startActivity(i);
                break;
            case R.id.title4:
                Intent j = new Intent(PreviousComplaints.this, MainActivity.class);
                startActivity(j);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
