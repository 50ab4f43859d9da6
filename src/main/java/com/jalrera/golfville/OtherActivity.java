/*
 * Fetches XML from the URL in the student_api_url resource through HandleXml, then copies its
 * email, mobile, sex, ID and name values into five edit fields during onCreate.
 */
package com.jalrera.golfville;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

public class OtherActivity extends AppCompatActivity {
    private String url1;

    private HandleXml obj;
    EditText txt1,txt2,txt3,txt4,txt5;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other);

        txt1 = (EditText) findViewById(R.id.txt_emailid);
        txt2 = (EditText) findViewById(R.id.txt_mobileno);
        txt3 = (EditText) findViewById(R.id.txt_sex);
        txt4 = (EditText) findViewById(R.id.txt_studentid);
        txt5 = (EditText) findViewById(R.id.txt_studentname);


        url1 = getString(R.string.student_api_url);
        // HandleXml is built with the URL and then asked to fetch it.
        obj = new HandleXml(url1);

        obj.fetchXML();

        while(obj.parsingComplete);
        {
            // Each field is filled from the matching HandleXml getter.
            txt1.setText(obj.getEmail_id());
            txt2.setText(obj.getMobile_no());
            txt3.setText(obj.getSex());
            txt4.setText(obj.getStudent_ID());
            txt5.setText(obj.getStudent_Name());
        }

    }


}
