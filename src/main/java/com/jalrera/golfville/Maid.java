/*
 * Runs a screen for recording a maid's entry at a flat and keeps the maid records in a SQL Server
 * database reached over JDBC with the jTDS driver. Four buttons share the form fields: search
 * fills the form from the maidrepeated2 table, "get new number" proposes the next free maid
 * number, submit validates and stores a visit, and clear empties the fields. Submit inserts into
 * maid2, registers a first-time maid in maidrepeated2, and gathers the email addresses of every
 * flat linked to the maid through maidnotification and login. It then mails them on a background
 * thread and opens the Visitormanagement screen. Each handler opens its own connection into the
 * shared conn field and closes it before returning, and a new maid can only be submitted under the
 * number max+1 that the new-number button shows.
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

public class Maid extends AppCompatActivity 
{
    /**
     * t1 holds the maid name, t2 the address, t3 the flat number, t4 the mobile number, t5 the
     * maid number used for submitting and t6 the maid number typed for searching.
     */
    EditText t1,t2,t3,t4,t5,t6,t7;
    TextView text10,text11,text12,text13,text14;

    Button button,button1,button2,button3;
    /**
     * text to text4 are snapshots of t5, t1, t2, t3 and t4 taken at submit time, and text5 is the
     * number taken from t6 for a search.
     */
    String text="",text1="",text2="",text3="",text4="",text5="";
    /**
     * The maid fields are filled from the last successful search, and emailall collects the
     * notification recipients during a submit, starting from the sender address.
     */
    String text7="",maidid="",maidname="",address="",flatno,mobile="",olddate="",myemail="",tenantemail="",flatno1,emailall="notify@sender.example";
    String ip, db, un, pwd;
    String id, tower;
    /**
     * One connection field is reused by all handlers; each handler assigns a fresh connection,
     * closes it in the normal path, and closes it again in its finally block, which JDBC treats as
     * a no-op on an already closed connection.
     */
    Connection conn;

    /**
     * Binds the views, marks the four mandatory labels with a red asterisk, loads the connection
     * settings and attaches the four click handlers, so every later action depends on this running
     * first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maid);
      
     	setTitle("MAID");
		final Bundle bundle = getIntent().getExtras();
      
	 t1 = (EditText) findViewById(R.id.editText);
      t2 = (EditText) findViewById(R.id.editText2);
      t3 = (EditText) findViewById(R.id.editText3);
      t4 = (EditText) findViewById(R.id.editText16);
      t5 = (EditText) findViewById(R.id.editText6);
	  t6 = (EditText) findViewById(R.id.editText8);

      // Limiting each field to one line keeps line breaks out of the values that are later
      // compared and stored.
      t1.setMaxLines(1);
      t2.setMaxLines(1);
      t3.setMaxLines(1);
      t4.setMaxLines(1);
      t5.setMaxLines(1);
      t6.setMaxLines(1);

      
      button = (Button) findViewById(R.id.N);
      button1 = (Button) findViewById(R.id.M);
      button2 = (Button) findViewById(R.id.G);
      button3 = (Button) findViewById(R.id.L);
      
      text10 = (TextView) findViewById(R.id.textView6);
      text11 = (TextView) findViewById(R.id.textView2);
      text12 = (TextView) findViewById(R.id.textView5);
      text13 = (TextView) findViewById(R.id.textView3);


      // The start and end indexes bracket only the asterisk, so for "Maid No " the span covers
      // index 8 to 9 and only the "*" is drawn red; the three label blocks below follow the same
      // pattern.
      SpannableStringBuilder builder = new SpannableStringBuilder();

      builder.append("Maid No ");
      int start = builder.length();
      builder.append("*");
      int end = builder.length();

      builder.setSpan(new ForegroundColorSpan(Color.RED), start, end,
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      text10.setText(builder);


      SpannableStringBuilder builder1 = new SpannableStringBuilder();

      builder1.append("Maid Name ");
      int start1 = builder1.length();
      builder1.append("*");
      int end1 = builder1.length();

      builder1.setSpan(new ForegroundColorSpan(Color.RED), start1, end1,
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      text11.setText(builder1);


      SpannableStringBuilder builder2 = new SpannableStringBuilder();

      builder2.append("Address ");
      int start2 = builder2.length();
      builder2.append("*");
      int end2 = builder2.length();

      builder2.setSpan(new ForegroundColorSpan(Color.RED), start2, end2,
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      text12.setText(builder2);


      SpannableStringBuilder builder3 = new SpannableStringBuilder();

      builder3.append("Flat No ");
      int start3 = builder3.length();
      builder3.append("*");
      int end3 = builder3.length();

      builder3.setSpan(new ForegroundColorSpan(Color.RED), start3, end3,
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      
      text13.setText(builder3);
      

      // The server address comes from a string resource, while the database name and login are set
      // here and reused by every connection URL built below.
      ip = getString(R.string.sqlserver_ip);     
      db = "Demo";      
      un = "sa";       
      pwd = "YOUR_DB_PASSWORD";
 
		 // The search handler loads one maid record by number and copies it into the form.
		 button1.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
       	   
       	   
       	   // Allowing everything on the current thread's policy lets the blocking JDBC calls below
       	   // run on the UI thread; under Android's default policy that network access is rejected
       	   // with an exception.
       	   StrictMode.ThreadPolicy currentThread =
                      new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
             StrictMode.setThreadPolicy(currentThread);
             
              
             Spinner spinner1;
               spinner1=(Spinner)findViewById(R.id.spinner1);
            
               text5 = t6.getText().toString();

               if(text5.equals("")) 
               {
                   Toast.makeText(Maid.this,"Please fill Maid no before Searching",Toast.LENGTH_LONG).show();
               }

               else
               {
                   // The number must be exactly four characters and, by the next check, digits
                   // only, so "12a4" passes the length test but is rejected by the pattern, while
                   // "0123" is accepted.
                   if (text5.length()<4 || text5.length()>4) {
                       Toast.makeText(Maid.this, "Maid No is incorrect", Toast.LENGTH_LONG).show();
                   }

                   else if(!(text5.matches("[0-9]+"))) {
                       Toast.makeText(Maid.this, "Maid No is incorrect", Toast.LENGTH_LONG).show();
                   }

                   else
                   {
                       try {
                           // Loading the jTDS class registers its driver so DriverManager can
                           // resolve the jdbc:jtds URL; if the class is absent the error is only
                           // logged in the matching catch.
                           Class.forName("net.sourceforge.jtds.jdbc.Driver");

                           String connURL = "jdbc:jtds:sqlserver://" + ip + ";" + "instanceName=MSSQLSERVER2014;"
                                   + "databaseName=" + db + ";user=" + un + ";password=" + pwd + ";";
                           conn = DriverManager.getConnection(connURL);

                           // A failed connection normally arrives as an SQLException rather than
                           // null, so in that case this toast is skipped and the failure is only
                           // logged.
                           if (conn == null) {
                               Toast.makeText(Maid.this, "Please check internet connection", Toast.LENGTH_LONG).show();

                           } else {
                               // the maid number has been checked to be four digits
                               String query2 = "select * from maidrepeated2 where maid_id = " + text5 + ";";

                               Log.e("error here 1 : ", query2);

                               Statement stmt = conn.createStatement();
                               ResultSet srs = stmt.executeQuery(query2);

                               // Only the first matching row is read, and its columns are taken by
                               // position: id, name, address, flat number, date and mobile.
                               if (srs.next()) {

                                   maidid = srs.getString(1);
                                   maidname = srs.getString(2);
                                   address = srs.getString(3);
                                   flatno = srs.getString(4);
                                   olddate = srs.getString(5);
                                   mobile = srs.getString(6);
                                   // The found number goes into t5, the submit field, so a maid
                                   // found by search can be submitted without retyping.
                                   t5.setText(maidid);
                                   t2.setText(address);
                                   t1.setText(maidname);
                                   t3.setText(flatno);
                                   t4.setText(mobile);

                               } else {
                                   System.out.println("no data");
                                   Toast.makeText(getApplicationContext(), "Record doesn't exist for user", Toast.LENGTH_LONG).show();
                               }
                           }
                           conn.close();
                       } catch (SQLException se) {

                           Log.e("error here 1 : ", String.valueOf(se.getMessage()));
                       } catch (ClassNotFoundException e) {

                           Log.e("error here 2 : ", String.valueOf(e.getMessage()));
                       } catch (Exception e) {

                           Log.e("error here 3 : ", String.valueOf(e.getMessage()));
                       }
                       finally { try { if (conn != null) conn.close(); } catch (SQLException e) { Log.e("error here 4 : ", String.valueOf(e.getMessage())); } }
                   }
               }
              
           }
       });
		 
		 
		 // The submit handler validates the form, records the visit, and notifies the flats linked
		 // to the maid.
		 button.setOnClickListener(new View.OnClickListener() {

             @Override
             public void onClick(View view) {

                 StrictMode.ThreadPolicy currentThread =
                         new StrictMode.ThreadPolicy.Builder().permitAll().build();
                 StrictMode.setThreadPolicy(currentThread);


                 Spinner spinner1;
                 spinner1=(Spinner)findViewById(R.id.spinner1);


                 // Submit reads the number from t5, never from the search field t6.
                 text = t5.getText().toString();
                 text1 = t1.getText().toString();
                 text2 = t2.getText().toString();
                 text3 = t3.getText().toString();
                 text4 = t4.getText().toString();

                 // The mobile number in t4 is optional; the other four fields must be non-empty
                 // before any format checks run.
                 if (text.equals("") || text1.equals("") || text2.equals("") || text3.equals("")) {
                     Toast.makeText(Maid.this, "Please fill all the mandatory fields", Toast.LENGTH_LONG).show();
                 } else {
                     // The flat number must have three to five digits, so "101" and "12345" pass
                     // while "12" or "A101" raise the toast.
                     if (text3.length() < 3 || text3.length() > 5) {
                         Toast.makeText(Maid.this, "Flat No is incorrect", Toast.LENGTH_LONG).show();

                     } else if (!(text3.matches("[0-9]+"))) {
                         Toast.makeText(Maid.this, "Flat No is incorrect", Toast.LENGTH_LONG).show();
                     } else {
                         if (text.length() < 4 || text.length() > 4) {
                             Toast.makeText(Maid.this, "Maid No is incorrect", Toast.LENGTH_LONG).show();

                         } else if (!(text.matches("[0-9]+"))) {
                             Toast.makeText(Maid.this, "Maid No is incorrect", Toast.LENGTH_LONG).show();
                         } else {
                             try {
                                 Class.forName("net.sourceforge.jtds.jdbc.Driver");

                                 String connURL = "jdbc:jtds:sqlserver://" + ip + ";" + "instanceName=MSSQLSERVER2014;"
                                         + "databaseName=" + db + ";user=" + un + ";password=" + pwd + ";";
                                 conn = DriverManager.getConnection(connURL);

                                 if (conn == null) {
                                     Toast.makeText(Maid.this, "Please check internet connection", Toast.LENGTH_LONG).show();

                                 } else {
                                     // sno ends up holding the maid's existing id, or stays ""
                                     // when the number is not yet registered.
                                     String query2 = "select maid_id from maidrepeated2 where maid_id = " + text + ";";

                                     Log.e("query2 : ", query2);

                                     Statement stmt = conn.createStatement();
                                     ResultSet srs = stmt.executeQuery(query2);

                                     String sno = "";
                                     while (srs.next()) {
                                         sno = srs.getString(1);
                                         Log.e("Getting sno : ", sno);
                                     }

                                     // On an empty table max() yields SQL NULL, which getInt
                                     // reports as 0, and that case is handled by the 1000 fallback
                                     // below.
                                     String query7 = "select max(maid_id) from maidrepeated2;";

                                     Log.e("query7 : ", query7);

                                     stmt = conn.createStatement();
                                     srs = stmt.executeQuery(query7);

                                     int sno3 = 0;
                                     while (srs.next()) {
                                         sno3 = srs.getInt(1);
                                     }	     	 	

                                     // numbering starts after 1000 when the table is empty
                                     if (sno3 == 0) {
                                         sno3 = 1000;
                                     }

                                     // The next free number is one above the current maximum: a
                                     // maximum of 1007 gives 1008, and an empty table gives 1001.
                                     sno3 = sno3 + 1;

                                     // only an existing maid or the next free number may be submitted
                                     if (text.equals(sno) || text.equals(sno3 + "")) {
                                         // Every accepted submit adds one visit row, with the
                                         // entry time taken from the database server's clock and
                                         // the last column set to an empty string.
                                         String query6 = "insert into maid2 values (?,?,?,?,GETDATE(),?,'')";

                                         PreparedStatement pstmt = conn.prepareStatement(query6);
                                         // parseInt cannot fail here because the number was
                                         // already checked to be exactly four digits.
                                         pstmt.setInt(1, Integer.parseInt(text));
                                         pstmt.setString(2, text1);
                                         pstmt.setString(3, text2);
                                         pstmt.setString(4, text3);
                                         pstmt.setString(5, text4);
                                         Log.e("query : ", query6);
                                         pstmt.executeUpdate();
                                         // olddate is whatever the last search loaded, or "" if no
                                         // search has found a record on this screen.
                                         Log.e("olddate : ", String.valueOf(olddate));

                                         // A number that did not match any row is a new maid, so
                                         // it is also written to maidrepeated2, which makes later
                                         // searches find it and moves the max() used for
                                         // numbering.
                                         if (sno == null || sno.equals("")) {
                                             query2 = "insert into maidrepeated2 values (?,?,?,?,GETDATE(),?)";

                                             pstmt = conn.prepareStatement(query2);
                                             pstmt.setInt(1, Integer.parseInt(text));
                                             pstmt.setString(2, text1);
                                             pstmt.setString(3, text2);
                                             pstmt.setString(4, text3);
                                             pstmt.setString(5, text4);

                                             Log.e("error here 1 : ", query2);

                                             pstmt.executeUpdate();
                                         }

                                         // The success toast is shown once the visit is stored,
                                         // before the recipient addresses are looked up.
                                         Toast.makeText(getApplicationContext(), "Submitted Successfully", Toast.LENGTH_LONG).show();

                                         // A flat is selected when the maid's number appears in
                                         // either the maidno or the maid2 column, and distinct
                                         // keeps a flat linked through both columns from being
                                         // listed twice.
                                         String query4 = "select distinct(flatno) from maidnotification where maidno = '" + text + "' or maid2 = '" + text + "';";

                                         Log.e("query4 : ", query4);

                                         stmt = conn.createStatement();
                                         srs = stmt.executeQuery(query4);


                                         // Resetting to the sender address drops the recipients of
                                         // any earlier submit, and each address found is then
                                         // prepended, so flats with emails a and b give "b,a,"
                                         // followed by the sender.
                                         emailall = "notify@sender.example";
                                         while (srs.next()) {
                                             flatno1 = srs.getString(1);

                                             Log.e("flatno1 : ", String.valueOf(flatno1));

                                             String query5 = "select email,tenant_email from login where flatno = ?;";

                                             Log.e("query5 : ", query5);

                                             PreparedStatement emailStmt = conn.prepareStatement(query5);
                                             emailStmt.setString(1, flatno1);
                                             ResultSet srs0 = emailStmt.executeQuery();

                                             while (srs0.next()) {
                                                 myemail = srs0.getString(1);
                                                 // A null tenant email is turned into "" so the
                                                 // emptiness check below can be made on it.
                                                 tenantemail = srs0.getString(2); if (tenantemail == null) tenantemail = "";

                                                 Log.e("myemail : ", String.valueOf(myemail));

                                                 // a tenant's address takes the place of the owner's
                                                 if (!tenantemail.equals("")) {
                                                     myemail = tenantemail;
                                                     emailall = myemail + "," + emailall;
                                                 } else {
                                                     emailall = myemail + "," + emailall;
                                                 }

                                                 Log.e("flatno1 : ", String.valueOf(flatno1));
                                                 Log.e("emailall : ", emailall);
                                                 Log.e("emailid : ", String.valueOf(myemail));
                                             }
                                         }


                                         // The connection is closed before the mail thread starts,
                                         // since that thread only needs the strings already
                                         // collected.
                                         conn.close();

                                         // The mail is sent off the UI thread, and a sending
                                         // failure is only printed, so the screen change below
                                         // goes ahead whatever the result; the thread reads the
                                         // emailall, text1 and text3 fields when it runs.
                                         Thread thread = new Thread() {
                                             @Override
                                             public void run() {
                                                 GMailSender sender;

                                                 sender = new GMailSender("notify@sender.example", "YOUR_MAIL_PASSWORD");

                                                 try {
                                                     sender.sendMail("SR : Dear Sir/Mam, Your maid " + text1 + " has entered Sunrise Residency Flat No " + text3, "", "notify@sender.example", emailall, "");
                                                 } catch (Exception e) {
                                                     e.printStackTrace();
                                                 }

                                             }
                                         };
                                         thread.start();

                                         // Navigation happens right after the thread starts,
                                         // without waiting for the mail to be sent.
                                         Intent i = new Intent(Maid.this, Visitormanagement.class);
                                         startActivity(i);                      
                                     } else
                                     {
                                         // This branch covers a number that is neither registered
                                         // nor the next free one, and it writes nothing to the
                                         // database.
                                         Toast.makeText(getApplicationContext(), "Please click Get New Maid No button for enrolling new maid", Toast.LENGTH_LONG).show();
                                     }

                                 }
                             } catch (SQLException se) {

                                 Log.e("error here 1 : ", String.valueOf(se.getMessage()));
                             } catch (ClassNotFoundException e) {

                                 Log.e("error here 2 : ", String.valueOf(e.getMessage()));
                             } catch (Exception e) {

                                 Log.e("error here 3 : ", String.valueOf(e.getMessage()));
                             }
                             finally { try { if (conn != null) conn.close(); } catch (SQLException e) { Log.e("error here 4 : ", String.valueOf(e.getMessage())); } }
                     }
                     }
                 }

             }
         });
		 
		 // The new-number handler shows one above the current maximum in t5, or 1001 for an empty
		 // table, using the same rule the submit handler checks against.
		 button2.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {

              StrictMode.ThreadPolicy currentThread =
                      new StrictMode.ThreadPolicy.Builder().permitAll().build();
              StrictMode.setThreadPolicy(currentThread);


              try {
                  Class.forName("net.sourceforge.jtds.jdbc.Driver");

                  String connURL = "jdbc:jtds:sqlserver://" + ip + ";" + "instanceName=MSSQLSERVER2014;"
                          + "databaseName=" + db + ";user=" + un + ";password=" + pwd + ";";
                  conn = DriverManager.getConnection(connURL);

                  if (conn == null) {
                      Toast.makeText(Maid.this, "Please check internet connection", Toast.LENGTH_LONG).show();

                  } else {
                      String query7 = "select max(maid_id) from maidrepeated2;";

                      Log.e("query3 : ", query7);

                      Statement stmt = conn.createStatement();
                      ResultSet srs = stmt.executeQuery(query7);

                      // Only the single row of the aggregate is read, and a NULL maximum leaves 0,
                      // which the check below turns into 1000.
                      int sno2 = 0;
                      while (srs.next()) {
                          sno2 = srs.getInt(1);
                      }

                      if (sno2 == 0)
                          sno2 = 1000;

                      int sno3 = sno2 + 1;

                      Log.e("sno3 : ", sno2 + "");
                      // The proposed number is only displayed; the first submit that uses it is
                      // what stores it in maidrepeated2.
                      t5.setText(sno3 + "");
                      Log.e("sno4 : ", sno3 + "");
                  }
                  conn.close();
              } catch (SQLException se) {

                  Log.e("error here 1 : ", String.valueOf(se.getMessage()));
              } catch (ClassNotFoundException e) {

                  Log.e("error here 2 : ", String.valueOf(e.getMessage()));
              } catch (Exception e) {

                  Log.e("error here 3 : ", String.valueOf(e.getMessage()));
              }
              finally { try { if (conn != null) conn.close(); } catch (SQLException e) { Log.e("error here 4 : ", String.valueOf(e.getMessage())); } }
          
         }
		 });
		 
     // Clearing resets the six form fields only; values cached in the fields, such as olddate from
     // the last search, remain until the next search or submit.
     button3.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View view) {
          
             t5.setText("");
             t2.setText("");
             t1.setText("");
             t3.setText("");
             t4.setText("");
			  t6.setText("");
         }
     });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
	    // The options menu supplies the two navigation items handled below.
	    getMenuInflater().inflate(R.menu.menu, menu);
	    return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
		// title3 opens the Visitormanagement screen and title4 opens MainActivity; any other item
		// is passed straight to the superclass, and this local id hides the id field.
		int id = item.getItemId();
        
		if(id == R.id.title3) {
			Intent i = new Intent(Maid.this, Visitormanagement.class);
			startActivity(i);
		}

		if(id == R.id.title4) {
			Intent i = new Intent(Maid.this, MainActivity.class);
			startActivity(i);
		}
		
   
		// The superclass result is returned even after one of the two screens has been started.
		return super.onOptionsItemSelected(item);
    }

}
