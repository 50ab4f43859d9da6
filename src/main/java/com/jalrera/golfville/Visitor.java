/*
 * Records a visitor: a returning visitor can be looked up by mobile number to prefill the form,
 * and the entry is then submitted to the SQL Server database. Submitting inserts a row into
 * visitormanagement and emails the resident of the visited flat. When a parking number is given,
 * it also emails the owner of that parking slot. It adds the visitor to visitorrepeated the first
 * time that mobile number is seen, and the lookup reads back from that table. The search and
 * submit buttons each open and close their own connection using the ip, db, un and pwd fields set
 * in onCreate, and all three buttons share the form state through the activity's fields.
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

public class Visitor extends AppCompatActivity {

    Connection conn;
    String ip, db, un, pwd;
    /**
     * Form fields as used by the handlers: t1 is the name, t2 the address, t3 the flat number, t4
     * the purpose, t5 the mobile, t7 the car parking number and t8 the parking number used to find
     * a slot owner. t6 holds the mobile number to search by.
     */
    EditText t1,t2,t3,t4,t5,t7,t6,t8;
    /**
     * Copies of the form text taken on submit. The mail threads read text, text2, text3, text4 and
     * text8 from these fields at the time they run.
     */
    String text = "",text1 = "",text2 = "",text3="",text4="",text5="",text7 = "",text8 = "";
    Button button,button1,button3;
    TextView text10,text11,text12,text13,text14;
    /**
     * Values read back by the search. olddate is only logged on submit and never shown in the
     * form.
     */
    String visitorname="",address="",flatno1,purpose="",mobile="",olddate="",carparkingno="";
    String tower,id;
    /**
     * Recipient addresses chosen on submit and read by the mail threads.
     */
    String email5,email6,tenantemail5,tenantemail6;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visitor);
        setTitle("New Visitor");

        Bundle b = getIntent().getExtras();

        t1 = (EditText)findViewById(R.id.editText) ;
        t2 = (EditText)findViewById(R.id.editText2) ;
        t3= (EditText)findViewById(R.id.editText3) ;
        t4 = (EditText)findViewById(R.id.editText4) ;
        t5 = (EditText)findViewById(R.id.editText6) ;
        t7 = (EditText)findViewById(R.id.editText7) ;
        t6 = (EditText)findViewById(R.id.editText8) ;
        t8 = (EditText)findViewById(R.id.editText9) ;


        t1.setMaxLines(1);
        t2.setMaxLines(1);
        t3.setMaxLines(1);
        t4.setMaxLines(1);
        t5.setMaxLines(1);
        t6.setMaxLines(1);
        t8.setMaxLines(1);

        button= (Button) findViewById(R.id.N) ;
        button1 = (Button) findViewById(R.id.M);
        button3 = (Button) findViewById(R.id.L);

        text10 = (TextView)findViewById(R.id.textView6);
        text11 = (TextView)findViewById(R.id.textView2);
        text12 = (TextView)findViewById(R.id.textView5);
        text13 = (TextView)findViewById(R.id.textView3);
        text14 = (TextView)findViewById(R.id.textView4);

        // Each label gets a red asterisk marking a mandatory field. The span starts at the length
        // measured before the star is appended, so for "Mobile No " it covers only index 10 to 11.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append("Mobile No ");
        int start = spannableStringBuilder.length();
        spannableStringBuilder.append("*");
        int end = spannableStringBuilder.length();
        spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text10.setText(spannableStringBuilder);

        SpannableStringBuilder spannableStringBuilder1 = new SpannableStringBuilder();
        spannableStringBuilder1.append("Visitor Name ");
        int start1 = spannableStringBuilder1.length();
        spannableStringBuilder1.append("*");
        int end1 = spannableStringBuilder1.length();
        spannableStringBuilder1.setSpan(new ForegroundColorSpan(Color.RED), start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text11.setText(spannableStringBuilder1);

        SpannableStringBuilder spannableStringBuilder2 = new SpannableStringBuilder();
        spannableStringBuilder2.append("Address ");
        int start2 = spannableStringBuilder2.length();
        spannableStringBuilder2.append("*");
        int end2 = spannableStringBuilder2.length();
        spannableStringBuilder2.setSpan(new ForegroundColorSpan(Color.RED), start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text12.setText(spannableStringBuilder2);

        SpannableStringBuilder spannableStringBuilder3 = new SpannableStringBuilder();
        spannableStringBuilder3.append("Flat No ");
        int start3 = spannableStringBuilder3.length();
        spannableStringBuilder3.append("*");
        int end3 = spannableStringBuilder3.length();
        spannableStringBuilder3.setSpan(new ForegroundColorSpan(Color.RED), start3, end3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text13.setText(spannableStringBuilder3);

        SpannableStringBuilder spannableStringBuilder4 = new SpannableStringBuilder();
        spannableStringBuilder4.append("Purpose ");
        int start4 = spannableStringBuilder4.length();
        spannableStringBuilder4.append("*");
        int end4 = spannableStringBuilder4.length();
        spannableStringBuilder4.setSpan(new ForegroundColorSpan(Color.RED), start4, end4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text14.setText(spannableStringBuilder4);




        // The search and submit handlers read these settings each time they build the JDBC URL.
        ip = getString(R.string.sqlserver_ip);
        db = "Demo";
        un = "sa";
        pwd = "YOUR_DB_PASSWORD";


        // Search: fills the form from visitorrepeated using the mobile number in t6.
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                //Connecting to the database
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                        .permitAll().build();
                // Allowing all operations lets this click handler open a network connection on the
                // UI thread without StrictMode blocking it.
                StrictMode.setThreadPolicy(policy);


                final Spinner spnr1 = (Spinner) findViewById(R.id.spinner1);


                // The form is cleared before validation, so even an empty or failed search wipes
                // earlier input.
                t1.setText("");
                t2.setText("");
                t3.setText("");
                t4.setText("");
                t5.setText("");
                t7.setText("");
                t8.setText("");

                // t6 is read after the other fields are cleared and is not among them, so the
                // search key survives the reset.
                text5 = t6.getText().toString();

                // An empty key asks the user to fill it in. Otherwise the key must be exactly ten
                // digits, since the length test accepts only 10. For example, 9876543210 passes,
                // while 987654321 or 98765abcde shows "Mobile No is incorrect".
                if (text5.equals(""))
                {
                    Toast.makeText(Visitor.this, "Please fill Mobile no before Searching", Toast.LENGTH_LONG).show();
                }

                else if ((text5.length() >= 10) && (text5.length() <= 10) && (text5.matches("[0-9]+"))) {

                    try {
                        //Connection

                        Class.forName("net.sourceforge.jtds.jdbc.Driver");
                        conn = DriverManager
                                .getConnection("jdbc:jtds:sqlserver://" + ip + ";"
                                        + "instanceName=MSSQLSERVER2014;"
                                        + "databaseName=" + db + ";user=" + un + ";password="
                                        + pwd + ";");
                        if (conn == null) {
                            Toast.makeText(Visitor.this, "Please check internet connection", Toast.LENGTH_LONG).show();
                        }
                        else
                        {

                            // The mobile number is placed in the SQL text as a quoted literal, and
                            // only the first matching row is used.
                            String query = "select * from visitorrepeated where mobile = '" + text5 + "';";
                            Log.e("error here 1 : ",query);
                            Statement stmt1 = conn.createStatement();
                            ResultSet rs = stmt1.executeQuery(query);
                            // rs.next() moves to the first row; false means no visitor is stored
                            // under that number, and a toast says so.
                            if (!rs.next())
                            {
                                System.out.println("no data");
                                Toast.makeText(getApplicationContext(),"Record doesn't exist for user",Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                // The column order matches the visitorrepeated insert done on
                                // submit: name, address, flat, purpose, the insert date, mobile
                                // and car parking number.
                                visitorname= rs.getString(1);
                                address = rs.getString(2);
                                flatno1= rs.getString(3);
                                purpose = rs.getString(4);
                                olddate= rs.getString(5);
                                mobile = rs.getString(6);
                                carparkingno= rs.getString(7);


                                t1.setText(visitorname);
                                t2.setText(address);
                                t3.setText(flatno1);
                                t4.setText(purpose);
                                t5.setText(mobile);
                                t7.setText(carparkingno);
                            }



                        }
                        conn.close();
                    } catch (SQLException se) {
                        // Search errors are only logged, so the user sees no message and the form
                        // stays cleared.
                        Log.e("error here 1 : ", String.valueOf(se.getMessage()));
                    } catch (ClassNotFoundException e) {
                        Log.e("error here 2 : ", String.valueOf(e.getMessage()));
                    } catch (Exception e) {
                        Log.e("error here 3 : ", String.valueOf(e.getMessage()));
                    } finally {
                        // Closing an already closed connection has no effect, so this close only
                        // matters when an exception skipped the one in the try block.
                        try { if (conn != null) conn.close(); } catch (SQLException e) { Log.e("error here 4 : ", String.valueOf(e.getMessage())); }
                    }
                }
                else
                {
                    Toast.makeText(Visitor.this, "Mobile No is incorrect", Toast.LENGTH_LONG).show();
                }






            }
        });

        // Submit: validates the form, stores the visit, sends notification mail, remembers a new
        // visitor and moves on to Visitormanagement.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                //Connecting to the database
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                        .permitAll().build();
                StrictMode.setThreadPolicy(policy);


                final Spinner spnr1 = (Spinner) findViewById(R.id.spinner1);


                // The values are copied into activity fields because the mail threads started
                // below read them from there.
                text = t1.getText().toString();
                text1 = t2.getText().toString();
                text2 = t3.getText().toString();
                text3 = t4.getText().toString();
                text4 = t5.getText().toString();
                text7 = t7.getText().toString();
                text8 = t8.getText().toString();


                // Name, address, flat number, purpose and mobile are mandatory; the parking fields
                // t7 and t8 may be left empty.
                if (text.equals("") || text1.equals("") ||
                    text2.equals("") || text3.equals("") || text4.equals("")) {
                        Toast.makeText(Visitor.this, "Please fill all the mandatory fields", Toast.LENGTH_LONG).show();
                    }
                    else {
                // The flat number must be 3 to 5 digits and the mobile exactly 10. Flat 1204 with
                // mobile 9876543210 passes; flat 12 gives "Flat No is incorrect" and mobile 98765
                // gives "Mobile No is incorrect".
                if ((text2.length() >= 3) && (text2.length() <= 5) && (text2.matches("[0-9]+"))) {
                    if ((text4.length() >= 10) && (text4.length() <= 10) && (text4.matches("[0-9]+"))) {

                            try {
                                //Connection

                                Class.forName("net.sourceforge.jtds.jdbc.Driver");
                                conn = DriverManager
                                        .getConnection("jdbc:jtds:sqlserver://" + ip + ";"
                                                + "instanceName=MSSQLSERVER2014;"
                                                + "databaseName=" + db + ";user=" + un + ";password="
                                                + pwd + ";");
                                if (conn == null) {
                                    Toast.makeText(Visitor.this, "Please check internet connection", Toast.LENGTH_LONG).show();
                                } else {

                                    // Placeholders bind in this order: 1 name, 2 address, 3 flat,
                                    // 4 purpose, then GETDATE() for the server's current time, 5
                                    // mobile, 6 t7, an empty literal, and 7 t8. No column list is
                                    // given, so the table's column order must match.
                                    String query = "insert into visitormanagement values (?,?,?,?,GETDATE(),?,?,'',?)";
                                    PreparedStatement stmt1 = conn.prepareStatement(query);
                                    stmt1.setString(1, text);
                                    stmt1.setString(2, text1);
                                    stmt1.setString(3, text2);
                                    stmt1.setString(4, text3);
                                    stmt1.setString(5, text4);
                                    stmt1.setString(6, text7);
                                    stmt1.setString(7, text8);

                                    Log.e("error here 1 : ", query);
                                    // The visit is stored before any mail is attempted. A later
                                    // failure in the lookups still leaves this row inserted, but
                                    // the user sees no success message.
                                    stmt1.executeUpdate();

                                    // olddate still holds what the last search on this screen
                                    // read, or its initial empty string if none ran.
                                    Log.e("olddate : ",String.valueOf(olddate));


                                            //In app email
                                            //Select Email id of the flatno from Login table
                                            String qry4 = "select email,tenant_email from login where flatno = '" + text2 + "';";
                                            // The flat's login row supplies the resident's
                                            // addresses. The flat number is placed in the SQL text
                                            // as a quoted literal, and only the first row is used.
                                            Statement stmt4 = conn.createStatement();
                                            Log.e("error here 1 : ", qry4);
                                            ResultSet rs4 = stmt4.executeQuery(qry4);

                                            if (rs4.next())
                                            {
                                                email5 = rs4.getString(1);
                                                tenantemail5 = rs4.getString(2);
                                                // A non-empty tenant address replaces the owner's,
                                                // so mail goes to the tenant when one is registered.
                                                if (tenantemail5 == null) tenantemail5 = "";

                                                if (!tenantemail5.equals("")) {
                                                    email5 = tenantemail5;
                                                }

                                                // Mail is sent on its own thread, so this handler
                                                // goes on without waiting. The thread reads text,
                                                // text3 and email5 from the activity when it runs,
                                                // and any failure there is only printed.
                                                Thread thread = new Thread() {
                                                    @Override
                                                    public void run() {
                                                        GMailSender sender = new GMailSender("app@mailer.example", "YOUR_MAIL_PASSWORD");
                                                        try {
                                                            sender.sendMail("AGV : Dear Sir, Your guest Mr/Ms " + text + " has come to visit you for purpose " + text3,
                                                                    "",
                                                                    "app@mailer.example",
                                                                    email5,
                                                                    "");
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                };
                                                thread.start();

                                            }


                                            // The slot owner is notified only when a parking
                                            // number was entered in t8.
                                            if(!text8.equals(""))
                                            {
                                                //Email to be sent to the car owner
                                                //Select Email id of the flatno from Login table
                                                String qry5 = "select l.email,l.tenant_email from login l, parkingdetails p where l.flatno = p.flatno and p.parkingno  = ?;";
                                                // Joins login to parkingdetails on flat number to
                                                // find who owns the given parking number; here the
                                                // value is bound as a parameter.
                                                PreparedStatement stmt5 = conn.prepareStatement(qry5);
                                                stmt5.setString(1, text8);
                                                Log.e("error here 1 : ", qry5);
                                                ResultSet rs5 = stmt5.executeQuery();

                                                if (rs5.next()) {
                                                    email6 = rs5.getString(1);
                                                    if (email6 == null) email6 = "";
                                                    tenantemail6 = rs5.getString(2);
                                                    if (tenantemail6 == null) tenantemail6 = "";

                                                    // The tenant address again wins over the owner's,
                                                    // and when both are empty no mail is sent.
                                                    if (!tenantemail6.equals("")) {
                                                        email6 = tenantemail6;
                                                    }

                                                    if (!email6.equals("")) {
                                                        Thread thread1 = new Thread() {
                                                            @Override
                                                            public void run() {
                                                                GMailSender sender = new GMailSender("app@mailer.example", "YOUR_MAIL_PASSWORD");
                                                                try {
                                                                    sender.sendMail("AGV : Dear Sir, I am guest of flat no " + text2 + " and has parked my car at you parking " + text8 + "." + "My mobile no is " + text4,
                                                                            "",
                                                                            "app@mailer.example",
                                                                            email6,
                                                                            "");
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        };

                                                        thread1.start();
                                                    }

                                                }

                                            }



                                    // A visitor is added to visitorrepeated once per mobile
                                    // number. When a row already exists nothing is written, so
                                    // later visits leave the saved details unchanged.
                                    String query1 = "select * from visitorrepeated where mobile = '" + text4 + "';";
                                    Log.e("error here 3 : ", query1);
                                    Statement stmt3 = conn.createStatement();
                                    ResultSet rs = stmt3.executeQuery(query1);
                                    if (rs.next()) {

                                        mobile = rs.getString(1);
                                    } else {

                                        //Insert into table
                                        String query2 = "insert into visitorrepeated values (?,?,?,?,GETDATE(),?,?)";
                                        // Same field order as the visitormanagement insert without
                                        // its last two values. This lets the search read the date
                                        // as column 5, the mobile as column 6 and the car parking
                                        // number as column 7.
                                        PreparedStatement stmt2 = conn.prepareStatement(query2);
                                        stmt2.setString(1, text);
                                        stmt2.setString(2, text1);
                                        stmt2.setString(3, text2);
                                        stmt2.setString(4, text3);
                                        stmt2.setString(5, text4);
                                        stmt2.setString(6, text7);
                                        stmt2.executeUpdate();
                                    }
                                    // The success toast appears after both writes, while the mail
                                    // threads may still be running.
                                    Toast.makeText(getApplicationContext(), "Submitted Successfully", Toast.LENGTH_LONG).show();
                                    conn.close();


                                    //Takes user back to the visitor management screen
                                    Intent intent = new Intent(Visitor.this, Visitormanagement.class);
                                    // This activity is not finished, so it stays on the back stack
                                    // under Visitormanagement.
                                    startActivity(intent);

                                }

                            } catch (SQLException se) {
                                // Any failure after connecting is only logged, and no toast tells
                                // the user the submit failed.
                                Log.e("error here 1 : ", String.valueOf(se.getMessage()));
                            } catch (ClassNotFoundException e) {
                                Log.e("error here 2 : ", String.valueOf(e.getMessage()));
                            } catch (Exception e) {
                                Log.e("error here 3 : ", String.valueOf(e.getMessage()));
                            } finally {
                                try { if (conn != null) conn.close(); } catch (SQLException e) { Log.e("error here 4 : ", String.valueOf(e.getMessage())); }
                            }
                    }
                    else
                    {
                        Toast.makeText(Visitor.this,"Mobile No is incorrect",Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Visitor.this, "Flat No is incorrect", Toast.LENGTH_LONG).show();
                }
                }

            }
        });

        // Clear: empties the form fields, including the search key t6, without any database call.
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                t5.setText("");
                t2.setText("");
                t1.setText("");
                t3.setText("");
                t4.setText("");
                t7.setText("");
                t6.setText("");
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
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.title3) {
            // Returns to Visitormanagement without extras.
            Intent intent = new Intent(this, Visitormanagement.class);
            startActivity(intent);
        }
        if (id == R.id.title4) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }

        // Every item still goes on to the superclass handler, and its result is returned.
        return super.onOptionsItemSelected(item);
    }


}
