/*
 * Lets a user view and save the tenant mobile number and email stored for one flat. onCreate takes
 * userid, tower and flatno from the launching intent, reads the flat's stored tenant values from
 * the login table through jTDS and shows them in two fields. The loaded values are kept so the
 * save button can tell whether anything changed before it updates the login table. Both the read
 * and the update run on the UI thread, and the menu can return to Main2Activity with the same
 * three extras.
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

public class tenant extends AppCompatActivity {

    EditText t1,t2,t3;
    String id;
    /**
     * Connection settings are set in onCreate and reused by the click handler.
     */
    String un,db,pwd,ip;
    String tower,flatno;
    Button button;

    /**
     * These hold the last values read from the database, and the save check compares the edited
     * fields against them. They stay empty when no row was found.
     */
    String tenant_mobile = "";
    String tenant_email = "";
    String text = "";
    String text1 = "";
    String text2 = "";

    /**
     * The initial load and each save share this field, and each one opens and closes its own
     * connection.
     */
    Connection conn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tenant);
        this.setTitle("Add Tenant Mobile & Email");

        Bundle bundle = getIntent().getExtras();
        // The intent must carry these extras. flatno keys both the query and the update, and the
        // menu passes all three on.
        id = bundle.getString("userid");
        tower = bundle.getString("tower");
        flatno = bundle.getString("flatno");

        t1 = (EditText) findViewById(R.id.editText);
        t2 = (EditText) findViewById(R.id.editText1);
        button = (Button) findViewById(R.id.N);

        ip = getString(R.string.sqlserver_ip);
        db = "Demo";
        un = "sa";
        pwd = "<db-password>";

        // Permitting everything on this thread lets the JDBC calls run on the main thread instead
        // of raising NetworkOnMainThreadException.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        text1 = t1.getText().toString();
        text2 = t2.getText().toString();

        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + ip + ";" + "instanceName=MSSQLSERVER2014;databaseName=" + db + ";user=" + un + ";password=" + pwd + ";");
            if (conn == null) {
                Toast.makeText(this, "Please check internet connection", Toast.LENGTH_LONG).show();
            } else {

                String query2 = "select tenant_mobile, tenant_email from login where flatno = ?;";
                Log.e("error here 1 : ",query2);

                PreparedStatement st = conn.prepareStatement(query2);
                st.setString(1, flatno);
                ResultSet rs = st.executeQuery();

                // If several login rows share the flat number, the fields and the kept values end
                // up with the last row's data.
                while(rs.next()){
                    tenant_mobile = rs.getString(1);
                    tenant_email = rs.getString(2);

                    t1.setText(tenant_mobile);
                    t2.setText(tenant_email);

                    Log.e("tenant_mobile : ",String.valueOf(tenant_mobile));
                    Log.e("tenant_email : ",String.valueOf(tenant_email));
                }

            }
            conn.close();
        } catch (SQLException se) {
            Log.e("error here 1 : ", String.valueOf(se.getMessage()));
        } catch (ClassNotFoundException e) {
            Log.e("error here 2 : ", String.valueOf(e.getMessage()));
        } catch (Exception e) {
            Log.e("error here 3 : ", String.valueOf(e.getMessage()));
        } finally {
            try { if (conn != null) conn.close(); } catch (SQLException e) { Log.e("error here 4 : ", String.valueOf(e.getMessage())); }
        }

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                String mobile = t1.getText().toString();
                String email = t2.getText().toString();

                // Unchanged values skip the update entirely.
                if((mobile.equals(tenant_mobile)) && (email.equals(tenant_email))){
                    Toast.makeText(tenant.this, "The value is already saved", Toast.LENGTH_LONG).show();
                }

                else if((mobile.equals("")) && (!email.equals(""))){

                    // Only a mix of one filled and one empty field is rejected. Both empty falls
                    // through to the update and clears both columns.
                    Toast.makeText(tenant.this, "Please enter Tenant Mobile and Email before Saving", Toast.LENGTH_LONG).show();

                }

                else if((!mobile.equals("")) && (email.equals(""))){

                    Toast.makeText(tenant.this, "Please enter Tenant Mobile and Email before Saving", Toast.LENGTH_LONG).show();

                }

                else
                {
                    ///////execute update code
                    try {
                        Class.forName("net.sourceforge.jtds.jdbc.Driver");
                        conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + ip + ";" + "instanceName=MSSQLSERVER2014;databaseName=" + db + ";user=" + un + ";password=" + pwd + ";");
                        if (conn == null) {
                            Toast.makeText(tenant.this, "Please check internet connection", Toast.LENGTH_LONG).show();
                        } else {

                            // Every login row with this flatno receives the new values.
                            String query = "update login set tenant_mobile = ?, tenant_email = ? where flatno = ?;";
                            Log.e("query : ",query);
                            PreparedStatement st = conn.prepareStatement(query);
                            st.setString(1, mobile);
                            st.setString(2, email);
                            st.setString(3, flatno);
                            st.executeUpdate();

                            // The finally block closes again, and closing an already closed
                            // connection has no effect.
                            conn.close();
                            Toast.makeText(tenant.this, "Tenant Mobile No and EmailID updated successfully", Toast.LENGTH_LONG).show();
                        }
                    } catch (SQLException se) {
                        Log.e("error here 1 : ", String.valueOf(se.getMessage()));
                        Toast.makeText(tenant.this, "Please check internet connection", Toast.LENGTH_LONG).show();
                    } catch (ClassNotFoundException e) {
                        Log.e("error here 2 : ", String.valueOf(e.getMessage()));
                        Toast.makeText(tenant.this, "Please check internet connection", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Log.e("error here 3 : ", String.valueOf(e.getMessage()));
                        Toast.makeText(tenant.this, "Please check internet connection", Toast.LENGTH_LONG).show();
                    } finally {
                        try { if (conn != null) conn.close(); } catch (SQLException e) { Log.e("error here 4 : ", String.valueOf(e.getMessage())); }
                    }

                }

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int itemId = item.getItemId();
        // title3 returns to Main2Activity and passes back the userid, tower and flatno this screen
        // received. title4 opens the main screen, and every item still reaches the default
        // handling.
        if (itemId == R.id.title3) {
            Intent i = new Intent(tenant.this, Main2Activity.class);
            i.putExtra("userid", id);
            i.putExtra("tower", tower);
            i.putExtra("flatno", flatno);
            this.startActivity(i);
        }



        if (itemId == R.id.title4) {
            Intent i = new Intent(tenant.this,MainActivity.class);
            this.startActivity(i);
        }

        return super.onOptionsItemSelected(item);
    }

}
