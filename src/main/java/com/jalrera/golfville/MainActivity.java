/*
 * Login screen. login() checks the entered user id and password against the login table on SQL
 * Server through jTDS, and on a match opens the screen chosen by the loginrole column. Roles 1, 2
 * and 3 open Main2Activity, Visitormanagement and Staffmanagement, each receiving userid, tower
 * and flatno as extras. Any other role keeps the user here with a message. Connection and query
 * run on the UI thread when the button is pressed.
 */
package com.jalrera.golfville;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MainActivity extends AppCompatActivity {

    String un, pwd, db, ip;
    EditText t1, t2;
    Button button;
    String text = "", text1 = "";
    Connection conn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle("Login");

        t1 = (EditText) findViewById(R.id.editText);
        t2 = (EditText) findViewById(R.id.editText2);
        button = (Button) findViewById(R.id.N);

        t1.setMaxLines(1);
        t2.setMaxLines(1);

        ip = getString(R.string.sqlserver_ip);
        db = "Demo";
        un = "sa";
        pwd = "YOUR_DB_PASSWORD";

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    // Checks the user id and password against the login table and opens the dashboard of the user's role
    public void login() {
        // Allowing every operation on this thread lets the JDBC calls below run on the UI thread
        // without NetworkOnMainThreadException.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The id is trimmed but the password is not, so spaces around the password count in the
        // comparison.
        text = t1.getText().toString().trim();
        text1 = t2.getText().toString();

        if (text.equals("") || text1.equals("")) {
            Toast.makeText(MainActivity.this, "Please fill all the mandatory fields", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + ip + ";instanceName=MSSQLSERVER2014;databaseName=" + db + ";user=" + un + ";password=" + pwd + ";");
            if (conn == null) {
                Toast.makeText(MainActivity.this, "Please check internet connection", Toast.LENGTH_LONG).show();
            } else {
                // Both inputs are bound as parameters, so quote characters in them reach the
                // server as data, not as SQL text. Only the first matching row is read.
                String query = "select userid, tower, flatno, loginrole from login where userid = ? and password = ?;";
                Log.e("query : ", query);
                PreparedStatement stmt = conn.prepareStatement(query);
                stmt.setString(1, text);
                stmt.setString(2, text1);
                ResultSet rs = stmt.executeQuery();

                // No matching row means either the id or the password is wrong; the message
                // deliberately does not say which.
                if (!rs.next()) {
                    conn.close();
                    Toast.makeText(MainActivity.this, "Invalid User Id or Password", Toast.LENGTH_LONG).show();
                    return;
                }

                String userid = rs.getString(1);
                String tower = rs.getString(2);
                String flatno = rs.getString(3);
                // getInt returns 0 for a NULL role, and 0 falls through to the no-role branch
                // below.
                int loginrole = rs.getInt(4);
                conn.close();

                Intent i;
                if (loginrole == 1) {
                    i = new Intent(MainActivity.this, Main2Activity.class);
                } else if (loginrole == 2) {
                    i = new Intent(MainActivity.this, Visitormanagement.class);
                } else if (loginrole == 3) {
                    i = new Intent(MainActivity.this, Staffmanagement.class);
                } else {
                    Toast.makeText(MainActivity.this, "No role assigned to this user", Toast.LENGTH_LONG).show();
                    return;
                }
                i.putExtra("userid", userid);
                i.putExtra("tower", tower);
                i.putExtra("flatno", flatno);
                startActivity(i);
            }
        } catch (SQLException ex) {
            // Only an SQLException shows a message; driver-loading and other failures are only
            // logged, and the screen stays as it is.
            Log.e("error here 1 : ", String.valueOf(ex.getMessage()));
            Toast.makeText(MainActivity.this, "Please check internet connection", Toast.LENGTH_LONG).show();
        } catch (ClassNotFoundException ex) {
            Log.e("error here 2 : ", String.valueOf(ex.getMessage()));
        } catch (Exception ex) {
            Log.e("error here 3 : ", String.valueOf(ex.getMessage()));
        }
    }
}
