/*
 * Exercises the maid screens against seeded rows: entry of maid codes, the code lists, the day
 * reports, exit times and maid enrolment with mail to the flats. Setup seeds three tower M logins
 * once per class. Before each test it resets the maid tables for those flats and numbers 1001 to
 * 1099 and inserts three registered maids, four visits and code lists for two flats. Tests open
 * screens with userid, tower and flatno extras and click buttons. They then assert toasts, table
 * cells, started intents, database rows read through StandIns.rows and mail subjects read through
 * StandIns.mails.
 */
package com.jalrera.golfville;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MaidTest {
    /**
     * A is the owner email of flat 61201 and T the tenant email of flat 61202. The submit test
     * expects a mail in each inbox.
     */
    private static final String A = "maidtest-a@example.com", T = "maidtest-tenant@example.com";

    @BeforeClass
    public static void logins() throws Exception {
        StandIns.start();
        StandIns.sql("delete from login where userid like 'mt-%'");
        // The eighth and eleventh columns hold the tenant mobile and the tenant email, and only
        // mt-b has them filled.
        StandIns.sql("insert into login values ('mt-a','pw','M','61201',1,'9000061201','" + A + "','','','A',''),"
                + "('mt-b','pw','M','61202',1,'9000061202','maidtest-b@example.com','9000061222','','B','" + T + "'),"
                + "('mt-c','pw','M','61203',1,'9000061203','maidtest-c@example.com','','','C','')");
    }

    @Before
    public void maids() throws Exception {
        // The whole maidrepeated2 table is cleared because Get New Maid No is expected to offer
        // one above the highest number in it. With 1001 to 1003 seeded it offers 1004, and on an
        // empty table it offers 1001.
        StandIns.sql("delete from maidrepeated2");
        StandIns.sql("delete from maid2 where maid_id between 1001 and 1099");
        StandIns.sql("delete from maidnotification where flatno in ('61201','61202','61203')");
        // Maid 1003's address column holds a ten-digit number, which gives maidcode's clickable
        // cell something to dial.
        StandIns.sql("insert into maidrepeated2 values (1001,'Asha','Sector 5','61201','2019-01-05 09:00:00','9811100001'),"
                + "(1002,'Radha Krishnan','Sector 9','61202','2019-01-06 09:00:00','9811100002'),"
                + "(1003,'Meena','9876543210','61203','2019-01-07 09:00:00','9811100003')");
        // On 2019-03-07 maid 1001 has an exit time and 1002 an empty one, which reads back as
        // 1900-01-01. Maid 1003 comes on 03-08 and is outside that day's report. The GETDATE row
        // gives today's exit screen exactly one maid.
        StandIns.sql("insert into maid2 values (1001,'Asha','Sector 5','61201','2019-03-07 09:00:00','9811100001','2019-03-07 17:30:00'),"
                + "(1002,'Radha Krishnan','Sector 9','61202','2019-03-07 10:00:00','9811100002',''),"
                + "(1003,'Meena','9876543210','61203','2019-03-08 10:00:00','9811100003',''),"
                + "(1002,'Radha Krishnan','Sector 9','61202',GETDATE(),'9811100002','')");
        // Each row is flat, first maid code, second maid code. Maid 1001 appears in both flats'
        // lists, so an entry by 1001 mails both flats.
        StandIns.sql("insert into maidnotification values ('61201','1001','1002'),('61202','1003','1001')");
    }

    /**
     * The screens read the login context from these extras. Tower is fixed to M to match the
     * seeded logins.
     */
    private static <A extends Activity> A open(Class<A> screen, String userid, String flatno) {
        Intent intent = new Intent().putExtra("userid", userid).putExtra("tower", "M").putExtra("flatno", flatno);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Row 0 of the table is the header, so data rows start at index 1.
     */
    private static TextView cell(Activity a, int row, int column) {
        return (TextView) ((TableRow) ((TableLayout) a.findViewById(R.id.table)).getChildAt(row)).getChildAt(column);
    }

    /**
     * Fills the enrolment form with a fixed address and submits it. The caller checks the
     * resulting toast or started intent.
     */
    private static Maid maid(String no, String name, String flat) {
        Maid maid = Robolectric.buildActivity(Maid.class).setup().get();
        StandIns.type(maid, R.id.editText6, no);
        StandIns.type(maid, R.id.editText, name);
        StandIns.type(maid, R.id.editText2, "Sector 7");
        StandIns.type(maid, R.id.editText3, flat);
        maid.findViewById(R.id.N).performClick();
        return maid;
    }

    @Test
    public void maidentrySavesCodesAndItsListButtonOpensTheMaidList() throws Exception {
        maidentry entry = open(maidentry.class, "mt-c", "61203");
        StandIns.type(entry, R.id.editText, "1001");
        StandIns.type(entry, R.id.editText1, "1003");
        entry.findViewById(R.id.N).performClick();
        assertEquals("Maidcode updated successfully", ShadowToast.getTextOfLatestToast());
        // Flat 61203 had no maidnotification row, so this save has to create one.
        assertEquals("[[1001, 1003]]", StandIns.rows("select maidno, maid2 from maidnotification where flatno = '61203'").toString());
        entry.findViewById(R.id.M).performClick();
        Intent list = shadowOf(entry).getNextStartedActivity();
        assertEquals(maidcode1.class.getName(), list.getComponent().getClassName());
        assertEquals("61203", list.getStringExtra("flatno"));
        maidcode1 codes = Robolectric.buildActivity(maidcode1.class, list).setup().get();
        // The table holds a header plus the three registered maids. The assertions expect 1003 in
        // row 1 and 1002 in row 2, with names upper-cased.
        assertEquals(4, ((TableLayout) codes.findViewById(R.id.table)).getChildCount());
        assertEquals("1003", cell(codes, 1, 1).getText().toString());
        assertEquals("RADHA KRISHNAN", cell(codes, 2, 2).getText().toString());
    }

    @Test
    public void maidentryRefusesSameOrUnchangedCodesAndUpdatesASavedRow() throws Exception {
        maidentry entry = open(maidentry.class, "mt-a", "61201");
        // The screen opens showing the flat's saved codes, so saving them unchanged is refused.
        assertEquals("1001", StandIns.text(entry, R.id.editText));
        assertEquals("1002", StandIns.text(entry, R.id.editText1));
        entry.findViewById(R.id.N).performClick();
        assertEquals("The value is already saved", ShadowToast.getTextOfLatestToast());
        StandIns.type(entry, R.id.editText1, "1001");
        entry.findViewById(R.id.N).performClick();
        assertEquals("Both the maid codes are same", ShadowToast.getTextOfLatestToast());
        StandIns.type(entry, R.id.editText1, "1003");
        entry.findViewById(R.id.N).performClick();
        assertEquals("Maidcode updated successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("[[1001, 1003]]", StandIns.rows("select maidno, maid2 from maidnotification where flatno = '61201'").toString());
    }

    @Test
    public void maidcode1ListsARowWithNullColumnsAndTheRowsAfterIt() throws Exception {
        // A maid with null address, date and mobile must show empty cells without cutting off the
        // rows after it. The result is five children with ASHA in the last row.
        StandIns.sql("insert into maidrepeated2 values (1004,'Lata',null,'61203',null,null)");
        maidcode1 codes = open(maidcode1.class, "mt-c", "61203");
        assertEquals(5, ((TableLayout) codes.findViewById(R.id.table)).getChildCount());
        assertEquals("", cell(codes, 1, 3).getText().toString());
        assertEquals("ASHA", cell(codes, 4, 2).getText().toString());
    }

    @Test
    public void maidreportShowsThePickedDatesMaids() {
        maidreport report = open(maidreport.class, "mt-a", "61201");
        ((DatePicker) report.findViewById(R.id.datePicker1)).updateDate(2019, 2, 7);
        report.findViewById(R.id.button1).performClick();
        Intent day = shadowOf(report).getNextStartedActivity();
        assertEquals(maidreport1.class.getName(), day.getComponent().getClassName());
        assertEquals("3/7/2019", day.getStringExtra("abc"));
        assertEquals("7/3/2019", day.getStringExtra("def"));
        maidreport1 list = Robolectric.buildActivity(maidreport1.class, day).setup().get();
        // The report shows a header plus maid 1002 and maid 1001, the two visits of 7 March.
        // Timestamps read back with a trailing .0.
        assertEquals(3, ((TableLayout) list.findViewById(R.id.table)).getChildCount());
        assertEquals("1002", cell(list, 1, 0).getText().toString());
        assertEquals("ASHA", cell(list, 2, 1).getText().toString());
        assertEquals("2019-03-07 09:00:00.0", cell(list, 2, 4).getText().toString());
        assertEquals("2019-03-07 17:30:00.0", cell(list, 2, 5).getText().toString());
    }

    /**
     * These are the extras maidreport sends for 7 March 2019, so the report screens can be built
     * directly.
     */
    private static final Intent DAY = new Intent().putExtra("abc", "3/7/2019").putExtra("def", "7/3/2019");

    private static void lata() throws Exception {
        // Adds a 7 March visit whose mobile and exit are NULL rather than empty strings.
        StandIns.sql("insert into maid2 values (1010,'Lata','Sector 2','61203','2019-03-07 11:00:00',NULL,NULL)");
    }

    @Test
    public void maidreportsListARowWithoutMobileOrExitAndTheRowsAfterIt() throws Exception {
        lata();
        maidreport1 list = Robolectric.buildActivity(maidreport1.class, DAY).setup().get();
        // The NULL exit shows as an empty last cell. Four rows are the header plus that day's
        // three visits, and maidreport2 lists the same count.
        assertEquals("[1010, LATA, SECTOR 2, 61203, 2019-03-07 11:00:00.0, ]", StandIns.table(list).get(1).toString());
        assertEquals(4, StandIns.table(list).size());
        assertEquals(4, StandIns.table(Robolectric.buildActivity(maidreport2.class, DAY).setup().get()).size());
    }

    @Test
    public void maidExitIsStoredForAMaidWithoutExitTime() throws Exception {
        lata();
        maidreport2 report = Robolectric.buildActivity(maidreport2.class, DAY).setup().get();
        // In maidreport2, clicking the entry-time column of a row stores that row's exit time.
        cell(report, 1, 4).performClick();
        assertEquals("Exit Time entered successfully", ShadowToast.getTextOfLatestToast());
        // Comparing against a 2000 date excludes both NULL and the 1900-01-01 default, so only a
        // stored exit time counts.
        assertEquals(1, StandIns.rows("select * from maid2 where maid_id = 1010 and exitdate > '2000-01-01'").size());
    }

    @Test
    public void maidSearchNewNumberAndSubmitRecordEntryAndMailTheFlats() throws Exception {
        Maid maid = Robolectric.buildActivity(Maid.class).setup().get();
        StandIns.type(maid, R.id.editText8, "1001");
        // Searching by number copies the registered maid's fields, mobile included, into the form.
        maid.findViewById(R.id.M).performClick();
        assertEquals("1001", StandIns.text(maid, R.id.editText6));
        assertEquals("Asha", StandIns.text(maid, R.id.editText));
        assertEquals("61201", StandIns.text(maid, R.id.editText3));
        assertEquals("9811100001", StandIns.text(maid, R.id.editText16));
        maid.findViewById(R.id.N).performClick();
        assertEquals("Submitted Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(Visitormanagement.class.getName(), shadowOf(maid).getNextStartedActivity().getComponent().getClassName());
        // Submitting records a second visit for 1001 but no second registration, then opens the
        // guard screen.
        assertEquals(2, StandIns.rows("select * from maid2 where maid_id = 1001").size());
        assertEquals(1, StandIns.rows("select * from maidrepeated2 where maid_id = 1001").size());
        String subject = "SR : Dear Sir/Mam, Your maid Asha has entered Sunrise Residency Flat No 61201";
        // Flat 61201 lists 1001 first and flat 61202 lists it second, so the owner of one flat and
        // the tenant of the other both get the subject above.
        assertEquals(subject, StandIns.mails(A).get(0));
        assertEquals(subject, StandIns.mails(T).get(0));

        Maid next = Robolectric.buildActivity(Maid.class).setup().get();
        next.findViewById(R.id.G).performClick();
        // The offered number is 1004, one above the highest registered number, 1003.
        assertEquals("1004", StandIns.text(next, R.id.editText6));
        maid("1004", "Kamala", "61203");
        assertEquals("[[Kamala, 61203]]", StandIns.rows("select name, flatno from maidrepeated2 where maid_id = 1004").toString());
        assertEquals(1, StandIns.rows("select * from maid2 where maid_id = 1004").size());
    }

    @Test
    public void maidNumbersAreFourDigitsAndOnlyAnExistingOrTheNextFreeOne() throws Exception {
        Maid search = Robolectric.buildActivity(Maid.class).setup().get();
        search.findViewById(R.id.M).performClick();
        assertEquals("Please fill Maid no before Searching", ShadowToast.getTextOfLatestToast());
        StandIns.type(search, R.id.editText8, "10a1");
        search.findViewById(R.id.M).performClick();
        assertEquals("Maid No is incorrect", ShadowToast.getTextOfLatestToast());
        StandIns.type(search, R.id.editText8, "1099");
        search.findViewById(R.id.M).performClick();
        assertEquals("Record doesn't exist for user", ShadowToast.getTextOfLatestToast());
        // Maid numbers must be four digits. An unregistered number is accepted only when it is the
        // next free one, so 1005 is refused while 1004 is due.
        maid("10004", "Kamala", "61203");
        assertEquals("Maid No is incorrect", ShadowToast.getTextOfLatestToast());
        maid("1005", "Kamala", "61203");
        assertEquals("Please click Get New Maid No button for enrolling new maid", ShadowToast.getTextOfLatestToast());
        maid("1004", "Kamala", "61");
        assertEquals("Flat No is incorrect", ShadowToast.getTextOfLatestToast());
        // An empty name stops the submit without starting a screen. None of these attempts records
        // a visit.
        assertNull(shadowOf(maid("1004", "", "61203")).getNextStartedActivity());
        assertEquals("Please fill all the mandatory fields", ShadowToast.getTextOfLatestToast());
        assertEquals(0, StandIns.rows("select * from maid2 where maid_id in (1004, 1005)").size());

        // With no registered maids left, the first number offered is 1001.
        StandIns.sql("delete from maidrepeated2");
        Maid first = Robolectric.buildActivity(Maid.class).setup().get();
        first.findViewById(R.id.G).performClick();
        assertEquals("1001", StandIns.text(first, R.id.editText6));
    }

    @Test
    public void maidSubmitMailsAFlatWhoseTenantEmailIsNull() throws Exception {
        // Flat 61203 loses its tenant email and takes over 61202's code list, which starts with
        // 1003. Meena's entry must still reach the owner's inbox.
        StandIns.sql("update login set tenant_email = null where userid = 'mt-c'");
        StandIns.sql("update maidnotification set flatno = '61203' where flatno = '61202'");
        Maid maid = maid("1003", "Meena Devi", "61203");
        assertEquals(Visitormanagement.class.getName(), shadowOf(maid).getNextStartedActivity().getComponent().getClassName());
        String subject = "SR : Dear Sir/Mam, Your maid Meena Devi has entered Sunrise Residency Flat No 61203";
        assertEquals(subject, StandIns.mails("maidtest-c@example.com").get(0));
    }

    @Test
    public void maidcodeDialsTheTenDigitTextOfTheClickedCell() {
        maidcode codes = Robolectric.buildActivity(maidcode.class).setup().get();
        // Opened without extras, the list holds every registered maid. Row 1 is maid 1003, whose
        // flat column reads 61203.
        assertEquals(4, ((TableLayout) codes.findViewById(R.id.table)).getChildCount());
        assertEquals("61203", cell(codes, 1, 4).getText().toString());
        // The four-digit maid number does not dial, while the ten-digit address cell produces an
        // ACTION_DIAL intent.
        cell(codes, 1, 1).performClick();
        assertNull(shadowOf(codes).getNextStartedActivity());
        cell(codes, 1, 3).performClick();
        Intent dial = shadowOf(codes).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9876543210", dial.getData().toString());
        // maid 1002's name cell gets the id of maid 1003's address cell (row + lengths); its own text is read
        cell(codes, 2, 2).performClick();
        // The name text is not a ten-digit number, so nothing is dialled.
        assertNull(shadowOf(codes).getNextStartedActivity());
    }

    @Test
    public void maidExitIsStoredOnTheFirstClickOnly() throws Exception {
        Visitormanagement guard = Robolectric.buildActivity(Visitormanagement.class).setup().get();
        guard.findViewById(R.id.btnMaidExit).performClick();
        // The guard's exit button opens maidreport2 for today, which shows a header plus the
        // GETDATE visit only.
        maidreport2 report = Robolectric.buildActivity(maidreport2.class, shadowOf(guard).getNextStartedActivity()).setup().get();
        assertEquals(2, ((TableLayout) report.findViewById(R.id.table)).getChildCount());
        assertEquals("1900-01-01 00:00:00.0", cell(report, 1, 5).getText().toString());
        // Clicking the exit cell shows no toast. The entry-time cell is the one that stores the
        // exit.
        cell(report, 1, 5).performClick();
        assertEquals(0, ShadowToast.shownToastCount());
        cell(report, 1, 4).performClick();
        assertEquals("Exit Time entered successfully", ShadowToast.getTextOfLatestToast());
        String stored = "select exitdate from maid2 where maid_id = 1002 and exitdate > '2000-01-01'";
        // The stored exit is kept so the second click can be shown to leave it unchanged.
        String exit = StandIns.rows(stored).get(0).get(0);
        // A second click on a row that already has an exit shows no new toast and keeps the first
        // time.
        cell(report, 1, 4).performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("[[" + exit + "]]", StandIns.rows(stored).toString());
    }
}
