/*
 * Lets the user pick a day and opens the maid report for it. On a button press the picked day
 * becomes two strings: abc in month-first order and def in day-first order. Both go to maidreport1
 * as intent extras, together with the user id, tower and flat number this screen received. The
 * options menu either forwards the same three user values to Main2Activity or opens MainActivity.
 */
package com.jalrera.golfville;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class maidreport extends AppCompatActivity {
    Button btnGet;
    TextView tvw;
    DatePicker picker ;
    Date date = new Date();
    String abc, def, id, tower, flatno;
    String ip, db, un, pwd;
    Connection conn ;
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maidreport);
        setTitle("Maid Reports");

        // The extras must be present, since getExtras is dereferenced at once; the three values
        // are kept only to pass on to the report screen and to the menu target.
        Bundle bundle = getIntent().getExtras();
        id = bundle.getString( "userid" );
        tower = bundle.getString( "tower" );
        flatno = bundle.getString( "flatno" );

        tvw = (TextView) findViewById( R.id.textView1 );

        picker = (DatePicker) findViewById( R.id.datePicker1 );

        ip = getString(R.string.sqlserver_ip);
        db = "Demo";
        un = "sa";
        pwd = "YOUR_DB_PASSWORD";

        btnGet = (Button) findViewById( R.id.button1 );
        btnGet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // DatePicker months start at 0, hence the +1; month index 0, day 5 and year Y give
                // "1/5/Y", which is read back into abc.
                tvw.setText( (picker.getMonth()+1) + "/" + picker.getDayOfMonth() + "/" + picker.getYear()  );
                SimpleDateFormat sdf = new SimpleDateFormat("mm/dd/yyyy");
                abc = tvw.getText().toString();
                // The same day in day-first order, "5/1/Y" in that example, becomes def, which
                // maidreport1 shows in its title; the text view only serves as a scratch buffer
                // and is cleared straight after.
                tvw.setText( picker.getDayOfMonth()  + "/" + (picker.getMonth()+1) + "/" + picker.getYear() );
                def = tvw.getText().toString();
                tvw.setText( "" );
                // A parse failure is only printed; the flow continues and the report opens with
                // abc and def either way.
                try {
                    date = sdf.parse(abc);
                    Log.e("error here 1 : ", abc);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Intent ini = new Intent(maidreport.this, maidreport1.class);
                //Create the bundle
                Bundle bundle = new Bundle();
                //Add your data to bundle
                bundle.putString("abc", abc);
                bundle.putString("def", def);
                bundle.putString( "userid", id );
                bundle.putString( "tower", tower );
                bundle.putString( "flatno", flatno );
                //Add the bundle to the intent
                ini.putExtras(bundle);

                startActivity( ini );
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu,menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id= item.getItemId();
        if(id== R.id.title3)
        {
            // title3 carries the user values on to Main2Activity, title4 opens MainActivity with
            // no extras, and both fall through to the superclass call whose result is returned.
            Intent intent=new Intent(this, Main2Activity.class);
            Bundle bundle = new Bundle();
            bundle.putString( "userid", this.id );
            bundle.putString( "tower", this.tower);
            bundle.putString( "flatno", this.flatno );

            //Add the bundle to the intent
            intent.putExtras(bundle);
            startActivity(intent);
        }
        if(id== R.id.title4)
        {
            Intent intent=new Intent(this,MainActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
