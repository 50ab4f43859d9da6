/*
 * Robolectric tests of the visitor screens against seeded database rows. A class-wide setup
 * clears, then inserts, login, parking, repeated-visitor and visit rows for flats starting 613.
 * Each test drives the Visitor or Allvisitordetails activity through view ids, then checks toasts,
 * the next started activity, database rows and captured mails through StandIns. The submit helpers
 * fill the typed form fields and press the submit button, so cases differ only in name, flat,
 * mobile and any field typed beforehand.
 */
package com.jalrera.golfville;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.DatePicker;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VisitorTest {
    /**
     * FLAT sits in the seventh column of flat 61301's login row and TENANT in the last column of
     * flat 61302's row; the first test expects mail at both.
     */
    private static final String FLAT = "visitortest-flat@example.com", TENANT = "visitortest-tenant@example.com";

    @BeforeClass
    public static void rows() throws Exception {
        StandIns.start();
        // Rows under the same user and flat prefixes are deleted first, so the row counts asserted
        // later count only rows inserted here.
        StandIns.sql("delete from login where userid like 'vt-%'");
        StandIns.sql("delete from parkingdetails where flatno like '613%'");
        StandIns.sql("delete from visitorrepeated where flatno like '613%'");
        StandIns.sql("delete from visitormanagement where flatno like '613%'");
        StandIns.sql("insert into login values ('vt-a','pw','V','61301',1,'9000061301','" + FLAT + "','','','A',''),"
                + "('vt-b','pw','V','61302',1,'9000061302','visitortest-owner@example.com','9000061322','','B','" + TENANT + "')");
        // Parking VP-613 belongs to flat 61302, so a guest parking there is expected to mail that
        // flat's tenant address.
        StandIns.sql("insert into parkingdetails values ('61302','VP-613')");
        // Ravi is the only repeated visitor with mobile 9861300001, the number the first test
        // searches for.
        StandIns.sql("insert into visitorrepeated values ('Ravi','MG Road','61301','Delivery','2018-11-20 10:00:00','9861300001','KA01')");
        // Two visits fall on 2018-11-23 and one on the 24th; the report test expects only the two
        // from the 23rd.
        StandIns.sql("insert into visitormanagement values "
                + "('Sunil','Park Street','61301','Plumber','2018-11-23 09:15:00','9861300002','','','P-1'),"
                + "('Geeta','Lake Road','61302','Tutor','2018-11-23 18:40:00','9861300003','KA02','',''),"
                + "('Mohan','Hill Road','61302','Guest','2018-11-24 11:00:00','9861300004','','','')");
    }

    private static Visitor visitor() {
        return Robolectric.buildActivity(Visitor.class).setup().get();
    }

    private static Visitor submit(String name, String flat, String mobile) {
        return submit(visitor(), name, flat, mobile);
    }

    /**
     * Address and purpose are fixed, so a visit saved here has purpose Courier; the car number
     * (editText7) and parking (editText9) fields keep whatever was typed before the call.
     */
    private static Visitor submit(Visitor v, String name, String flat, String mobile) {
        StandIns.type(v, R.id.editText, name);
        StandIns.type(v, R.id.editText2, "Ring Road");
        StandIns.type(v, R.id.editText3, flat);
        StandIns.type(v, R.id.editText4, "Courier");
        StandIns.type(v, R.id.editText6, mobile);
        v.findViewById(R.id.N).performClick();
        return v;
    }

    @Test
    public void searchFillsTheFormAndSubmitRecordsTheVisitAndMailsFlatAndParkingOwner() throws Exception {
        Visitor v = visitor();
        // Searching by mobile through button M is expected to copy the visitorrepeated row for
        // this number into the form.
        StandIns.type(v, R.id.editText8, "9861300001");
        v.findViewById(R.id.M).performClick();
        assertEquals("Ravi", StandIns.text(v, R.id.editText));
        assertEquals("61301", StandIns.text(v, R.id.editText3));
        assertEquals("Delivery", StandIns.text(v, R.id.editText4));
        assertEquals("9861300001", StandIns.text(v, R.id.editText6));
        assertEquals("KA01", StandIns.text(v, R.id.editText7));
        StandIns.type(v, R.id.editText9, "VP-613");
        v.findViewById(R.id.N).performClick();
        assertEquals("Submitted Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(Visitormanagement.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
        assertEquals("[[Ravi, 61301, KA01, VP-613]]", StandIns.rows(
                "select name, flatno, carparkingno, parkingno from visitormanagement where mobile = '9861300001'").toString());
        // A visitor already in visitorrepeated must not get a second row for the same mobile.
        assertEquals(1, StandIns.rows("select * from visitorrepeated where mobile = '9861300001'").size());
        assertEquals("AGV : Dear Sir, Your guest Mr/Ms Ravi has come to visit you for purpose Delivery", StandIns.mails(FLAT).get(0));
        // Parking VP-613 maps to flat 61302, so this mail goes to that flat's tenant and names the
        // visited flat 61301.
        assertEquals("AGV : Dear Sir, I am guest of flat no 61301 and has parked my car at you parking VP-613.My mobile no is 9861300001",
                StandIns.mails(TENANT).get(0));

        // Flat 61303 has no login row, yet the visit is expected to succeed and the new visitor to
        // be stored with the helper's purpose.
        submit("Farah", "61303", "9861300005");
        assertEquals("Submitted Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("[[Farah, 61303, Courier]]",
                StandIns.rows("select name, flatno, purpose from visitorrepeated where mobile = '9861300005'").toString());
    }

    @Test
    public void submitForFlatsWithNullEmailsStillRecordsTheVisit() throws Exception {
        // Flat 61304 has a null last column; flat 61305 has both mail columns null and owns
        // parking VP-615, so one submit meets nulls on both mail paths.
        StandIns.sql("insert into login values ('vt-n','pw','V','61304',1,'','visitortest-null@example.com','','','N',null),"
                + "('vt-p','pw','V','61305',1,'',null,'','','P',null)");
        StandIns.sql("insert into parkingdetails values ('61305','VP-615')");
        Visitor v = visitor();
        StandIns.type(v, R.id.editText9, "VP-615");
        submit(v, "Kiran", "61304", "9861300007");
        assertEquals("Submitted Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(1, StandIns.rows("select * from visitorrepeated where mobile = '9861300007'").size());
        assertEquals("AGV : Dear Sir, Your guest Mr/Ms Kiran has come to visit you for purpose Courier",
                StandIns.mails("visitortest-null@example.com").get(0));
    }

    @Test
    public void searchAndSubmitCheckTheMobileAndFlat() throws Exception {
        Visitor v = visitor();
        v.findViewById(R.id.M).performClick();
        assertEquals("Please fill Mobile no before Searching", ShadowToast.getTextOfLatestToast());
        // Eleven digits fail the length check, unlike the unknown ten-digit number next, which
        // passes it and finds no row.
        StandIns.type(v, R.id.editText8, "98613000011");
        v.findViewById(R.id.M).performClick();
        assertEquals("Mobile No is incorrect", ShadowToast.getTextOfLatestToast());
        StandIns.type(v, R.id.editText8, "9861300099");
        v.findViewById(R.id.M).performClick();
        assertEquals("Record doesn't exist for user", ShadowToast.getTextOfLatestToast());
        // Each rejected submit must start no activity: an empty name, a six-digit flat, then a
        // mobile holding a letter.
        assertNull(shadowOf(submit("", "61301", "9861300006")).getNextStartedActivity());
        assertEquals("Please fill all the mandatory fields", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(submit("Farah", "613011", "9861300006")).getNextStartedActivity());
        assertEquals("Flat No is incorrect", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(submit("Farah", "61301", "986130000x")).getNextStartedActivity());
        assertEquals("Mobile No is incorrect", ShadowToast.getTextOfLatestToast());
        assertEquals(0, StandIns.rows("select * from visitormanagement where mobile = '9861300006'").size());
    }

    @Test
    public void allvisitorShowsThePickedDatesVisitors() {
        Allvisitordetails details = Robolectric.buildActivity(Allvisitordetails.class).setup().get();
        ((DatePicker) details.findViewById(R.id.datePicker1)).updateDate(2018, 10, 23);
        details.findViewById(R.id.button1).performClick();
        Intent day = shadowOf(details).getNextStartedActivity();
        assertEquals(Allvisitor.class.getName(), day.getComponent().getClassName());
        assertEquals("11/23/2018", day.getStringExtra("abc"));
        Allvisitor report = Robolectric.buildActivity(Allvisitor.class, day).setup().get();
        assertEquals("Visitor Report : 23/11/2018", ((TextView) report.findViewById(R.id.textView1)).getText().toString());
        TableLayout table = report.findViewById(R.id.table);
        // The child before the data rows plus the two visits of 23 November; Mohan's visit on the
        // 24th is left out.
        assertEquals(3, table.getChildCount());
        // Geeta's 18:40 visit is expected in the first data row ahead of Sunil's 09:15 one,
        // upper-cased, with column 0 as the row number and the time carrying a ".0" fraction.
        String[] first = {"1", "GEETA", "LAKE ROAD", "61302", "TUTOR", "2018-11-23 18:40:00.0", "9861300003", "KA02", ""};
        for (int c = 0; c < first.length; c++) {
            assertEquals(first[c], ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(c)).getText().toString());
        }
        assertEquals("SUNIL", ((TextView) ((TableRow) table.getChildAt(2)).getChildAt(1)).getText().toString());
    }
}
