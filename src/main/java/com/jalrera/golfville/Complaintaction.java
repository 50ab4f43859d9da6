/*
 * Shows one complaint to a flat resident and lets them either add a remark or close the complaint.
 * onCreate reads the user, tower, flat and complaint id from the launching intent. It then queries
 * SQL Server through jTDS for the complaint joined with its login row and for the comment history,
 * and fills the form from the results. The click handler reuses those loaded fields (happy code,
 * e-mail addresses, complaint details) to choose between inserting a comment and updating the
 * complaint. After a close it mails the tenant and every role-3 login on a background thread and
 * opens PreviousComplaints.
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

public class Complaintaction extends AppCompatActivity {
    Button   button;
    EditText t1,t2,t3,t11,t12,t13,t14,t15,t20;
    String ip,db,un,pwd,id,tower,flatno,complaintid,text10,text11,text12;
    String text="";
    String text1="";
    /**
     * Happy code from the complaint row; happycode1 holds its decimal text for comparison with
     * what the user types, and stays null if no row was loaded.
     */
    int happycode;
    String happycode1;
    String complaint_id1="";
    String complaint_type="";
    String complaint_subtype="";
    String complaint_desc="";
    String complaint_date="";
    String complaint_by="";
    String status="";
    String closure_date="";
    /**
     * Per-row holders for the comment query; only abc keeps anything across rows.
     */
    String allcomments = "";
    String commentsdate="";
    String commentby;
    int numcomplaint_id,numcomplaint_type,numcomplaint_desc,numcomplaint_date,numcomplaint_by,numstatus,numhappycode,numclosure_date;
    int i=0;
    /**
     * Full comment history shown in t15, built by appending each comment row in query order.
     */
    String abc="";
    TextView text2,text3,text4;
    /**
     * tenantemail is the first recipient of the closing mail, emailid3 is its fallback, and
     * emailid2 collects role-3 addresses for the final list in emailid.
     */
    String tenantemail = "";
    String emailid1 = "";
    String emailid2 = "";
    String emailid = "";
    String emailid3 = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.complaintaction);
        setTitle("Complaint Action");
        // The activity must be started with extras "userid", "tower", "flatno" and "complaintid";
        // without any extras getExtras returns null and the next line throws.
        Bundle b1 = getIntent().getExtras();
        id=b1.getString("userid");
        tower=b1.getString("tower");
        flatno=b1.getString("flatno");
        complaintid=b1.getString("complaintid");
        button = (Button) findViewById(R.id.N);
        text2= (TextView) findViewById(R.id.textView13);
        text3= (TextView) findViewById(R.id.textView3);
        text4=  (TextView) findViewById(R.id.textView4);
        // Builds the label with a red asterisk: "Happy Code " is 11 characters, so the span covers
        // index 11 to 12, just the star; EXCLUSIVE_EXCLUSIVE keeps text later inserted at either
        // edge uncolored.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("Happy Code ");
        int start = builder.length();
        String redSpannable= "*";
        builder.append(redSpannable);
        int end = builder.length();
        builder.setSpan(new ForegroundColorSpan(Color.RED), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text2.setText(builder);

        SpannableStringBuilder builder3 = new SpannableStringBuilder();
        // Same pattern: "Complaint Status " is 17 characters, so the red span covers 17 to 18.
        builder3.append("Complaint Status ");
        int start3 = builder3.length();
        String redSpannable3= "*";
        builder3.append(redSpannable3);
        int end3 = builder3.length();
        builder3.setSpan(new ForegroundColorSpan(Color.RED), start3, end3,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text3.setText(builder3);

        SpannableStringBuilder builder6 = new SpannableStringBuilder();
        // "Solution " is 9 characters, so the red span covers 9 to 10.
        builder6.append("Solution ");
        int start6 = builder6.length();
        String redSpannable6= "*";
        builder6.append(redSpannable6);
        int end6 = builder6.length();
        builder6.setSpan(new ForegroundColorSpan(Color.RED), start6, end6,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text4.setText(builder6);

        // Connection settings kept in fields because the click handler builds its own connections
        // from them later.
        ip=getString(R.string.sqlserver_ip);
        db="Demo";
        un="sa";
        pwd="YOUR_DB_PASSWORD";
        t1 = (EditText) findViewById(R.id.editText);
        t2 = (EditText) findViewById(R.id.editText2);
        t3 = (EditText) findViewById(R.id.editText3);
        t11= (EditText) findViewById(R.id.editText11);
        t12= (EditText) findViewById(R.id.editText12);
        t13 = (EditText) findViewById(R.id.editText13);
        t14= (EditText) findViewById(R.id.editText14);
        t15= (EditText) findViewById(R.id.editText15);
        t20= (EditText) findViewById(R.id.editText20);
        // t13 is the happy code entry.
        t13.setMaxLines(1);

        // permitAll lifts the main-thread network check; without it the JDBC calls below would
        // throw NetworkOnMainThreadException on the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        Connection conn = null;
        try {
            // Loading the jTDS driver class registers it, so DriverManager can resolve the
            // jdbc:jtds URL.
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            conn = DriverManager.getConnection("jdbc:jtds:sqlserver://"+ip+";instanceName=MSSQLSERVER2014;databaseName="+db+";user="+un+";password="+pwd+";");

            if(conn==null){
                Toast.makeText(Complaintaction.this, "Please check internet connection" , Toast.LENGTH_LONG).show();

            } else {
                // select * over both tables returns the new_complaint1 columns followed by the
                // login columns, so the positional getString indexes below depend on both table
                // layouts.
                String query = "select * from new_complaint1 c, login l where complaint_id = ? and c.complaint_by = l.flatno;";
                Log.e("query : ", query);
                PreparedStatement stmt = conn.prepareStatement(query);
                stmt.setString(1, complaintid);
                ResultSet rs = stmt.executeQuery();

                // Each row overwrites the fields, so if the join yields several rows the last one
                // wins; with no row the fields keep their "" defaults and happycode1 stays null.
                while (rs.next()) {
                    complaint_id1 = rs.getString(1);
                    complaint_type = rs.getString(2);
                    complaint_desc = rs.getString(3);
                    complaint_date = rs.getString(4);
                    complaint_by = rs.getString(5);
                    status = rs.getString(6);
                    closure_date = rs.getString(7);
                    // getInt returns 0 when the column is SQL NULL.
                    happycode = rs.getInt(8);
                    complaint_subtype =  rs.getString(10);
                    emailid3 = rs.getString(17);
                    tenantemail = rs.getString(21);
                    // Normalized to "" so the click handler's equals("") test can choose the
                    // fallback address.
                    if (tenantemail == null) tenantemail = "";
                    // Decimal text of the int: a stored 42 becomes "42", so only the typed entry
                    // "42" matches later, not "042".
                    happycode1=String.valueOf(happycode);
                    // reorder the date from yyyy-MM-dd to dd-MM-yyyy
                    String a1 = complaint_date.substring(0, 4);
                    String a2 = complaint_date.substring(5, 7);
                    String a3 = complaint_date.substring(8, 10);
                    complaint_date = a3 + "-" + a2 + "-" + a1;
                    Log.e("complaint_id1 : ", complaint_id1);
                    Log.e("complaint_type : ", String.valueOf(complaint_type));
                    Log.e("complaint_desc : ", String.valueOf(complaint_desc));
                    Log.e("complaint_date : ", complaint_date);
                    Log.e("complaint_by : ", String.valueOf(complaint_by));
                    Log.e("status : ", String.valueOf(status));
                    Log.e("closure_date : ", String.valueOf(closure_date));
                    numcomplaint_id = complaint_id1.length();
                    numcomplaint_type = complaint_type.length();
                    numcomplaint_desc = complaint_desc.length();
                    numcomplaint_date = complaint_date.length();
                    numcomplaint_by = complaint_by.length();
                    numstatus = status.length();
                }

                // Newest comment first, so abc lists the history in reverse date order.
                String query4 = "select allcomments,commentdate,commentby from allcomments where complaint_id = ? order by commentdate desc;";
                Log.e("query4 : ", query4);
                PreparedStatement stmt1 = conn.prepareStatement(query4);
                stmt1.setString(1, complaintid);
                ResultSet rs1 = stmt1.executeQuery();

                while (rs1.next()) {
                    allcomments = rs1.getString(1);
                    commentsdate=rs1.getString(2);
                    commentby=rs1.getString(3);
                    // Each comment is preceded by two newlines, e.g. a row (c1, d1, X) adds "\n\nX
                    // (d1) - c1".
                    abc = abc + "\n" + "\n" + commentby + " (" +commentsdate + ") - " + allcomments;
                }
                Log.e("abc : ", abc);
            }
        } catch (SQLException e) {
            // Failures are only logged; the form is then filled with whatever had been loaded
            // before the error.
            Log.e("error here 1 : ", String.valueOf(e.getMessage()));
        } catch (ClassNotFoundException e) {
            Log.e("error here 2 : ", String.valueOf(e.getMessage()));
        } catch (Exception e) {
            Log.e("error here 3 : ", String.valueOf(e.getMessage()));
        } finally {
            try {
                // Closing in finally releases the connection whether the queries succeeded or
                // threw.
                if (conn != null) conn.close();
            } catch (SQLException e) {
                Log.e("error here 4 : ", String.valueOf(e.getMessage()));
            }
        }
        // Runs after the finally block, so the fields are set even when loading failed.
        t1.setText(complaint_id1);
        t2.setText(complaint_by);
        t11.setText(complaint_type);
        t12.setText(complaint_date);
        t14.setText(complaint_desc);
        t15.setText(abc);
        t20.setText(complaint_subtype);
        button.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // The policy is set again because the handler's JDBC calls also run on the UI
                // thread.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                Spinner spinner1 = (Spinner) findViewById(R.id.spinner1);
                // getSelectedItem returns null for an empty spinner, which would make toString
                // throw here.
                String text = spinner1.getSelectedItem().toString();
                // t3 text serves both as a remark in the comment branch and as the solution in the
                // closing branch.
                text11 = t3.getText().toString();
                text12 = t13.getText().toString();



                // remarks only: store them as a comment without closing the complaint
                if(!text11.equals("") && text12.equals("")) {
                    Log.e("I am here : ", text11);
                    Connection conn = null;
                    try {
                        Class.forName("net.sourceforge.jtds.jdbc.Driver");
                        conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + ip + ";instanceName=MSSQLSERVER2014;databaseName=" + db + ";user=" + un + ";password=" + pwd + ";");
                        // The comment row gets the complaint id, the remark, server time and the
                        // fixed author 'Flat Resident', by position in allcomments; the spinner
                        // status is not used here.
                        String insertQuery1 = "insert into allcomments values (?,?,GETDATE()," +
                                "'Flat Resident')";
                        PreparedStatement stmt1 = conn.prepareStatement(insertQuery1);
                        stmt1.setString(1, complaintid);
                        stmt1.setString(2, text11);
                        stmt1.executeUpdate();
                        Toast.makeText(Complaintaction.this, "Remarks Saved", Toast.LENGTH_LONG).show();
                        conn.close();
                        Log.e("query10 : ", insertQuery1);
                    } catch (SQLException e) {
                        Log.e("error here 1 : ", String.valueOf(e.getMessage()));
                        Toast.makeText(Complaintaction.this, "Please check internet connection", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Log.e("error here 3 : ", String.valueOf(e.getMessage()));
                        Toast.makeText(Complaintaction.this, "Please check internet connection", Toast.LENGTH_LONG).show();
                    } finally {
                        try {
                            if (conn != null) conn.close();
                        } catch (SQLException e) {
                            Log.e("error here 4 : ", String.valueOf(e.getMessage()));
                        }
                    }
                } else {
                    // Reached when the remark is empty or a happy code was typed; closing needs
                    // status, remark and code all non-empty.
                    if(!text.equals("") && !text11.equals("") && !text12.equals("")) {
                        // A complaint cannot be closed while the selected status is still "NEW".
                        if(text.equals("NEW")) {
                            Toast.makeText(Complaintaction.this, "Please change the Complaint status before closing the ticket", Toast.LENGTH_LONG).show();
                        } else {
                            // Compared with the code loaded in onCreate; if no complaint row was
                            // read, happycode1 is null and this is always false.
                            if(text12.equals(happycode1)) {
                                Connection conn = null;
                                try {
                                    Class.forName("net.sourceforge.jtds.jdbc.Driver");
                                    conn = DriverManager.getConnection("jdbc:jtds:sqlserver://" + ip + ";instanceName=MSSQLSERVER2014;databaseName=" + db + ";user=" + un + ";password=" + pwd + ";");

                                    if (conn == null) {
                                        Toast.makeText(Complaintaction.this, "Please check internet connection", Toast.LENGTH_LONG).show();

                                    } else {

                                        // Stores the selected status and sets closure_date to
                                        // server time; the remark text becomes the solution.
                                        String query6 = "update new_complaint1 set status = ?,closure_date = GETDATE(), solution = ? where complaint_id = ?;";

                                        Log.e("query : ", query6);
                                        PreparedStatement stmt6 = conn.prepareStatement(query6);
                                        stmt6.setString(1, text);
                                        stmt6.setString(2, text11);
                                        stmt6.setString(3, complaintid);

                                        stmt6.executeUpdate();
                                        // With no tenant address on the login row, the value from
                                        // result column 17 is used instead.
                                        if(tenantemail.equals("")) {
                                            tenantemail = emailid3;
                                        }
                                        Toast.makeText(Complaintaction.this, "Complaint closed successfully", Toast.LENGTH_LONG).show();
                                        // Every login with loginrole 3 is appended to emailid2
                                        // with a leading comma.
                                        String query3 = "select email from login where loginrole = 3;";
                                        Statement stmt3 = conn.createStatement();
                                        ResultSet rs3 = stmt3.executeQuery(query3);
                                        Log.e("query3 : ", query3);

                                        while (rs3.next()) {
                                            emailid1 = rs3.getString(1);

                                            emailid2 = emailid2 + "," + emailid1;
                                        }

                                        // Recipient list: the tenant address first, then the
                                        // role-3 addresses.
                                        emailid = tenantemail + "," + emailid2;
                                        Log.e("finalemail : ", emailid);

                                        // Closed before the mail thread starts; the finally block
                                        // closes it again, which JDBC defines as a no-op on a
                                        // closed connection.
                                        conn.close();
                                        // Mail is sent off the UI thread; the thread reads
                                        // complaint_by, complaintid, complaint_type and emailid
                                        // when it runs, and a failure there is only printed.
                                        new Thread() {
                                            public void run() {
                                                GMailSender sender = new GMailSender("app@mailer.example", "YOUR_EMAIL_PASSWORD");
                                                try {
                                                    sender.sendMail("Complex : Flat No - " + complaint_by + " complaint # " + complaintid + " for " + complaint_type + " has been closed", "",
                                                            "app@mailer.example", emailid, "");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }.start();
                                        // Goes to PreviousComplaints with the same user extras
                                        // without waiting for the mail thread.
                                        Intent i = new Intent(Complaintaction.this, PreviousComplaints.class);
                                        i.putExtra("userid", id);
                                        i.putExtra("tower", tower);
                                        i.putExtra("flatno", flatno);
                                        startActivity(i);
                                    }

                                } catch (SQLException e) {
                                    Log.e("error here 1 : ", String.valueOf(e.getMessage()));
                                    Toast.makeText(Complaintaction.this, "Please check internet connection", Toast.LENGTH_LONG).show();
                                } catch (ClassNotFoundException e) {
                                    Log.e("error here 2 : ", String.valueOf(e.getMessage()));
                                    Toast.makeText(Complaintaction.this, "Please check internet connection", Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    Log.e("error here 3 : ", String.valueOf(e.getMessage()));
                                    Toast.makeText(Complaintaction.this, "Please check internet connection", Toast.LENGTH_LONG).show();
                                } finally {
                                    try {
                                        if (conn != null) conn.close();
                                    } catch (SQLException e) {
                                        Log.e("error here 4 : ", String.valueOf(e.getMessage()));
                                    }
                                }
                            } else {
                                // Also shown when onCreate loaded no complaint, since happycode1
                                // is then null.
                                Toast.makeText(Complaintaction.this, "HappyCode is incorrect", Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Toast.makeText(Complaintaction.this, "Please fill all the mandatory fields", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the shared menu resource; returning true shows it.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // title3 opens Main2Activity with the current user's extras; title4 opens MainActivity
        // with none.
        if (itemId == R.id.title3) {
            Intent intent2 = new Intent(this,Main2Activity.class);
            intent2.putExtra("userid", id);
            intent2.putExtra("tower", tower);
            intent2.putExtra("flatno", flatno);
            startActivity(intent2);
        }
        if (itemId == R.id.title4) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        // The super result is returned for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

}
