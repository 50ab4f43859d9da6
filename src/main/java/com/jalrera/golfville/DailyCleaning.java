/*
 * Records a flat's daily cleaning status. onCreate takes the user id, tower and flat from the
 * launching intent, shows tower and flat, and sets up a button handler. On each click the handler
 * reads the spinner status and the remarks, inserts one row into daily_cleaning on SQL Server
 * through jTDS, and returns to Main2Activity. A "Not Ok" status with empty remarks is refused with
 * a message and nothing is inserted.
 */
package com.jalrera.golfville;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DailyCleaning extends AppCompatActivity {
    /**
     * Kept as a field so the handler's finally block can close whatever connection the try opened.
     */
    Connection conn;
    Button button;
    EditText t1,t2,t3;
    String ip,db,un,pwd,id,tower,flatno;
    String text="";
    String text1="";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daiycleaning);
        setTitle("Daily Cleaning Register");
        // Requires extras "userid", "tower" and "flatno"; getExtras returns null when none were
        // passed.
        Bundle b1 = getIntent().getExtras();
        id=b1.getString("userid");
        tower=b1.getString("tower");
        flatno=b1.getString("flatno");
        t1 = (EditText) findViewById(R.id.editText);
        t2 = (EditText) findViewById(R.id.editText2);
        t3 = (EditText) findViewById(R.id.editText3);
        t1.setText(tower);
        t2.setText(flatno);

        button = (Button)findViewById(R.id.N);
        // Server address comes from a string resource; database, user and password are fixed here.
        ip=getString(R.string.sqlserver_ip);
        db="Demo";
        un="sa";
        pwd="YOUR_DB_PASSWORD";

        button.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Permits the JDBC calls below on the UI thread, which would otherwise throw
                // NetworkOnMainThreadException.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                Spinner spinner1 = (Spinner) findViewById(R.id.spinner1);
                // Status text from the spinner, e.g. "Not Ok", which together with empty remarks
                // blocks the insert.
                text = spinner1.getSelectedItem().toString();
                text1 = t3.getText().toString();
                try {
                    Class.forName("net.sourceforge.jtds.jdbc.Driver");
                    conn = DriverManager.getConnection("jdbc:jtds:sqlserver://"+ip+";instanceName=MSSQLSERVER2014;databaseName="+db+";user="+un+";password="+pwd+";");

                    if(conn==null){
                        Toast.makeText(DailyCleaning.this, "Please check internet connection" , Toast.LENGTH_LONG).show();

                    } if(text.equals("Not Ok") && text1.equals("")) {
                        Toast.makeText(DailyCleaning.this, "Remarks is mandatory for Cleaning Status - Not Ok" , Toast.LENGTH_LONG).show();
                    } else{

                        // Values are positional: tower, flat, server time, user id, status,
                        // remarks; remarks may be "" for any status other than "Not Ok".
                        String insertQuery1 = "insert into daily_cleaning values (?,?,GETDATE(),?, ?, ?)";
                        PreparedStatement stmt1 = conn.prepareStatement(insertQuery1);
                        stmt1.setString(1, tower);
                        stmt1.setString(2, flatno);
                        stmt1.setString(3, id);
                        stmt1.setString(4, text);
                        stmt1.setString(5, text1);
                        stmt1.executeUpdate();
                        Toast.makeText(getApplicationContext(), "Submitted Successfully",Toast.LENGTH_LONG).show();
                        // The finally block closes the connection again, which JDBC treats as a
                        // no-op on a closed connection.
                        conn.close();
                        // After a successful insert, returns to Main2Activity carrying the same
                        // user extras.
                        Intent c = new Intent(DailyCleaning.this,Main2Activity.class);
                        c.putExtra("userid", id);
                        c.putExtra("tower", tower);
                        c.putExtra("flatno", flatno);
                        startActivity(c);
                    }

                } catch (SQLException e) {
                    // Every failure type is logged and shown to the user as the same connection
                    // message.
                    Log.e("error here 1 : ", String.valueOf(e.getMessage()));
                    Toast.makeText(DailyCleaning.this, "Please check internet connection" , Toast.LENGTH_LONG).show();
                } catch (ClassNotFoundException e) {
                    Log.e("error here 2 : ", String.valueOf(e.getMessage()));
                    Toast.makeText(DailyCleaning.this, "Please check internet connection" , Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.e("error here 3 : ", String.valueOf(e.getMessage()));
                    Toast.makeText(DailyCleaning.this, "Please check internet connection" , Toast.LENGTH_LONG).show();
                } finally {
                    try { if (conn != null) conn.close(); } catch (SQLException e) { Log.e("error here 4 : ", String.valueOf(e.getMessage())); }
                }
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
        // Handle item selection
        int itemId = item.getItemId();
        // title3 returns to Main2Activity with the user's extras; title4 opens MainActivity with
        // none.
        if (itemId == R.id.title3) {
            Intent intent1 = new Intent(this,Main2Activity.class);
            intent1.putExtra("userid", id);
            intent1.putExtra("tower", tower);
            intent1.putExtra("flatno", flatno);
            startActivity(intent1);
        }
        if (itemId == R.id.title4) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

}
