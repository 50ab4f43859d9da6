/*
 * An activity where a flat resident lodges a complaint. The type spinner's selection listener
 * fills the subtype spinner with a fixed list of entries for that type. On submit, the click
 * handler connects to SQL Server through jTDS on the UI thread and assigns the next complaint
 * number. It stores the complaint and its first comment, then collects recipient addresses and
 * mails a notice on a background thread. It then opens Main2Activity with the userid, tower and
 * flatno extras it was started with, which the caller must supply.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NewComplaint extends AppCompatActivity implements AdapterView.OnItemSelectedListener{

    /**
     * spinner holds the complaint type and drives spinner1, whose entries are rebuilt in
     * onItemSelected each time the type changes.
     */
    Spinner spinner;
    Spinner spinner1;
    /**
     * Connection settings, filled in onCreate and joined into the JDBC URL when the submit button
     * is pressed.
     */
    String db;
    String ip;
    String pwd;
    String un;
    /**
     * text is the chosen type, text1 the typed details and text10 the chosen subtype; all three
     * are read again on every click.
     */
    String text;
    String text1;
    String text10;
    /**
     * Identity of the logged-in flat, taken from the launching intent and passed on unchanged to
     * Main2Activity.
     */
    String tower;
    String id;
    String flatno;
    EditText t1;
    EditText t2;
    EditText t3;
    TextView text2;
    TextView text3;
    TextView text5;
    Button button1;
    Button button;
    Button button3;
    Button button2;
    /**
     * sno receives the largest stored complaint id and sno1 the new id, sno + 1; the mail thread
     * reads sno1 after the click handler has moved on.
     */
    int sno=0;
    int sno1=0;
    /**
     * emailid ends up as the full comma-joined recipient list, emailid2 collects the role 3
     * addresses, and tenantemail overrides the flat's own address when it is non-empty.
     */
    String emailid = "";
    String emailid1 = "";
    String emailid2 = "";
    String tenantemail = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide editText2, the S button, spinner1, spinner2 and textView2,
        // textView3 and textView5, which are looked up below.
        setContentView(R.layout.newcomplaint);
        setTitle("New Complaint");

        ip = getString(R.string.sqlserver_ip);
        db = "Demo";
        un = "sa";
        pwd = "<db-password>";

        t2 = (EditText) findViewById(R.id.editText2);
        button = (Button) findViewById(R.id.S);
        spinner= (Spinner) findViewById(R.id.spinner1);
        spinner1= (Spinner) findViewById(R.id.spinner2);

        // Only the type spinner gets a listener. Android also calls it for the initial selection,
        // so the subtype spinner is filled before the first submit.
        spinner.setOnItemSelectedListener(this);

        // The caller must pass extras, or b is null and reading userid throws here.
        Bundle b = getIntent().getExtras();
        id = b.getString("userid");
        tower = b.getString("tower");
        flatno = b.getString("flatno");

        text2 = (TextView) findViewById(R.id.textView2);
        text3 = (TextView) findViewById(R.id.textView3);
        text5 = (TextView) findViewById(R.id.textView5);

        //set text in text2
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The label and a red asterisk mark a mandatory field. "Complaint Type " is 15 characters,
        // so the span covers index 15 to 16, the asterisk only, and the exclusive flags keep later
        // text out of it.
        String label= "Complaint Type ";
        builder.append(label);
        int start = builder.length();
        String redSpannable= "*";
        builder.append(redSpannable);
        int end = builder.length();
        builder.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text2.setText(builder);

        //set text in text3
        SpannableStringBuilder builder3 = new SpannableStringBuilder();
        // Same red-asterisk pattern for the subtype label.
        String label3= "Complaint Sub Type ";
        builder3.append(label3);
        int start3 = builder3.length();
        String redSpannable3= "*";
        builder3.append(redSpannable3);
        int end3 = builder3.length();
        builder3.setSpan(new ForegroundColorSpan(Color.RED), start3, end3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text3.setText(builder3);

        //set text in text5
        SpannableStringBuilder builder6 = new SpannableStringBuilder();
        // Same red-asterisk pattern for the details label.
        String label6= "Complaint Details ";
        builder6.append(label6);
        int start6 = builder6.length();
        String redSpannable6= "*";
        builder6.append(redSpannable6);
        int end6 = builder6.length();
        builder6.setSpan(new ForegroundColorSpan(Color.RED), start6, end6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text5.setText(builder6);

        // This only registers the submit listener; nothing is sent to the database until the
        // button is tapped.
        add_comp();
    }

    // Add Button Listener for Adding a Complaint
    public void add_comp() {
        // All database work, mailing and navigation run inside this click handler, once per tap.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Getting user inputs into the variables
                text=spinner.getSelectedItem().toString();
                text1=t2.getText().toString();
                text10=spinner1.getSelectedItem().toString();

                // Relaxes StrictMode so the synchronous JDBC calls in this handler may use the
                // network on the main thread.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                java.sql.Connection connection = null;
                try {
                    //SQL Connection establishment
                    Class.forName("net.sourceforge.jtds.jdbc.Driver");
                    connection = DriverManager.getConnection("jdbc:jtds:sqlserver://" + ip + ";instanceName=MSSQLSERVER2014;" + "databaseName=" + db + ";user=" + un + ";" + "password=" + pwd + ";");
                    if (connection == null) {
                        Toast.makeText(NewComplaint.this,"Please check internet connection",Toast.LENGTH_LONG).show();
                    }

                    /* Checking whether the user has entered the values for all the mandatory fields
                    if not showing the error message
                    else insert the records into DB*/

                    if (text.equals("") || text1.equals("") || text10.equals("")) {
                        Toast.makeText(NewComplaint.this,"Please fill all the mandatory fields",Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The below code is used for generating the complaint no which will be sequential incremented one.
                        Statement s = connection.createStatement();
                        // The new number is the current maximum over all complaints plus one, read
                        // before the insert.
                        String sub = "select max(complaint_id) from new_complaint1;";
                        ResultSet rs = s.executeQuery(sub);
                        while(rs.next())
                        {
                            sno = rs.getInt(1);
                        }
                        // On an empty table MAX returns NULL and getInt gives 0, so numbering
                        // starts at 1000001. With a stored maximum of 1000042 the new id is
                        // 1000043.
                        if(sno==0)
                        {
                            sno=1000000;
                        }
                        sno1=(sno+1);
                        Random rand = new Random();
                        // n is a random value from 0 to 999999, stored in the fifth placeholder
                        // column.
                        int n = rand.nextInt(1000000);
                        // Column order is id, type, details, server time, flat, status 'NEW', an
                        // empty string, n, an empty string and subtype. Opencomplaints reads this
                        // layout back, taking status from column 6 and subtype from column 10.
                        String query = "insert into new_complaint1 values (?,?,?,GETDATE(),?,'NEW','',?,'',?)";
                        PreparedStatement st = connection.prepareStatement(query);
                        st.setInt(1, sno1);
                        st.setString(2, text);
                        st.setString(3, text1);
                        st.setString(4, flatno);
                        st.setInt(5, n);
                        st.setString(6, text10);
                        st.executeUpdate();
                        // The toast shows the assigned number before the follow-up inserts and
                        // mail run.
                        Toast.makeText(NewComplaint.this.getApplicationContext(), "Complaint lodged and your complaint no is : "+sno1, Toast.LENGTH_LONG).show();

                        // Seeds the complaint's comment thread with the details text, stamped with
                        // server time and the 'Flat Resident' author label.
                        String query2 = "insert into allcomments values (?,?,GETDATE(),'Flat Resident')";
                        PreparedStatement st2 = connection.prepareStatement(query2);
                        st2.setInt(1, sno1);
                        st2.setString(2, text1);
                        st2.executeUpdate();

                        ResultSet rs1 = null;
                        // Looks up the flat's owner and tenant addresses by flat number.
                        String query3 = "select email,tenant_email from login where flatno = ?;";
                        PreparedStatement s1 = connection.prepareStatement(query3);
                        s1.setString(1, flatno);
                        rs1 = s1.executeQuery();
                        Log.e("query2 : ", query3);

                        // Getting the flat's email, preferring the tenant's one when set
                        while (rs1.next()) {
                            emailid = rs1.getString(1);
                            tenantemail = rs1.getString(2);
                            // A NULL tenant address becomes "" so the equals check below cannot
                            // throw.
                            if (tenantemail == null) tenantemail = "";
                        }
                        if(!tenantemail.equals(""))
                        {
                            emailid = tenantemail;
                        }

                        ResultSet rs2 = null;
                        // Every login with role 3 is added as a recipient.
                        String query4 = "select email from login where loginrole = 3;";
                        Statement s2 = connection.createStatement();
                        rs2 = s2.executeQuery(query4);
                        Log.e("query3 : ", query4);

                        // Appending the emails of all role 3 logins to the recipient list
                        while (rs2.next()) {
                            emailid1 = rs2.getString(1);
                            // emailid2 gains a leading comma on each append; with rows a and b it
                            // becomes ",a,b", and emailid then becomes the flat's address followed
                            // by ",,a,b".
                            emailid2 = emailid2 + "," + emailid1;
                            Log.e("emailid2 : ", emailid2);
                        }
                        emailid = emailid + "," + emailid2;
                        Log.e("emailid : ", emailid);

                        Log.e("finalemail : ",emailid);

                        // Mail is sent off the UI thread. The thread reads flatno, sno1, text and
                        // emailid when it runs, so it uses the values current at that moment.
                        Thread thread = new Thread() {

                            @Override
                            public void run() {

                                GMailSender sender = new GMailSender("app@mailer.example", "<smtp-password>");

                                try {
                                    // The subject names the flat, the complaint number and its
                                    // type; the body argument is empty.
                                    sender.sendMail("AGV : Flat no - "+flatno+" new complaint # "+sno1+" for "+text+" has been registered",
                                            "", "app@mailer.example", emailid, "");
                                } catch (Exception e) {
                                    // A mail failure is only logged; the complaint and comment
                                    // rows are already stored.
                                    e.printStackTrace();
                                }
                            }
                        };
                        thread.start();

                        //Closing DB connection and opening Tasks Page
                        connection.close();
                        // Returns to Main2Activity with the same identity extras this screen
                        // received.
                        Intent i = new Intent(NewComplaint.this,Main2Activity.class);
                        i.putExtra("userid",id);
                        i.putExtra("tower",tower);
                        i.putExtra("flatno",flatno);
                        startActivity(i);

                    }
                }
                catch (SQLException ex)
                {
                    // Every failure path shows the same connection toast, whatever the cause.
                    Log.e("error here 1 : " , String.valueOf(ex.getMessage()));
                    Toast.makeText(NewComplaint.this,"Please check internet connection",Toast.LENGTH_LONG).show();
                }
                catch (ClassNotFoundException ex1)
                {
                    Log.e("error here 2 : " , String.valueOf(ex1.getMessage()));
                    Toast.makeText(NewComplaint.this,"Please check internet connection",Toast.LENGTH_LONG).show();
                }
                catch (Exception ex2)
                {
                    Log.e("error here 3 : " , String.valueOf(ex2.getMessage()));
                    Toast.makeText(NewComplaint.this,"Please check internet connection",Toast.LENGTH_LONG).show();
                }
                finally
                {
                    try {
                        // Ensures the connection is released when an exception skips the close
                        // above.
                        if (connection != null) connection.close();
                    } catch (SQLException e) {
                        Log.e("error here 4 : ", String.valueOf(e.getMessage()));
                    }
                }
            }
        });
    }

    // Inflating and implementing the Menu
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the options menu from the menu resource.
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // title3 returns to Main2Activity with the user's extras, and title4 opens
            // MainActivity with none; both then fall through to the superclass result.
            case R.id.title3:
                Intent i = new Intent(NewComplaint.this,Main2Activity.class);
                i.putExtra("userid",id);
                i.putExtra("tower",tower);
                i.putExtra("flatno",flatno);
                startActivity(i);
                break;
            case R.id.title4:
                Intent j = new Intent(NewComplaint.this, MainActivity.class);
                startActivity(j);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // implementing the spinner item selection
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


        // Reads the type from the spinner field, not from position. The local text and the
        // parameter id shadow the fields of the same names inside this method.
        String text = String.valueOf(spinner.getSelectedItem());
        // Each known type gets a fresh adapter for the subtype spinner. A type matching none of
        // the four branches leaves the previous subtype list in place.
        if (text.contentEquals("Electrician"))
        {
            List<String> categories1 = new ArrayList<String>();
            categories1.add("Switch Socket Issue");
            categories1.add("Fan Issue");
            categories1.add("Wiring Issue");
            categories1.add("Light Issue");
            categories1.add("AC Issue");
            categories1.add("Main Line/Meter Issue");
            categories1.add("Other Electricity Issue");
            ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories1);
            dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dataAdapter1.notifyDataSetChanged();
            spinner1.setAdapter(dataAdapter1);

        }
        if (text.contentEquals("Plumber"))
        {
            List<String> categories1 = new ArrayList<String>();
            categories1.add("Water Pressure Low");
            categories1.add("Flush Problem");
            categories1.add("Equipment Issue");
            categories1.add("Pipeline Issue");
            categories1.add("Leakage Issue");
            categories1.add("Other Plumber Issue");
            ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories1);
            dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dataAdapter1.notifyDataSetChanged();
            spinner1.setAdapter(dataAdapter1);

        }
        if (text.contentEquals("Maintenance"))
        {
            List<String> categories1 = new ArrayList<String>();
            categories1.add("Cleaning Issue");
            categories1.add("Growting Issue");
            categories1.add("Seapage Issue");
            categories1.add("Carpenter Issue");
            categories1.add("Tiles/Stone Issue");
            categories1.add("Lift Issue");
            categories1.add("Tiles/Stone Issue");
            categories1.add("Other Maintenance Issue");
            ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories1);
            dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dataAdapter1.notifyDataSetChanged();
            spinner1.setAdapter(dataAdapter1);

        }
        if (text.contentEquals("Others"))
        {
            List<String> categories1 = new ArrayList<String>();
            // "Others" offers a single subtype.
            categories1.add("Other Issue");
            ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories1);
            dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dataAdapter1.notifyDataSetChanged();
            spinner1.setAdapter(dataAdapter1);

        }
    }

    /**
     * With no selection, the subtype list stays as it was.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
