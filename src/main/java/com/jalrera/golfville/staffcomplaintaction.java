/*
 * Shows one maintenance complaint to staff and lets them either add a remark or close it. onCreate
 * reads the complaint id from the launching intent, loads the complaint row joined to its flat's
 * login row and the complaint's comment history from SQL Server through jTDS, and fills the form.
 * The click handler relies on fields set during that load (happycode1, tenantemail, emailid3,
 * complaint_by, complaint_type), so it only works as intended after onCreate has run. Closing a
 * complaint updates its row, builds a recipient list, sends mail on a background thread and opens
 * the open-complaints list. Every database call here runs on the UI thread.
 */
package com.jalrera.golfville;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class staffcomplaintaction extends AppCompatActivity {

    ///////////////////////////////////SQL Variables
    String un,db,pwd,ip,text10,text11,text12,complaintid;

    int numcomplaint_id,numcomplaint_type,numcomplaint_desc,numcomplaint_date,numcomplaint_by,numstatus,numclosure_date,happycode,numhappycode;

    String text = "";
    String text1 = "";
    String complaint_id1 = "";
    String id,userid = "";
    String complaint_type = "";
    String complaint_subtype = "";
    String complaint_desc = "";
    String complaint_date = "";
    String complaint_by = "";
    String status = "";
    String closure_date = "";
    String tenantemail = "";
    String emailid1 = "";
    String emailid2 = "";
    /**
     * Comma-joined recipient list built when a complaint is closed and read later by the mail
     * thread.
     */
    String emailid = "";
    String emailid3 = "";
    /**
     * Text form of the happy code loaded with the complaint; it stays null if no row matched, and
     * then any entered code fails the equality check and is reported as incorrect.
     */
    String happycode1;
    int i = 0;
    /**
     * Accumulates the formatted comment history; it starts empty, so a complaint with no comments
     * shows a blank history.
     */
    String abc = "";
    String closure_date1="";
    String allcomments = "";
    String commentsdate = "";
    String commentby;

    String tower,flatno;
    EditText t1,t2,t3,t11,t12,t13,t14,t15,t20;

    /**
     * Labels for the three required inputs, each given a red asterisk in onCreate.
     */
    TextView text2,text3,text4;
    Button button;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.staffcomplaintaction);
        this.setTitle("Complaint Action");





        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry a "complaintid" extra; with no extras at all getExtras()
        // returns null and this call throws.
        complaintid = bundle.getString("complaintid");
        button = (Button)findViewById(R.id.N);

        text2 = (TextView)findViewById(R.id.textView13);
        text3 = (TextView)findViewById(R.id.textView3);
        text4 = (TextView)findViewById(R.id.textView4);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append("Happy Code ");
        // start is the label length, 11 for "Happy Code ", so the red span covers only the
        // asterisk from 11 to 12; the same steps mark "Complaint Status " at 17 and "Solution " at
        // 9.
        int start = sb.length();
        sb.append("*");
        int end = sb.length();
        sb.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text2.setText(sb);

        SpannableStringBuilder sb1 = new SpannableStringBuilder();
        sb1.append("Complaint Status ");
        start = sb1.length();
        sb1.append("*");
        end = sb1.length();
        sb1.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text3.setText(sb1);

        SpannableStringBuilder sb2 = new SpannableStringBuilder();
        sb2.append("Solution ");
        start = sb2.length();
        sb2.append("*");
        end = sb2.length();
        sb2.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text4.setText(sb2);


        ///////////////////////////////////////SQL Database settings
        ip = getString(R.string.sqlserver_ip);
        db = "Demo";
        un = "sa";
        pwd = "<db-password>";

        t1 = (EditText) findViewById(R.id.editText);
        t2 = (EditText) findViewById(R.id.editText2);
        t3 = (EditText) findViewById(R.id.editText3);
        t11 = (EditText) findViewById(R.id.editText11);
        t12 = (EditText) findViewById(R.id.editText12);
        t13 = (EditText) findViewById(R.id.editText13);
        t14 = (EditText) findViewById(R.id.editText14);
        t15 = (EditText) findViewById(R.id.editText15);
        t13.setMaxLines(1);
        t20 = (EditText) findViewById(R.id.editText20);

        // Permitting everything on this thread lets the JDBC calls below run on the main thread,
        // where Android's default policy would throw NetworkOnMainThreadException for network
        // access.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Connection conn = null;
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + ip + ";" + "instanceName=MSSQLSERVER2014;databaseName=" + db + ";user=" + un + ";password=" + pwd + ";");
            if (conn == null) {
                Toast.makeText(this, "Please check internet connection", Toast.LENGTH_LONG).show();
            } else {
                // Because the query selects * across both tables, the column numbers read below
                // follow new_complaint1's columns and then login's, so adding or reordering
                // columns in either table shifts them. Only complaints whose complaint_by matches
                // a login flatno are returned.
                String query = "select * from new_complaint1 c, login l where complaint_id = ? and c.complaint_by = l.flatno;";
                Log.e("query : ", query);

                PreparedStatement stmt = conn.prepareStatement(query);
                stmt.setString(1, complaintid);
                ResultSet rs = stmt.executeQuery();
                // If more than one row matches, the values from the last row are the ones kept.
                while (rs.next()) {
                    complaint_id1 = rs.getString(1);
                    complaint_type = rs.getString(2);
                    complaint_desc = rs.getString(3);
                    complaint_date = rs.getString(4);
                    complaint_by = rs.getString(5);
                    status = rs.getString(6);
                    closure_date = rs.getString(7);
                    happycode = rs.getInt(8);
                    complaint_subtype = rs.getString(10);
                    emailid3 = rs.getString(17);
                    tenantemail = rs.getString(21);
                    // A missing tenant email becomes empty so the closing path can test it with
                    // equals and fall back to emailid3.
                    if (tenantemail == null) tenantemail = "";
                    happycode1 = String.valueOf(happycode);

                    // stored as yyyy-MM-dd..., shown as dd-MM-yyyy
                    String year = complaint_date.substring(0,4);
                    String month = complaint_date.substring(5,7);
                    String day = complaint_date.substring(8,10);

                    // Characters 0-3 give the year, 5-6 the month and 8-9 the day, so any time
                    // part is dropped. Text shorter than 10 characters makes substring throw; the
                    // outer catch then logs it and the later fields keep whatever they held.
                    complaint_date = day + "-" + month + "-" + year;

                    Log.e("complaint_id1 : ",complaint_id1);
                    Log.e("complaint_type : ",String.valueOf(complaint_type));
                    Log.e("complaint_desc : ",String.valueOf(complaint_desc));
                    Log.e("complaint_date : ",complaint_date);
                    Log.e("complaint_by : ",String.valueOf(complaint_by));
                    Log.e("status : ",String.valueOf(status));
                    Log.e("closure_date : ",String.valueOf(closure_date));

                    numcomplaint_id = complaint_id1.length();
                    numcomplaint_type = complaint_type.length();
                    numcomplaint_desc = complaint_desc.length();
                    numcomplaint_date = complaint_date.length();
                    numcomplaint_by = complaint_by.length();
                    numstatus = status.length();
                }

                // Newest comments come first, so the history text lists the latest remark at the
                // top.
                String query4 = "select allcomments,commentdate,commentby from allcomments where complaint_id = ? order by commentdate desc;";

                Log.e("query4 : ",query4);

                stmt = conn.prepareStatement(query4);
                stmt.setString(1, complaintid);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    allcomments = rs.getString(1);
                    commentsdate = rs.getString(2);
                    commentby = rs.getString(3);

                    // Each comment adds a blank line followed by "author (date) - text"; for two
                    // rows the result is "\n\nA1 (D1) - C1\n\nA2 (D2) - C2", newest first.
                    abc = abc + "\n\n" + commentby + " (" + commentsdate + ") - " + allcomments;
                }

                Log.e("abc : ",abc);
            }


            // The finally block closes again, and closing an already closed JDBC connection has no
            // effect.
            conn.close();

        } catch (SQLException se) {
            Log.e("error here 1 : ", String.valueOf(se.getMessage()));
        } catch (ClassNotFoundException e) {
            Log.e("error here 2 : ", String.valueOf(e.getMessage()));
        } catch (Exception e) {
            Log.e("error here 3 : ", String.valueOf(e.getMessage()));
        } finally {
            try {
                if (conn != null) conn.close();
            } catch (SQLException e) {
                Log.e("error here 4 : ", String.valueOf(e.getMessage()));
            }
        }

        // These run after the try, so on a load failure the fields show the empty defaults or
        // whatever values were set before the error.
        t1.setText(complaint_id1);
        t2.setText(complaint_by);
        t11.setText(complaint_type);
        t12.setText(complaint_date);
        t14.setText(complaint_desc);
        t15.setText(abc);
        t20.setText(complaint_subtype);

        // The handler picks one of three outcomes from which of the solution (t3) and happy code
        // (t13) fields are filled: save a remark only, show a validation message, or close the
        // complaint.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                Spinner spinner = (Spinner) findViewById(R.id.spinner1);
                // The selected status text is written to the status column on closing, and the
                // value "NEW" blocks closing.
                String status1 = spinner.getSelectedItem().toString();


                text11 = t3.getText().toString();
                text12 = t13.getText().toString();

                // a solution without happy code only saves a remark
                if((!text11.equals("")) && (text12.equals(""))){

                    Log.e("I am here : ",text11);

                    Connection conn = null;
                    try {
                        Class.forName("net.sourceforge.jtds.jdbc.Driver");
                        conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + ip + ";" + "instanceName=MSSQLSERVER2014;databaseName=" + db + ";user=" + un + ";password=" + pwd + ";");

                        // The remark row holds the complaint id, the solution text, the server's
                        // current time and a fixed author. On this path the spinner status is
                        // ignored and the complaint row itself is left unchanged.
                        String query10 = "insert into allcomments values (?,?,GETDATE(),'Maintenance Team')";

                        PreparedStatement st = conn.prepareStatement(query10);
                        st.setString(1, complaintid);
                        st.setString(2, text11);
                        st.executeUpdate();
                        Toast.makeText(staffcomplaintaction.this, "Remarks Saved", Toast.LENGTH_LONG).show();

                        Log.e("query10 : ",query10);
                        conn.close();
                    } catch (SQLException se) {
                        Log.e("error here 1 : ", String.valueOf(se.getMessage()));
                        Toast.makeText(staffcomplaintaction.this, "Please check internet connection", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Log.e("error here 3 : ", String.valueOf(e.getMessage()));
                        Toast.makeText(staffcomplaintaction.this, "Please check internet connection", Toast.LENGTH_LONG).show();
                    } finally {
                        try {
                            if (conn != null) conn.close();
                        } catch (SQLException e) {
                            Log.e("error here 4 : ", String.valueOf(e.getMessage()));
                        }
                    }
                }

                else if((status1.equals("")) || (text11.equals("")) || (text12.equals(""))){
                    // Reached when the solution is empty, or when both solution and happy code are
                    // filled but the spinner text is empty.
                    Toast.makeText(staffcomplaintaction.this, "Please fill all the mandatory fields", Toast.LENGTH_LONG).show();
                }


                else{
                    // Closing needs both a status other than NEW and the exact happy code.
                    if(status1.equals("NEW")) {
                        Toast.makeText(staffcomplaintaction.this, "Please change the Complaint status before closing the ticket", Toast.LENGTH_LONG).show();
                    }
                    else if(!(text12.equals(happycode1))){
                        Toast.makeText(staffcomplaintaction.this,"HappyCode is incorrect",Toast.LENGTH_LONG).show();
                    }

                    else {

                        Connection conn = null;
                        try {
                            Class.forName("net.sourceforge.jtds.jdbc.Driver");
                            conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + ip + ";" + "instanceName=MSSQLSERVER2014;databaseName=" + db + ";user=" + un + ";password=" + pwd + ";");
                            if (conn == null) {
                                Toast.makeText(staffcomplaintaction.this, "Please check internet connection", Toast.LENGTH_LONG).show();
                            } else {
                                // closure_date comes from the database server's clock, not the
                                // device's.
                                String query2 = "update new_complaint1 set status = ?,closure_date = GETDATE(), solution = ? where complaint_id = ?;";
                                Log.e("query : ", query2);

                                PreparedStatement st = conn.prepareStatement(query2);
                                st.setString(1, status1);
                                st.setString(2, text11);
                                st.setString(3, complaintid);

                                st.executeUpdate();

                                // When the joined row had no tenant email, column 17 of that row
                                // is used as the first recipient.
                                if (tenantemail.equals("")) {
                                    tenantemail = emailid3;
                                }

                                Toast.makeText(staffcomplaintaction.this, "Complaint closed successfully", Toast.LENGTH_LONG).show();

                                Statement st1 = conn.createStatement();
                                // Every login with role 3 is copied on each closing notice.
                                String query3 = "select email from login where loginrole = 3;";
                                ResultSet rs1 = st1.executeQuery(query3);
                                Log.e("query3 : ", query3);
                                while (rs1.next()) {
                                    emailid1 = rs1.getString(1);
                                    // Each address is added after a comma, so for addresses A and
                                    // B emailid2 becomes ",A,B".
                                    emailid2 = emailid2 + "," + emailid1;
                                }

                                // The tenant address leads the list. The mail thread reads emailid
                                // after this point.
                                emailid = tenantemail + "," + emailid2;

                                Log.e("finalemail : ", emailid);
                                conn.close();

                                // Sending runs off the main thread. A failure there is only
                                // printed and does not undo the status update, which is already
                                // stored.
                                Thread thread = new Thread() {
                                    @Override
                                    public void run() {
                                        GMailSender sender = new GMailSender("app@mail.example",
                                                "<mail-password>");

                                        try {
                                            sender.sendMail("Residency : Flat no - " + complaint_by + " complaint # " + complaintid + " for " + complaint_type + " has been closed by Maintenance Team",
                                                    "",
                                                    "app@mail.example",
                                                    emailid,
                                                    "");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                };
                                thread.start();

                                // The open-complaints list opens straight after the mail thread
                                // starts, without waiting for the send to finish.
                                Intent intent = new Intent(staffcomplaintaction.this, Opencomplaints.class);
                                startActivity(intent);

                            }
                        } catch (SQLException se) {
                            Log.e("error here 1 : ", String.valueOf(se.getMessage()));
                            Toast.makeText(staffcomplaintaction.this, "Please check internet connection", Toast.LENGTH_LONG).show();
                        } catch (ClassNotFoundException e) {
                            Log.e("error here 2 : ", String.valueOf(e.getMessage()));
                            Toast.makeText(staffcomplaintaction.this, "Please check internet connection", Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Log.e("error here 3 : ", String.valueOf(e.getMessage()));
                            Toast.makeText(staffcomplaintaction.this, "Please check internet connection", Toast.LENGTH_LONG).show();
                        } finally {
                            try {
                                if (conn != null) conn.close();
                            } catch (SQLException e) {
                                Log.e("error here 4 : ", String.valueOf(e.getMessage()));
                            }
                        }


                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // title3 opens staff management and title4 the main screen; every item, including these
        // two, is then passed on to the default handling.
        if (id == R.id.title3) {
            Intent i = new Intent(staffcomplaintaction.this,Staffmanagement.class);
            this.startActivity(i);
        }

        if (id == R.id.title4) {
            Intent i = new Intent(staffcomplaintaction.this,MainActivity.class);
            this.startActivity(i);
        }

        return super.onOptionsItemSelected(item);
    }

}
