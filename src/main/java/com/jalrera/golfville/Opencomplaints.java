/*
 * A staff screen that lists every complaint with status NEW, newest first, in a table built in
 * code. A blue header row is added first, then one row per result from a jTDS query run on the UI
 * thread. Every cell is a TextView with this activity as its click listener. Tapping a cell whose
 * text is a number of seven or more digits opens staffcomplaintaction for that complaint id.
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
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Opencomplaints extends  AppCompatActivity implements View.OnClickListener {
    String db;
    String ip;
    String pwd;
    String un;
    String tower;
    String id;
    String flatno;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opencomplaints);
        setTitle("Open Complaints");

        ip = getString(R.string.sqlserver_ip);
        db = "Demo";
        un = "sa";
        pwd = "<db-password>";

        this.addHeaders();
        this.addData();

    }

    /**
     * Each cell's text is upper-cased, which leaves digits unchanged, and is padded by 40 pixels;
     * registering this activity as listener makes every cell, headers included, clickable.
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
        tv.setOnClickListener(this);
        return tv;
    }

    @NonNull
    private TableRow.LayoutParams getLayoutParams() {
        TableRow.LayoutParams params = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.MATCH_PARENT);
        // Margins of 2 on the left and bottom separate neighbouring cells.
        params.setMargins(2, 0, 0, 2);
        return params;
    }

    @NonNull
    private TableLayout.LayoutParams getTblLayoutParams() {
        return new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * All header cells get id 0, so only data cells carry distinct ids.
     */
    public void addHeaders() {

        TableLayout tl = (TableLayout) findViewById(R.id.table);
        TableRow tr = new TableRow(this);
        tr.setLayoutParams(getLayoutParams());
        tr.addView(getTextView(0, "Complaint Id", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tr.addView(getTextView(0, "Complaint Type", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tr.addView(getTextView(0, "Complaint Sub Type", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tr.addView(getTextView(0, "Complaint Desc", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tr.addView(getTextView(0, "Complaint Date", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tr.addView(getTextView(0, "Complaint By", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tr.addView(getTextView(0, "Status", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tr.addView(getTextView(0, "Closure Date", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tl.addView(tr, getTblLayoutParams());
    }

    public void addData()
    {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        java.sql.Connection connection = null;
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            connection = DriverManager.getConnection("jdbc:jtds:sqlserver://" + ip + ";instanceName=MSSQLSERVER2014;" + "databaseName=" + db + ";user=" + un + ";" + "password=" + pwd + ";");
            if (connection == null) {
                Toast.makeText(Opencomplaints.this,"Please check internet connection",Toast.LENGTH_LONG).show();
            }
            else
            {
                // Only NEW complaints are fetched, in descending id order, so the newest appear
                // first.
                String query = "select * from new_complaint1 where STATUS = 'NEW' order by complaint_id desc;";
                Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery(query);

                TableLayout tl = (TableLayout) findViewById(R.id.table);
                // Row k, counting from 0, gets ids 8k+1 to 8k+8; for example, the second row uses
                // 9 to 16.
                int idx=0;
                while (rs.next()) {
                    TableRow tr = new TableRow(this);
                    tr.setLayoutParams(getLayoutParams());
                    // Column positions follow the NewComplaint insert: 5 is the flat number, 7 the
                    // closure value and 10 the subtype.
                    String complaint_id = rs.getString(1);
                    String type = rs.getString(2);
                    String details = rs.getString(3);
                    String pdate = rs.getString(4);
                    String flatno = rs.getString(5);
                    String status = rs.getString(6);
                    String closure_date = rs.getString(7);
                    String subtype = rs.getString(10);

                    // A NULL in any of these columns makes length() throw, ending the loop in the
                    // generic catch and keeping the rows already added.
                    int textsize_id = complaint_id.length();
                    int textsize_type = type.length();
                    int textsize_details = details.length();
                    int textsize_pdate = pdate.length();
                    int textsize_flatno = flatno.length();
                    int textsize_status = status.length();

                    // Each row takes eight consecutive view ids
                    if (status.equals("NEW")) {
                        tr.addView(getTextView(idx + 1, complaint_id, Color.BLACK, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));
                        tr.addView(getTextView(idx + 2, type, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));
                        tr.addView(getTextView(idx + 3, subtype, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));
                        tr.addView(getTextView(idx + 4, details, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));
                        tr.addView(getTextView(idx + 5, pdate, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));
                        tr.addView(getTextView(idx + 6, flatno, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));
                        tr.addView(getTextView(idx + 7, status, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));
                        // The closure column always shows "NA" instead of the stored value.
                        tr.addView(getTextView(idx + 8, "NA", Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));

                    }
                    tl.addView(tr, getTblLayoutParams());
                    // Advances by one id per cell so the next row's ids do not overlap.
                    idx = idx + 8;

                }
                connection.close();
            }
        }

        catch (SQLException ex) {
            Log.e("error here 1 : ", String.valueOf(ex.getMessage()));
        } catch (ClassNotFoundException ex1) {
            Log.e("error here 2 : ", String.valueOf(ex1.getMessage()));
        } catch (Exception ex2) {
            Log.e("error here 3 : ", String.valueOf(ex2.getMessage()));
        } finally {
            try {
                if (connection != null) connection.close();
            } catch (SQLException e) {
                Log.e("error here 4 : ", String.valueOf(e.getMessage()));
            }
        }
    }

    // Adding on click listener for the table cells
    public void onClick(View view) {
        // Finds the clicked cell again by its id and reads its text.
        TextView v = (TextView) findViewById(view.getId());
        String text = (String) v.getText();

        // Only all-digit text longer than six characters opens a complaint. An id such as
        // "1000043" qualifies, while a short numeric flat number such as "101" does not.
        if(text.matches("[0-9]+")&&text.length()>6)
        {
            if (v != null) {

                Intent intent = new Intent(Opencomplaints.this, staffcomplaintaction.class);
                intent.putExtra("complaintid", text);
                startActivity(intent);

            }
        }
    }

    // Inflating and implementing the Menu
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.title3:
                // Here title3 leads to Staffmanagement rather than a resident screen, and no
                // extras are passed.
                Intent i = new Intent(Opencomplaints.this,Staffmanagement.class);
                startActivity(i);
                break;
            case R.id.title4:
                Intent j = new Intent(Opencomplaints.this, MainActivity.class);
                startActivity(j);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
