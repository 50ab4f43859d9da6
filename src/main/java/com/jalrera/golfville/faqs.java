/*
 * Shows a fixed list of question-and-answer pairs in a screen of text boxes and lets the user move
 * on through the options menu. The user id, tower and flat number arrive as intent extras in
 * onCreate and are kept in fields. onOptionsItemSelected hands those same three values on when the
 * user opens Main2Activity. The screen only displays text and does no other work.
 */
package com.jalrera.golfville;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.sql.Connection;
import java.util.Date;

public class faqs extends AppCompatActivity {
    TextView textView;
    Button btnGet;
    Toolbar toolbar;
    Date date = new Date();
    DatePicker picker;
    Connection conn;
    String abc,def;
    String ip,db,un,pwd;
    /**
     * Filled from the launching intent in onCreate and passed on unchanged by the title3 menu
     * action.
     */
    String id, tower,flatno;

    EditText faqText1;
    EditText faqText2;
    EditText faqText3;
    EditText faqText4;
    EditText faqText5;
    EditText faqText6;
    EditText faqText7;
    EditText faqText8;
    EditText faqText9;
    EditText faqText10;
    EditText faqText11;
    EditText faqText12;
    EditText faqText13;
    EditText faqText14;

    /**
     * Needs the launching intent to carry extras. getExtras() returns null when there are none,
     * and the first getString call would then throw.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faqs);
        setTitle("FAQs");

        Bundle extras = getIntent().getExtras();

        id = extras.getString("userid");
        tower = extras.getString("tower");
        flatno = extras.getString("flatno");

        // The field numbers run one behind the layout ids, so faqText1 binds to editText2 and
        // faqText14 to editText15. Renumbering either side breaks the question-and-answer pairing.
        faqText1 = (EditText) findViewById(R.id.editText2);
        faqText2 = (EditText) findViewById(R.id.editText3);
        faqText3 = (EditText) findViewById(R.id.editText4);
        faqText4 = (EditText) findViewById(R.id.editText5);
        faqText5 = (EditText) findViewById(R.id.editText6);
        faqText6 = (EditText) findViewById(R.id.editText7);
        faqText7 = (EditText) findViewById(R.id.editText8);
        faqText8 = (EditText) findViewById(R.id.editText9);
        faqText9 = (EditText) findViewById(R.id.editText10);
        faqText10 = (EditText) findViewById(R.id.editText11);
        faqText11 = (EditText) findViewById(R.id.editText12);
        faqText12 = (EditText) findViewById(R.id.editText13);
        faqText13 = (EditText) findViewById(R.id.editText14);
        faqText14 = (EditText) findViewById(R.id.editText15);

        // Odd-numbered fields hold questions ("Q.") and the following even-numbered field holds
        // the answer ("A."), so each pair must stay adjacent.
        faqText1.setText("Q. Can I login using multiple android devices?");
        faqText2.setText("A. Yes");
        faqText3.setText("Q. What should I do if I forget my password?");
        faqText4.setText("A. Please click on Forget password button on Login Page.The password will be sent to your registered emailid.");
        faqText5.setText("Q. Where can I find my registered UserId, EmailId and Mobile No?");
        faqText6.setText("A. Registered UserId, EmailId and Mobile No can be found on My Profile Page of the application.");
        faqText7.setText("Q. How can I receive notification from the application?");
        faqText8.setText("A. You will receive the notifications on your phone through your registered emailid .Ensure that in Mobile Settings -> Notification --> Gmail (Email client) is added to receive notifications.");
        faqText9.setText("Q. What should I do in case I raise a complaint by mistake?");
        faqText10.setText("A. There is an option wherein you can close your complaint yourself by clicking complaint Id and filling the required details on the Previous Complaint page.");
        faqText11.setText("Q. What should I do in case my mobile application stops working or there is any issue while operating my mobile application?");
        faqText12.setText("A. Please send a mail to support@app.example providing your flat no, mobile no, name & complaint description.");
        faqText13.setText("Q. In case I have let out my house, can the tenant also use the application?");
        faqText14.setText("A. Yes, the tenant can use the application using your credentials.Moreover there is an option to add tenant mobile no also in the application.");
    }

    /**
     * Returning true makes the inflated menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * The two ids are checked by separate ifs rather than else-if. Each item starts at most one
     * activity because an item has only one id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Forwards the identity extras this screen received so the next screen gets the same user,
        // tower and flat.
        if (id == R.id.title3) {
            Intent intent = new Intent(this , Main2Activity.class);
            intent.putExtra("userid" , this.id);
            intent.putExtra("tower" , this.tower);
            intent.putExtra("flatno" , this.flatno);
            startActivity(intent);
        }
        // Starts MainActivity with no extras at all.
        if (id == R.id.title4) {
            Intent myIntent = new Intent(this, MainActivity.class);
            startActivity(myIntent);
        }
        // Always defers to the superclass, even after starting an activity, so the return value is
        // whatever AppCompatActivity reports for the item.
        return super.onOptionsItemSelected(item);
    }
}
