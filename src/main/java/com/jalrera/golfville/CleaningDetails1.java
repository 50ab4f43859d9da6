/*
 * Lets a user pick a day and opens the Cleaner1 report for it, passing a month-first date string
 * abc and a day-first string def. It reads no extras, and its menu leads to Staffmanagement or
 * MainActivity.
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

public class CleaningDetails1 extends AppCompatActivity {

    String un,pwd,db,ip,abc,def,id,tower,flatno;
    Button btnGet;
    TextView tvw;
    DatePicker picker;
    Date date = new Date();
    Connection conn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cleaningdetails1);
        setTitle("Cleaning Reports");

        tvw = (TextView) findViewById(R.id.textView1);
        picker=(DatePicker)findViewById(R.id.datePicker1);

        ip = getString(R.string.sqlserver_ip);
        db = "Demo";
        un = "sa";
        pwd = "YOUR_DB_PASSWORD";

        btnGet = (Button) findViewById(R.id.button1);

        btnGet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // One is added to the zero-based month, so picking the seventh day of the first
                // month gives abc as 1/7/Y.
                tvw.setText((picker.getMonth() + 1)+"/"+picker.getDayOfMonth()+"/"+picker.getYear());

                SimpleDateFormat format = new SimpleDateFormat("mm/dd/yyyy");

                abc = tvw.getText().toString();

                // The label is reused as scratch space. It holds the day-first form just long
                // enough to read it into def, then is cleared so nothing shows.
                tvw.setText(picker.getDayOfMonth()+"/"+(picker.getMonth() + 1)+"/"+picker.getYear());
                def = tvw.getText().toString();
                tvw.setText("");

                // A ParseException is printed and ignored. Cleaner1 is still started with both
                // strings.
                try {

                    date = format.parse(abc);
                    Log.e("error here 1 : ", abc);
                    Log.e("def : ", def);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Intent i = new Intent(CleaningDetails1.this, Cleaner1.class);

                i.putExtra("abc", abc);
                i.putExtra("def", def);
                startActivity(i);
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
        // Each menu id is tested on its own, and the superclass result is returned for every item.
        if(id == R.id.title3){
            Intent intent = new Intent(this,Staffmanagement.class);
            startActivity(intent);
        }
        if(id == R.id.title4){
            Intent intent = new Intent(this,MainActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
