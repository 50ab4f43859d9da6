/*
 * Lets a user replace the mobile number in their login row. onCreate shows the old number passed
 * as oldmobileno and wires the button to change(). change() accepts exactly ten digits, runs an
 * UPDATE keyed on userid through jTDS, then opens NewUserRegistration with the user's extras. The
 * menu leads to the resident dashboard or to login.
 */
package com.jalrera.golfville;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class MobileNoChange extends AppCompatActivity {

    String un, pwd, db, ip;
    String id, tower, flatno, oldmobileno;
    String text = "";
    TextView t1;
    EditText t2;
    Button button;
    Connection conn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobilenochange);
        setTitle("Change Mobile No");

        // getExtras() is null without extras, so callers have to pass them. userid is the UPDATE
        // key, tower and flatno are passed on to the next screen, and oldmobileno is only
        // displayed.
        Bundle b = getIntent().getExtras();
        id = b.getString("userid");
        tower = b.getString("tower");
        flatno = b.getString("flatno");
        oldmobileno = b.getString("oldmobileno");

        ip = getString(R.string.sqlserver_ip);
        db = "Demo";
        un = "sa";
        pwd = "YOUR_DB_PASSWORD";

        t1 = (TextView) findViewById(R.id.textView1);
        t2 = (EditText) findViewById(R.id.editText);
        button = (Button) findViewById(R.id.N);

        t1.setText(oldmobileno);
        t2.setMaxLines(1);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                change();
            }
        });
    }

    // Saves a new 10 digit mobile no to the user's login row
    public void change() {
        // Allowing every operation on this thread lets the JDBC update below run on the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Trimming here means spaces around the number do not count against the ten-digit rule.
        text = t2.getText().toString().trim();

        if (text.equals("")) {
            Toast.makeText(MobileNoChange.this, "Please fill all the mandatory fields", Toast.LENGTH_LONG).show();
        } else if ((text.length() >= 10) && (text.length() <= 10) && (text.matches("[0-9]+"))) {
            try {
                Class.forName("net.sourceforge.jtds.jdbc.Driver");
                conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + ip + ";instanceName=MSSQLSERVER2014;databaseName=" + db + ";user=" + un + ";password=" + pwd + ";");
                if (conn == null) {
                    Toast.makeText(MobileNoChange.this, "Please check internet connection", Toast.LENGTH_LONG).show();
                } else {
                    String query = "update login set mobile = ? where userid = ?;";
                    Log.e("query : ", query);
                    PreparedStatement stmt = conn.prepareStatement(query);
                    // Both values are bound as parameters; the new number is stored as the trimmed
                    // text.
                    stmt.setString(1, text);
                    stmt.setString(2, id);
                    // The updated row count is not read, so the success message and navigation
                    // follow whenever the statement runs without an exception.
                    stmt.executeUpdate();
                    conn.close();

                    Toast.makeText(MobileNoChange.this, "Mobile No changed successfully", Toast.LENGTH_LONG).show();

                    Intent i = new Intent(MobileNoChange.this, NewUserRegistration.class);
                    i.putExtra("userid", id);
                    i.putExtra("tower", tower);
                    i.putExtra("flatno", flatno);
                    startActivity(i);
                }
            } catch (SQLException ex) {
                // Failures are only logged; the user gets no message and stays on this screen.
                Log.e("error here 1 : ", String.valueOf(ex.getMessage()));
            } catch (ClassNotFoundException ex) {
                Log.e("error here 2 : ", String.valueOf(ex.getMessage()));
            } catch (Exception ex) {
                Log.e("error here 3 : ", String.valueOf(ex.getMessage()));
            }
        } else {
            Toast.makeText(MobileNoChange.this, "Mobile No is incorrect", Toast.LENGTH_LONG).show();
        }
    }

    // Inflating and implementing the Menu
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * title3 goes to Main2Activity with the three extras and title4 goes to login without them;
     * any other id only reaches the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.title3:
                Intent i = new Intent(MobileNoChange.this, Main2Activity.class);
                i.putExtra("userid", id);
                i.putExtra("tower", tower);
                i.putExtra("flatno", flatno);
                startActivity(i);
                break;
            case R.id.title4:
                Intent j = new Intent(MobileNoChange.this, MainActivity.class);
                startActivity(j);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
