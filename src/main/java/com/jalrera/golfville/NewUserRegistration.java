/*
 * A profile screen for the logged-in user, whose userid, tower and flatno arrive as intent extras.
 * During onCreate it queries the login table by userid over a jTDS connection on the UI thread and
 * fills the text views. The tower and flat number stored in the database replace the values from
 * the intent, and the options menu passes those on to the home screen and to the mobile number
 * change screen.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NewUserRegistration extends AppCompatActivity {

    /**
     * Profile values loaded from the login row in connect; the other string fields here stay at
     * their empty defaults.
     */
    String name="";
    String db;
    String ip;
    String pwd;
    String un;
    TextView t1;
    TextView t2;
    TextView t3;
    TextView t4;
    TextView t5;
    TextView t6;
    TextView t7;
    TextView t8;
    TextView t9;
    TextView t10;
    TextView t11;
    TextView t12;
    String userid="";
    String mobile="";
    String email = "";
    String haddress = "";
    String designation = "";
    String dob = "";
    String father_name = "";
    String blood_group = "";
    String education = "";
    String work = "";
    String marriage = "";
    String id;
    String tower;
    String flatno;
    Button button;
    Button button1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newuserregistration);
        setTitle("My Profile");

        // The caller must supply extras; tower and flatno from here are replaced if the login row
        // is found.
        Bundle b = getIntent().getExtras();
        id = b.getString("userid");
        tower = b.getString("tower");
        flatno = b.getString("flatno");

        ip =getString(R.string.sqlserver_ip);
        db = "Demo";
        un = "sa";
        pwd = "<db-password>";

        t1 = (TextView) findViewById(R.id.userid);
        t2 = (TextView) findViewById(R.id.mobile);
        t3 = (TextView) findViewById(R.id.emailid);
        t4 = (TextView) findViewById(R.id.name);
        t5 = (TextView) findViewById(R.id.address);
        t6 = (TextView) findViewById(R.id.flatno);
        // This local id shadows the userid field only within onCreate; connect still queries with
        // the field. The drawable is resolved by name at run time.
        int id = getResources().getIdentifier("arocongolfvillegh7", "drawable", getPackageName());
        ImageView imageView = (ImageView) findViewById(R.id.profile);
        imageView.setImageResource(id);
        // Runs the database lookup synchronously, so the screen appears only after the query
        // returns or fails.
        connect();
    }

    // To connect to DB
    public void connect()
    {
        // Permits the network access that the JDBC calls below make on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        java.sql.Connection connection = null;
        try
        {

            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            connection = DriverManager.getConnection("jdbc:jtds:sqlserver://" + ip + ";instanceName=MSSQLSERVER2014;" + "databaseName=" + db + ";user=" + un + ";" + "password=" + pwd + ";");
            if (connection == null)
            {
                Toast.makeText(NewUserRegistration.this,"Please check internet connection",Toast.LENGTH_LONG).show();
            }
            else
            {
                // Fetches the login row by the userid extra, using a bound parameter.
                String query = "select * from login where userid = ?;";
                PreparedStatement st = connection.prepareStatement(query);
                st.setString(1, id);
                ResultSet rs = st.executeQuery();
                // Columns 1, 3, 4, 6, 7 and 10 give userid, tower, flat, mobile, email and name.
                // If several rows match, the last one wins; with no match, the fields keep their
                // defaults.
                while (rs.next())
                {
                    userid = rs.getString(1);
                    mobile = rs.getString(6);
                    email = rs.getString(7);
                    name = rs.getString(10);
                    tower = rs.getString(3);
                    flatno = rs.getString(4);
                }
                // For example, tower "B" and flat "101" give "Tower B - 101".
                String flatLabel = "Tower " + tower + " - " + flatno;
                t1.setText(userid);
                t2.setText(mobile);
                t3.setText(email);
                t4.setText(name);
                // The address view shows fixed text, not a database column.
                t5.setText("Green Meadows");
                t6.setText(flatLabel);
            }
            connection.close();
        }

        catch (SQLException ex) {
            // Errors are only logged, so the views keep whatever text the layout gives them.
            Log.e("error here 1 : ", String.valueOf(ex.getMessage()));
        } catch (ClassNotFoundException ex1) {
            Log.e("error here 2 : ", String.valueOf(ex1.getMessage()));
        } catch (Exception ex2) {
            Log.e("error here 3 : ", String.valueOf(ex2.getMessage()));
        } finally {
            // Closes the connection even when an exception skipped the close in the try block.
            try { if (connection != null) connection.close(); } catch (SQLException e) { Log.e("error here 4 : ", String.valueOf(e.getMessage())); }
        }
    }

    // Inflating and implementing the Menu
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu2, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.title3:
                Intent i = new Intent(NewUserRegistration.this,Main2Activity.class);
                i.putExtra("userid",id);
                i.putExtra("tower",tower);
                i.putExtra("flatno",flatno);
                startActivity(i);
                break;
            case R.id.title4:
                Intent j = new Intent(NewUserRegistration.this, MainActivity.class);
                startActivity(j);
                break;
            // Passes the mobile number loaded in connect as oldmobileno; it is empty if the lookup
            // found no row or failed.
            case R.id.title5:
                Intent k = new Intent(NewUserRegistration.this, MobileNoChange.class);
                k.putExtra("userid",id);
                k.putExtra("tower",tower);
                k.putExtra("flatno",flatno);
                k.putExtra("oldmobileno",mobile);
                startActivity(k);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
