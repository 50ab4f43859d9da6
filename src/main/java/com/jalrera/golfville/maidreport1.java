/*
 * Shows every maid2 row recorded on one day as a table. onCreate reads the day string abc and the
 * title text def from the intent. It then builds the bold header row, after which addData opens a
 * jTDS JDBC connection to SQL Server, runs a parameterised query and appends one six-cell row per
 * result. getTextView and the two layout-param helpers style every cell and row. The menu forwards
 * the user id, tower and flat number in the same way as the picker screen.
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
import java.util.Objects;

public class maidreport1 extends AppCompatActivity {
    String abc, def, id, tower, flatno;
    String ip, db, un, pwd;
    Connection conn;
    TextView tvw;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maidreport1);

        // Expects the five extras set by maidreport; abc is bound into the query, while def only
        // titles the screen.
        Bundle bundle = getIntent().getExtras();
        abc = bundle.getString( "abc" );
        def = bundle.getString( "def" );

        id = bundle.getString( "userid" );
        tower = bundle.getString( "tower" );
        flatno = bundle.getString( "flatno" );

        setTitle("Maid Report : " + def);

        tvw = (TextView) findViewById( R.id.textView1 );

        ip = getString(R.string.sqlserver_ip);
        db = "Demo";
        un = "sa";
        pwd = "YOUR_DB_PASSWORD";

        // The header goes first so it sits above the data rows, which addData appends to the same
        // table in result order.
        addHeaders();
        addData();
    }

    public void addData() {
        // permitAll lifts StrictMode's checks on this thread, so the connect and query, which run
        // synchronously on the main thread here, are not rejected for network access.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + ip + ";instanceName=MSSQLSERVER2014;databaseName=" + db + ";user=" + un + ";password="+pwd+";");
            if (conn == null) {
                Toast.makeText(this, "Please check internet connection", Toast.LENGTH_LONG).show();
            } else {
                // Casting [date] to date compares the calendar day only, so every time on the
                // chosen day matches; rows come newest first.
                String query1 = "select * from maid2 where cast ([date] as date) = ? order by date desc;";
                Log.e("error here 1 : ", query1);
                PreparedStatement stmt1 = conn.prepareStatement(query1);
                stmt1.setString(1, abc);
                ResultSet rs = stmt1.executeQuery();
                int i =0;
                while (rs.next()) {
                    TableLayout stk = (TableLayout) findViewById( R.id.table);

                    TableRow tbrow = new TableRow( this );
                    tbrow.setLayoutParams(getLayoutParams());
                    // Null columns become empty strings because getTextView calls toUpperCase on
                    // its title. Column 6 is not shown; column 7 fills the exit column.
                    String maid_no = Objects.toString(rs.getString( 1 ), "");
                    String maid_name = Objects.toString(rs.getString( 2 ), "");
                    String address = Objects.toString(rs.getString( 3 ), "");
                    String flatNo = Objects.toString(rs.getString( 4 ), "");
                    String entryDate = Objects.toString(rs.getString( 5 ), "");
                    String exitdate = Objects.toString(rs.getString( 7 ), "");

                    // Computed before i moves, so it logs 1 for the first row and 7 for the
                    // second, since each row advances i by six.
                    String sno = Integer.toString( i+1);
                    Log.e("numcomplaint_id : ", sno);

                    // Each cell takes the next id: the first row's cells get 1 to 6 and the second
                    // row's get 7 to 12, while the header cells all use 0.
                    tbrow.addView(getTextView( ++i, maid_no, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)));
                    tbrow.addView( getTextView( ++i, maid_name, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)) );
                    tbrow.addView( getTextView( ++i, address, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)) );
                    tbrow.addView( getTextView( ++i, flatNo, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)) );
                    tbrow.addView( getTextView( ++i, entryDate, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)) );
                    tbrow.addView( getTextView( ++i, exitdate, Color.WHITE, Typeface.NORMAL, ContextCompat.getColor(this, R.color.colorAccent)) );


                    stk.addView(tbrow, getTblLayoutParams() );
                }
                conn.close();
            }
        } catch (SQLException ex) {
            Log.e("error here 1 : ", String.valueOf(ex.getMessage()));
            Toast.makeText(this, "Please check internet connection", Toast.LENGTH_LONG).show();
        } catch (ClassNotFoundException ex) {
            Log.e("error here 2 : ", String.valueOf(ex.getMessage()));
            Toast.makeText(this, "Please check internet connection", Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Log.e("error here 3 : ", String.valueOf(ex.getMessage()));
            Toast.makeText(this, "Please check internet connection", Toast.LENGTH_LONG).show();
        } finally {
            // Runs on every path; after a successful read the connection is already closed, and
            // JDBC defines close on a closed connection as a no-op.
            try {
                if (conn != null) conn.close();
            } catch (SQLException e) {
                Log.e("error here 4 : ", String.valueOf(e.getMessage()));
            }
        }
    }

    /*
    This method is used to set the properties for new dynamic text views which are added
    */
    private TextView getTextView(int id, String title, int color, int typeface, int bgColor) {
        TextView tv = new TextView( this );
        tv.setId( id );

        // The text is upper-cased, so the title must not be null; padding is 40 pixels on each
        // side.
        tv.setText( title.toUpperCase() );
        tv.setTextColor( color );
        tv.setPadding(40,  40,  40,  40);
        tv.setTypeface(Typeface.DEFAULT,typeface);
        tv.setBackgroundColor( bgColor );
        tv.setLayoutParams(getLayoutParams());

        return tv;
    }

    @NonNull
    private TableRow.LayoutParams getLayoutParams() {
        // A new instance is made per call because each view keeps the params object it is given;
        // margins of 2 on the left and bottom leave gaps between cells.
        TableRow.LayoutParams params = new TableRow.LayoutParams( TableRow.LayoutParams.MATCH_PARENT,  TableRow.LayoutParams.MATCH_PARENT);
        params.setMargins( 2,  0,  0,  2 );
        return params;
    }
    @NonNull
    private TableLayout.LayoutParams getTblLayoutParams() {
        TableLayout.LayoutParams params = new TableLayout.LayoutParams( TableLayout.LayoutParams.MATCH_PARENT,  TableLayout.LayoutParams.MATCH_PARENT);
        return params;
    }

        public void addHeaders() {
        TableLayout stk = (TableLayout) findViewById( R.id.table);

        TableRow tbrow = new TableRow( this );
        tbrow.setLayoutParams(getLayoutParams());
        // Header cells share id 0 and use bold white on blue, unlike data cells, which use the
        // accent colour.
        tbrow.addView(getTextView( 0, "Maid No", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tbrow.addView(getTextView( 0, "Maid Name", Color.WHITE, Typeface.BOLD, Color.BLUE)  );
        tbrow.addView( getTextView( 0, "Address", Color.WHITE, Typeface.BOLD, Color.BLUE) );
        tbrow.addView(getTextView( 0, "Flat No", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tbrow.addView(getTextView( 0, "Date & Time of Entry", Color.WHITE, Typeface.BOLD, Color.BLUE));
        tbrow.addView(getTextView( 0, "Date & Time of Exit", Color.WHITE, Typeface.BOLD, Color.BLUE));


        stk.addView(tbrow,getTblLayoutParams() );
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu,menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id= item.getItemId();
        // title3 passes the user values on to Main2Activity, title4 opens MainActivity without
        // extras, and either way the superclass result is returned.
        if(id== R.id.title3)
        {
            Intent intent=new Intent(this, Main2Activity.class);
            Bundle bundle = new Bundle();
            bundle.putString( "userid", this.id );
            bundle.putString( "tower", this.tower);
            bundle.putString( "flatno", this.flatno );

            //Add the bundle to the intent
            intent.putExtras(bundle);
            startActivity(intent);
        }
        if(id== R.id.title4)
        {
            Intent intent=new Intent(this,MainActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

}
