/*
 * Lets a resident view and save up to two maid codes for their flat in a SQL Server table keyed by
 * flat number. onCreate reads the identity extras and loads any saved pair into the two inputs. It
 * keeps that pair in savedMaid1 and savedMaid2 so the save handler can detect an unchanged
 * submission. On save, the handler rejects equal non-empty codes and unchanged values, then
 * updates the flat's row if one exists or inserts one if not. A list button opens maidcode1 with
 * the same extras, and the options menu leads to Main2Activity or MainActivity. All database work
 * runs on the main thread after StrictMode is relaxed.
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
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Holds the flat's identity and the last loaded or saved codes across the load in onCreate and the
 * save handler.
 */
public class maidentry extends AppCompatActivity {
    Button listButton;
    Button saveButton;
    EditText maidCodeInput1;
    EditText maidCodeInput2;
    EditText maidCodeInput3;
    String id,tower,flatno;
    Connection conn;
    /**
     * savedMaid1 and savedMaid2 start as "" and are replaced by the loaded values and again after
     * each successful save. A SQL NULL leaves one of them null, so the unchanged check will not
     * match that field.
     */
    String ip,db,un,pwd,savedMaid1 = "",savedMaid2 = "",maid3 = "",maid4 = "",text = "",input1Text = "",input2Text = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maidentry);
        setTitle("Maid Notification");

        // The launching intent must carry extras with userid, tower and flatno. Otherwise the
        // getString calls throw.
        Bundle extras1 = getIntent().getExtras();

        id = extras1.getString("userid");
        tower = extras1.getString("tower");
        flatno = extras1.getString("flatno");

        maidCodeInput1 = (EditText) findViewById(R.id.editText);
        maidCodeInput2 = (EditText) findViewById(R.id.editText1);
        saveButton = (Button) findViewById(R.id.N);
        listButton = (Button) findViewById(R.id.M);

        ip = getString(R.string.sqlserver_ip);
        db = "Demo";
        un = "sa";
        pwd = "YOUR_PASSWORD";

        // Permits network access on the main thread. The load below and the save handler both
        // connect over JDBC on that thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        input1Text = maidCodeInput1.getText().toString();
        input2Text = maidCodeInput2.getText().toString();

        Connection con = null;
        String ConnectionURL = null;
        // Loads the saved pair for this flat. If several rows share the flat number, each one
        // overwrites the inputs and fields in turn, so the last row read wins. With no row, the
        // inputs and fields stay as they were.
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            ConnectionURL = "jdbc:jtds:sqlserver://" + ip + ";" + "instanceName=MSSQLSERVER2014;databaseName=" + db + ";user=" + un + ";password=" + pwd + ";";
            con = DriverManager.getConnection(ConnectionURL);

            if (con == null) {
                Toast.makeText(this, "Please check internet connection", Toast.LENGTH_LONG).show();
            } else {
                // The flat number is bound as a parameter rather than concatenated into the SQL.
                String sql = "select maidno, maid2 from maidnotification where flatno = ?;";
                Log.e("error here 1 : ", sql);
                PreparedStatement stmt = con.prepareStatement(sql);
                stmt.setString(1, this.flatno);
                ResultSet rs = stmt.executeQuery();

                while (rs.next()) {
                    this.savedMaid1 = rs.getString(1);
                    this.savedMaid2 = rs.getString(2);

                    this.maidCodeInput1.setText(this.savedMaid1);
                    this.maidCodeInput2.setText(this.savedMaid2);
                    Log.e("maid1 : ",String.valueOf(this.savedMaid1));
                    Log.e("maid2 : ",String.valueOf(this.savedMaid2));
                }
            }
            con.close();
        }
        // Catch any errors
        catch (SQLException sqlex) {
            Log.e("error here 1 : ", String.valueOf(sqlex.getMessage()));
        }
        catch (ClassNotFoundException ex) {
            Log.e("error here 2 : ", String.valueOf(ex.getMessage()));
        }
        catch (Exception ex) {
            Log.e("error here 3 : ", String.valueOf(ex.getMessage()));
        }

        // Passes the same three identity extras that maidcode1 needs in its onCreate.
        listButton.setOnClickListener(
                new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(maidentry.this, maidcode1.class);
                        intent.putExtra("userid", id);
                        intent.putExtra("tower", tower);
                        intent.putExtra("flatno", flatno);
                        startActivity(intent);
                    }
                });

        // Validates, then writes the two codes for this flat. The checks run in order, and each
        // failing branch returns after showing a toast.
        saveButton.setOnClickListener(
                new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The policy is set again before connecting from the click handler.
                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                        StrictMode.setThreadPolicy(policy);

                        String maidCode1 = maidCodeInput1.getText().toString();
                        String maidCode2 = maidCodeInput2.getText().toString();

                        // Equal codes are rejected only when non-empty, so saving two blank codes
                        // passes this check.
                        if(maidCode1.equals(maidCode2) && !maidCode1.equals("")){
                            Toast.makeText(maidentry.this, "Both the maid codes are same", Toast.LENGTH_LONG).show();
                        } else if(maidCode1.equals(savedMaid1) && maidCode2.equals(savedMaid2)){
                            Toast.makeText(maidentry.this, "The value is already saved", Toast.LENGTH_LONG).show();
                        } else {
                            Connection con = null;
                            String ConnectionURL2 = null;
                            Boolean result1 = false;
                            try {
                                Class.forName("net.sourceforge.jtds.jdbc.Driver");
                                ConnectionURL2 = "jdbc:jtds:sqlserver://" + ip + ";" + "instanceName=MSSQLSERVER2014;databaseName=" + db + ";user=" + un + ";password=" + pwd + ";";
                                con = DriverManager.getConnection(ConnectionURL2);

                                if (con == null) {
                                    Toast.makeText(maidentry.this, "Please check internet connection", Toast.LENGTH_LONG).show();
                                } else {
                                    // Checks the database again rather than relying on the earlier
                                    // load to decide between update and insert, so a flat with no
                                    // row gets one inserted.
                                    String sql2 = "select maidno, maid2 from maidnotification where flatno = ?;";
                                    Log.e("error here 1 : ", sql2);
                                    //Check whether data for this flatno is already there
                                    PreparedStatement stmt2 = con.prepareStatement(sql2);
                                    stmt2.setString(1, flatno);
                                    ResultSet rs2 = stmt2.executeQuery();
                                    // True when at least one row exists for the flat. Every such
                                    // row is then updated by flatno.
                                    result1 = rs2.next();

                                    if(result1){
                                        String sql2Str = "update maidnotification set maidno = ?, maid2 = ? where flatno = ?;";
                                        Log.e("query : ", sql2Str);
                                        PreparedStatement updateStmt = con.prepareStatement(sql2Str);
                                        updateStmt.setString(1, maidCode1);
                                        updateStmt.setString(2, maidCode2);
                                        updateStmt.setString(3, flatno);
                                        updateStmt.executeUpdate();
                                    } else {
                                        // The values are positional, so this relies on the table's
                                        // column order being flat number, first code, second code.
                                        String sql2Str = "insert into maidnotification values(?,?,?)";
                                        PreparedStatement insertStmt = con.prepareStatement(sql2Str);
                                        Log.e("error here 1 : ", sql2Str);
                                        insertStmt.setString(1, flatno);
                                        insertStmt.setString(2, maidCode1);
                                        insertStmt.setString(3, maidCode2);
                                        insertStmt.executeUpdate();
                                    }
                                    // The saved fields change only after a write succeeds. A
                                    // failed save leaves the old values, so an identical retry is
                                    // not blocked as already saved.
                                    con.close();
                                    savedMaid1 = maidCode1;
                                    savedMaid2 = maidCode2;
                                    Toast.makeText(maidentry.this, "Maidcode updated successfully", Toast.LENGTH_LONG).show();
                                }
                            }
                            // Catch any errors
                            catch (SQLException sqlex4) {
                                Log.e("error here 1 : ", String.valueOf(sqlex4.getMessage()));
                            }
                            catch (ClassNotFoundException ex5) {
                                Log.e("error here 2 : ", String.valueOf(ex5.getMessage()));
                            }
                            catch (Exception ex6) {
                                Log.e("error here 3 : ", String.valueOf(ex6.getMessage()));
                            }
                        }
                    }
                });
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
     * title3 returns to Main2Activity with the identity extras, and title4 starts MainActivity
     * with none. The result always comes from the superclass.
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
        return super.onOptionsItemSelected(item);
    }
}
