/*
 * Robolectric tests for daily cleaning records. DailyCleaning stores a status and remarks for the
 * flat named in the intent. Two report paths show one picked day's rows: residents go from
 * CleaningDetails to Cleaner, and the team goes from CleaningDetails1 to Cleaner1. Class-level
 * setup seeds daily_cleaning rows whose userids begin with cl-, deleting earlier ones first so
 * reruns repeat. Helpers drive each screen's widgets, then read back the started intent, the
 * latest toast, the stored row or the report's table.
 */
package com.jalrera.golfville;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CleaningTest {

    @BeforeClass
    public static void rows() throws Exception {
        StandIns.start();
        StandIns.sql("delete from daily_cleaning where userid like 'cl-%'");
        // Only the two 1999-03-05 rows belong to the picked day. The 03-04 23:59 and 03-06 00:00
        // rows sit just past its edges, and 1999-05-03 swaps day and month, so a report that read
        // the date in the wrong order or by a loose range would list extra rows.
        StandIns.sql("insert into daily_cleaning values ('Q','7202','1999-03-05 23:30','cl-a','Not Ok','dusty stairs'),"
                + "('P','7201','1999-03-05 08:00','cl-b','Ok',''),('P','7203','1999-03-06 00:00','cl-c','Ok',''),"
                + "('P','7204','1999-05-03 10:00','cl-d','Ok',''),('P','7205','1999-03-04 23:59','cl-e','Ok','')");
    }

    private static Intent resident(String userid) {
        return new Intent().putExtra("userid", userid).putExtra("tower", "P").putExtra("flatno", "7210");
    }

    /**
     * The tests below expect spinner index 0 to be stored as Ok and index 1 as Not Ok; clicking
     * R.id.N submits.
     */
    private static DailyCleaning register(String userid, int status, String remarks) {
        DailyCleaning screen = Robolectric.buildActivity(DailyCleaning.class, resident(userid)).setup().get();
        ((Spinner) screen.findViewById(R.id.spinner1)).setSelection(status);
        ((EditText) screen.findViewById(R.id.editText3)).setText(remarks);
        screen.findViewById(R.id.N).performClick();
        return screen;
    }

    /**
     * Casting the timestamp to a date lets it be compared with LocalDate.now(). Returns null when
     * no row exists, which the refusal tests use to prove nothing was stored.
     */
    private static List<String> stored(String userid) throws Exception {
        List<List<String>> rows = StandIns.rows("select tower, flatno, cast([date] as date), status, remarks"
                + " from daily_cleaning where userid = ?", userid);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * DatePicker months count from zero, so month 2 picks 5 March 1999. The intent returned is
     * whatever clicking button1 started.
     */
    private static Intent pick(Activity picker) {
        ((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(1999, 2, 5);
        picker.findViewById(R.id.button1).performClick();
        return shadowOf(picker).getNextStartedActivity();
    }

    /**
     * Row 0 of the table is the header and is skipped. The remaining rows are serially numbered,
     * ordered by time and upper-cased, with timestamps ending in .0.
     */
    private static void assertPickedDaysRows(Activity report) {
        assertEquals("Cleaning Report : 3/5/1999", ((TextView) report.findViewById(R.id.textView1)).getText());
        List<List<String>> rows = StandIns.table(report);
        assertEquals(Arrays.asList(
                Arrays.asList("1", "P", "7201", "OK", "", "1999-03-05 08:00:00.0"),
                Arrays.asList("2", "Q", "7202", "NOT OK", "DUSTY STAIRS", "1999-03-05 23:30:00.0")), rows.subList(1, rows.size()));
    }

    @Test
    public void okIsRegisteredForTheFlat() throws Exception {
        Intent home = shadowOf(register("cl-ok", 0, "")).getNextStartedActivity();
        assertEquals(Arrays.asList("P", "7210", LocalDate.now().toString(), "Ok", ""), stored("cl-ok"));
        assertEquals("Submitted Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(Main2Activity.class.getName(), home.getComponent().getClassName());
        assertEquals("cl-ok", home.getStringExtra("userid"));
        assertEquals("P", home.getStringExtra("tower"));
        assertEquals("7210", home.getStringExtra("flatno"));
    }

    @Test
    public void notOkNeedsRemarks() throws Exception {
        // Not Ok with empty remarks must start nothing, show the toast and store nothing. The same
        // choice with remarks then stores them as typed.
        assertEquals(null, shadowOf(register("cl-bare", 1, "")).getNextStartedActivity());
        assertEquals("Remarks is mandatory for Cleaning Status - Not Ok", ShadowToast.getTextOfLatestToast());
        assertEquals(null, stored("cl-bare"));
        register("cl-notok", 1, "bins full");
        assertEquals(Arrays.asList("P", "7210", LocalDate.now().toString(), "Not Ok", "bins full"), stored("cl-notok"));
    }

    @Test
    public void refusedRegisterIsReportedAndNothingStored() throws Exception {
        // A 501-character remark makes the insert fail. The screen reports the failure with the
        // connection toast instead of moving on.
        assertEquals(null, shadowOf(register("cl-long", 0, new String(new char[501]).replace('\0', 'x'))).getNextStartedActivity());
        assertEquals("Please check internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals(null, stored("cl-long"));
    }

    /**
     * Waits half a second before counting database sessions, so that connections the screen has
     * released are no longer counted.
     */
    private static int sessions() throws Exception {
        Thread.sleep(500);
        return Integer.parseInt(StandIns.rows("select count(*) from INFORMATION_SCHEMA.SESSIONS").get(0).get(0));
    }

    @Test
    public void registerWithoutRemarksClosesItsConnection() throws Exception {
        int before = sessions();
        register("cl-bare2", 1, "");
        assertEquals(true, sessions() <= before);
    }

    @Test
    public void reportsListRowsWithEmptyColumns() throws Exception {
        // A null remark and a null status must each show as an empty cell on both report screens.
        StandIns.sql("insert into daily_cleaning values ('S','7301','1999-04-07 09:00','cl-n1','Ok',null),"
                + "('S','7302','1999-04-07 10:00','cl-n2',null,'wet floor')");
        Intent report = new Intent().putExtra("abc", "4/7/1999").putExtra("def", "7/4/1999");
        for (Class<? extends Activity> screen : Arrays.asList(Cleaner.class, Cleaner1.class)) {
            List<List<String>> rows = StandIns.table(Robolectric.buildActivity(screen, report).setup().get());
            assertEquals(Arrays.asList(
                    Arrays.asList("1", "S", "7301", "OK", "", "1999-04-07 09:00:00.0"),
                    Arrays.asList("2", "S", "7302", "", "WET FLOOR", "1999-04-07 10:00:00.0")), rows.subList(1, rows.size()));
        }
    }

    @Test
    public void residentsReportShowsThePickedDaysRows() {
        // The resident path carries both date orders plus the user's extras, and the started
        // intent is fed straight into Cleaner.
        Intent report = pick(Robolectric.buildActivity(CleaningDetails.class, resident("cl-r")).setup().get());
        assertEquals(Cleaner.class.getName(), report.getComponent().getClassName());
        assertEquals("3/5/1999", report.getStringExtra("abc"));
        assertEquals("5/3/1999", report.getStringExtra("def"));
        assertEquals("cl-r", report.getStringExtra("userid"));
        assertEquals("P", report.getStringExtra("tower"));
        assertEquals("7210", report.getStringExtra("flatno"));
        assertPickedDaysRows(Robolectric.buildActivity(Cleaner.class, report).setup().get());
    }

    @Test
    public void teamsReportShowsThePickedDaysRows() {
        Intent report = pick(Robolectric.buildActivity(CleaningDetails1.class).setup().get());
        assertEquals(Cleaner1.class.getName(), report.getComponent().getClassName());
        assertEquals("5/3/1999", report.getStringExtra("def"));
        assertPickedDaysRows(Robolectric.buildActivity(Cleaner1.class, report).setup().get());
    }
}
