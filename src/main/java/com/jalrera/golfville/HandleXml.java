/*
 * Downloads an XML document by HTTP GET on a new thread and copies the text of five named elements
 * into string fields that the getters return. fetchXML starts the thread, which feeds the response
 * to an Android pull parser and then sets parsingComplete to false. A caller polls that flag and
 * should read the getters only after it turns false. A field stays empty when its element is
 * missing or the fetch fails.
 */
package com.jalrera.golfville;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Student API's XML in a background thread and keeps the first student's
 * Email_id, Mobile_no, Sex, Student_ID and Student_Name.
 * parsingComplete stays true until the thread ends (also on failure).
 */
public class HandleXml {
    private String Email_id = "";
    private String Mobile_no = "";
    private String Sex = "";
    private String Student_ID = "";
    private String Student_Name = "";

    private String urlString = null;
    /**
     * Because the flag is volatile, a thread that reads false here also sees the field values the
     * worker wrote before clearing it.
     */
    public volatile boolean parsingComplete = true;

    public HandleXml(String url) {
        this.urlString = url;
    }

    public String getEmail_id() {
        return Email_id;
    }

    public String getMobile_no() {
        return Mobile_no;
    }

    public String getSex() {
        return Sex;
    }

    public String getStudent_ID() {
        return Student_ID;
    }

    public String getStudent_Name() {
        return Student_Name;
    }

    /**
     * Walks parser events until END_DOCUMENT or the first closing Student tag. nextText returns
     * the element's text and leaves the parser on its end tag, and the next() below moves past it.
     * A tag repeated before that closing tag overwrites the earlier value. getName is null for
     * text events, so name is compared only inside the tag branches.
     */
    public void parseXMLAndStoreIt(XmlPullParser myParser) throws Exception {
        int event = myParser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            String name = myParser.getName();
            if (event == XmlPullParser.START_TAG) {
                if (name.equals("Email_id")) {
                    Email_id = myParser.nextText();
                } else if (name.equals("Mobile_no")) {
                    Mobile_no = myParser.nextText();
                } else if (name.equals("Sex")) {
                    Sex = myParser.nextText();
                } else if (name.equals("Student_ID")) {
                    Student_ID = myParser.nextText();
                } else if (name.equals("Student_Name")) {
                    Student_Name = myParser.nextText();
                }
            } else if (event == XmlPullParser.END_TAG && name.equals("Student")) {
                break; // first student only
            }
            event = myParser.next();
        }
    }

    /**
     * Returns at once; the fields hold their results only once parsingComplete has gone false.
     */
    public void fetchXML() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(urlString);
                    conn = (HttpURLConnection) url.openConnection();
                    // The read wait is 10 seconds and the connect wait 15; either timeout throws
                    // into the catch below.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Accept", "application/xml");
                    conn.setDoInput(true);
                    conn.connect();

                    InputStream stream = conn.getInputStream();
                    XmlPullParser myparser = Xml.newPullParser();
                    // A null encoding lets the parser work it out from the XML declaration.
                    myparser.setInput(stream, null);
                    parseXMLAndStoreIt(myparser);
                    stream.close();
                } catch (Exception e) {
                    Log.e("HandleXml", "fetching " + urlString + " failed : " + e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    // Clearing the flag in finally releases a polling caller after success and
                    // after any exception alike.
                    parsingComplete = false;
                }
            }
        });
        thread.start();
    }
}
