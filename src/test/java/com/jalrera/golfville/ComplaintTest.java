/*
 * Robolectric tests for the complaint lifecycle. NewComplaint lodges a numbered complaint, records
 * its details as the first comment, and mails the flat and the maintenance team.
 * PreviousComplaints and Opencomplaints list complaints and open one. Complaintaction for
 * residents and staffcomplaintaction for the team close a complaint only with a changed status, a
 * solution and the matching happy code. Seeded login rows give flats with and without a tenant
 * email, plus one team user. Tests share the tables, so each resets the complaint ids it uses and
 * gives the team user a fresh address before checking mail.
 */
package com.jalrera.golfville;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ComplaintTest {

    @BeforeClass
    public static void rows() throws Exception {
        StandIns.start();
        StandIns.sql("delete from login where userid like 'ct-%'");
        // The last column is the tenant email: set for 4702 and 4704, empty for 4701 and 4703, and
        // null for 4705 and 4706. The tests expect mail to go to the tenant address when present
        // and otherwise to the flat's own address.
        StandIns.sql("insert into login values ('ct-res1','pw','Q','4701',1,'9400000001','ct-flat1@example.com','','','Res1',''),"
                + "('ct-res2','pw','Q','4702',1,'9400000002','ct-owner2@example.com','','','Res2','ct-tenant2@example.com'),"
                + "('ct-res3','pw','Q','4703',1,'9400000003','ct-flat3@example.com','','','Res3',''),"
                + "('ct-res4','pw','Q','4704',1,'9400000004','ct-owner4@example.com','','','Res4','ct-tenant4@example.com'),"
                + "('ct-res5','pw','Q','4705',1,'9400000005','ct-flat5@example.com','','','Res5',null),"
                + "('ct-res6','pw','Q','4706',1,'9400000006','ct-flat6@example.com','','','Res6',null),"
                + "('ct-team','pw','','',3,'9400000009','ct-team@example.com','','','Team','')");
    }

    private static Intent extras(Class<?> screen, String userid, String flatno) {
        return new Intent().setClassName("com.jalrera.golfville", screen.getName())
                .putExtra("userid", userid).putExtra("tower", "Q").putExtra("flatno", flatno);
    }

    /**
     * Points the ct-team user's email at an address unique to the tag, so each test reads a
     * mailbox that no other test writes to.
     */
    private static String team(String tag) throws Exception {
        String address = "ct-team-" + tag + "@example.com";
        StandIns.sql("update login set email = ? where userid = 'ct-team'", address);
        return address;
    }

    /**
     * Deletes the id's complaint and comments first, so repeated calls, as in the loops, reset it
     * to a fresh row with the given flat, status and happy code. The row is always an Electrician
     * Fan Issue raised at 2024-03-05 10:00.
     */
    private static void complaint(int id, String flatno, String status, int happycode) throws Exception {
        StandIns.sql("delete from new_complaint1 where complaint_id = ?", id);
        StandIns.sql("delete from allcomments where complaint_id = ?", id);
        StandIns.sql("insert into new_complaint1 values (?,'Electrician','ct desc " + id + "','2024-03-05 10:00:00',?,?,'',?,'','Fan Issue')",
                id, flatno, status, happycode);
    }

    /**
     * A closure year of 1900 marks a complaint that is not closed, as closingRules expects.
     */
    private static List<String> row(int id) throws Exception {
        return StandIns.rows("select status, solution, year(closure_date) from new_complaint1 where complaint_id = ?", id).get(0);
    }

    private static List<List<String>> comments(int id) throws Exception {
        return StandIns.rows("select allcomments, commentby from allcomments where complaint_id = ?", id);
    }

    /**
     * Idling the main looper after each spinner selection lets the selection listener run before
     * the next field is set. For example, type 1 with subtype 2 is stored as Plumber and Equipment
     * Issue.
     */
    private static Activity lodge(String flatno, int type, int subtype, String details) {
        NewComplaint a = Robolectric.buildActivity(NewComplaint.class, extras(NewComplaint.class, "ct-res", flatno)).setup().get();
        ((Spinner) a.findViewById(R.id.spinner1)).setSelection(type);
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) a.findViewById(R.id.spinner2)).setSelection(subtype);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) a.findViewById(R.id.editText2)).setText(details);
        a.findViewById(R.id.S).performClick();
        return a;
    }

    /**
     * Status index 0 leaves the complaint NEW, and index 1 asks to close it. Both text fields are
     * overwritten on each call, so one screen can be driven through several attempts.
     */
    private static void act(Activity a, int status, String solution, String happycode) {
        ((Spinner) a.findViewById(R.id.spinner1)).setSelection(status);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) a.findViewById(R.id.editText3)).setText(solution);
        ((EditText) a.findViewById(R.id.editText13)).setText(happycode);
        a.findViewById(R.id.N).performClick();
    }

    /**
     * Starts at row 1 to skip the header. Returns null when no row's first cell matches, which
     * tests use to prove a complaint is not listed.
     */
    private static TextView idCell(Activity a, String id) {
        TableLayout table = a.findViewById(R.id.table);
        for (int r = 1; r < table.getChildCount(); r++) {
            TextView cell = (TextView) ((TableRow) table.getChildAt(r)).getChildAt(0);
            if (cell != null && cell.getText().toString().equals(id)) {
                return cell;
            }
        }
        return null;
    }

    @Test
    public void lodgingAComplaintStoresItAndMailsTheFlatAndTeam() throws Exception {
        // Emptying both tables makes the new complaint the first one, numbered 1000001.
        StandIns.sql("delete from allcomments");
        StandIns.sql("delete from new_complaint1");
        String team = team("lodge");
        Activity a = lodge("4701", 1, 2, "ct tap broken");
        assertEquals("Complaint lodged and your complaint no is : 1000001", ShadowToast.getTextOfLatestToast());
        List<String> row = StandIns.rows("select complaint_type, complaint_subtype, complaint_desc, complaint_by, status, happycode"
                + " from new_complaint1 where complaint_id = 1000001").get(0);
        assertEquals(Arrays.asList("Plumber", "Equipment Issue", "ct tap broken", "4701", "NEW"), row.subList(0, 5));
        // The happy code is generated, so only its range is checked.
        assertTrue(Integer.parseInt(row.get(5)) < 1000000);
        assertEquals(Arrays.asList(Arrays.asList("ct tap broken", "Flat Resident")), comments(1000001));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("4701", next.getStringExtra("flatno"));
        assertEquals("ct-res", next.getStringExtra("userid"));
        String subject = "AGV : Flat no - 4701 new complaint # 1000001 for Plumber has been registered";
        assertEquals(Arrays.asList(subject), StandIns.mails("ct-flat1@example.com"));
        assertEquals(Arrays.asList(subject), StandIns.mails(team));
    }

    @Test
    public void numbersFollowTheHighestAndDetailsAreMandatory() throws Exception {
        StandIns.sql("delete from allcomments");
        StandIns.sql("delete from new_complaint1");
        // Numbers follow the highest id rather than the row count: with only 1000500 present, the
        // next complaint is 1000501.
        complaint(1000500, "4704", "CLOSED", 1);
        team("numbers");
        assertNotNull(shadowOf(lodge("4704", 3, 0, "ct other")).getNextStartedActivity());
        assertEquals("Complaint lodged and your complaint no is : 1000501", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("AGV : Flat no - 4704 new complaint # 1000501 for Others has been registered"),
                StandIns.mails("ct-tenant4@example.com"));
        // Empty details are refused. The count of 2 shows that the refused attempt inserted
        // nothing.
        Activity a = lodge("4704", 0, 0, "");
        assertEquals("Please fill all the mandatory fields", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("2", StandIns.rows("select count(*) from new_complaint1").get(0).get(0));
    }

    @Test
    public void previousComplaintsListsTheFlatsComplaintsAndOpensOne() throws Exception {
        // Two complaints for 4701, one of them closed with a closure date, plus one for 4702 that
        // must not appear in 4701's list.
        complaint(3000001, "4701", "NEW", 111);
        complaint(3000002, "4701", "CLOSED", 222);
        StandIns.sql("update new_complaint1 set closure_date = '2024-03-07 09:00:00' where complaint_id = 3000002");
        complaint(3000003, "4702", "NEW", 333);
        PreviousComplaints a = Robolectric.buildActivity(PreviousComplaints.class,
                extras(PreviousComplaints.class, "ct-res1", "4701")).setup().get();
        List<List<String>> rows = StandIns.table(a);
        assertEquals("COMPLAINT ID", rows.get(0).get(0));
        // The tests expect the highest id first. Columns run id, type, subtype, description,
        // raised date, status, closure date and happy code, upper-cased, with NA as the closure
        // date of an open complaint.
        assertEquals(Arrays.asList("3000002", "ELECTRICIAN", "FAN ISSUE", "CT DESC 3000002"), rows.get(1).subList(0, 4));
        assertTrue(rows.get(1).get(4).startsWith("2024-03-05"));
        assertEquals("CLOSED", rows.get(1).get(5));
        assertTrue(rows.get(1).get(6).startsWith("2024-03-07"));
        assertEquals(Arrays.asList("3000001", "NEW", "NA", "111"), Arrays.asList(rows.get(2).get(0), rows.get(2).get(5),
                rows.get(2).get(6), rows.get(2).get(7)));
        assertNull(idCell(a, "3000003"));
        ((TextView) ((TableRow) ((TableLayout) a.findViewById(R.id.table)).getChildAt(2)).getChildAt(1)).performClick();
        // Clicking a non-id cell of the row starts nothing; only the id cell opens
        // Complaintaction.
        assertNull(shadowOf(a).getNextStartedActivity());
        idCell(a, "3000001").performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Complaintaction.class.getName(), next.getComponent().getClassName());
        assertEquals("3000001", next.getStringExtra("complaintid"));
        assertEquals("ct-res1", next.getStringExtra("userid"));
        assertEquals("Q", next.getStringExtra("tower"));
        assertEquals("4701", next.getStringExtra("flatno"));
    }

    @Test
    public void residentClosesAComplaintWithTheHappyCode() throws Exception {
        complaint(3000011, "4702", "NEW", 4242);
        StandIns.sql("insert into allcomments values (3000011,'ct first note','2024-03-05 10:00:00','Flat Resident')");
        String team = team("resident");
        Activity a = Robolectric.buildActivity(Complaintaction.class,
                extras(Complaintaction.class, "ct-res2", "4702").putExtra("complaintid", "3000011")).setup().get();
        // The screen fills its fields from the row. It shows the raised date as dd-MM-yyyy and
        // each earlier comment as the author, a timestamp in brackets, then the text.
        assertEquals("3000011", StandIns.text(a, R.id.editText));
        assertEquals("4702", StandIns.text(a, R.id.editText2));
        assertEquals("Electrician", StandIns.text(a, R.id.editText11));
        assertEquals("Fan Issue", StandIns.text(a, R.id.editText20));
        assertEquals("05-03-2024", StandIns.text(a, R.id.editText12));
        assertEquals("ct desc 3000011", StandIns.text(a, R.id.editText14));
        assertTrue(StandIns.text(a, R.id.editText15).contains("Flat Resident (2024-03-05") && StandIns.text(a, R.id.editText15).endsWith(") - ct first note"));
        // The right code with a closed status and a solution closes the complaint. The status,
        // solution and a real closure year are stored, the resident returns to PreviousComplaints,
        // and the closing mail reaches the tenant and the team.
        act(a, 1, "ct fixed", "4242");
        assertEquals("Complaint closed successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("CLOSED", row(3000011).get(0));
        assertEquals("ct fixed", row(3000011).get(1));
        assertFalse("1900".equals(row(3000011).get(2)));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PreviousComplaints.class.getName(), next.getComponent().getClassName());
        assertEquals("4702", next.getStringExtra("flatno"));
        assertEquals("ct-res2", next.getStringExtra("userid"));
        String subject = "Complex : Flat No - 4702 complaint # 3000011 for Electrician has been closed";
        assertEquals(Arrays.asList(subject), StandIns.mails("ct-tenant2@example.com"));
        assertEquals(Arrays.asList(subject), StandIns.mails(team));
    }

    /**
     * Runs the refusals in order on one screen. An unchanged status is rejected even with the
     * right code, then a wrong code, then a missing solution with or without the code. A solution
     * with no code is only saved as a remark under the role name by. The complaint stays NEW and
     * unsolved with closure year 1900, and no screen opens.
     */
    private static void closingRules(Class<? extends Activity> screen, int id, String by) throws Exception {
        complaint(id, "4703", "NEW", 777);
        Activity a = Robolectric.buildActivity(screen, extras(screen, "ct-res3", "4703").putExtra("complaintid", "" + id)).setup().get();
        act(a, 0, "ct done", "777");
        assertEquals("Please change the Complaint status before closing the ticket", ShadowToast.getTextOfLatestToast());
        act(a, 1, "ct done", "778");
        assertEquals("HappyCode is incorrect", ShadowToast.getTextOfLatestToast());
        act(a, 1, "", "777");
        assertEquals("Please fill all the mandatory fields", ShadowToast.getTextOfLatestToast());
        act(a, 1, "", "");
        assertEquals("Please fill all the mandatory fields", ShadowToast.getTextOfLatestToast());
        act(a, 1, "ct looking", "");
        assertEquals("Remarks Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(Arrays.asList("ct looking", by)), comments(id));
        assertEquals(Arrays.asList("NEW", "", "1900"), row(id));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void closingRefusesNewStatusWrongCodeAndMissingFieldsAndKeepsRemarks() throws Exception {
        closingRules(Complaintaction.class, 3000021, "Flat Resident");
        closingRules(staffcomplaintaction.class, 3000041, "Maintenance Team");
    }

    @Test
    public void teamClosesAnOpenComplaint() throws Exception {
        // An open and a closed complaint for the same flat. The team list shows only the open one
        // and has a COMPLAINT BY column holding the flat number.
        complaint(3000031, "4703", "NEW", 5150);
        complaint(3000032, "4703", "CLOSED", 5151);
        String team = team("staff");
        Opencomplaints open = Robolectric.buildActivity(Opencomplaints.class).setup().get();
        assertEquals("COMPLAINT BY", StandIns.table(open).get(0).get(5));
        assertNull(idCell(open, "3000032"));
        TextView cell = idCell(open, "3000031");
        // The row index of the cell's parent locates the matching row of the parsed table, so the
        // whole row can be checked.
        List<String> cells = StandIns.table(open).get(((TableLayout) open.findViewById(R.id.table)).indexOfChild((TableRow) cell.getParent()));
        assertEquals(Arrays.asList("ELECTRICIAN", "FAN ISSUE", "CT DESC 3000031"), cells.subList(1, 4));
        assertTrue(cells.get(4).startsWith("2024-03-05"));
        assertEquals(Arrays.asList("4703", "NEW", "NA"), cells.subList(5, 8));
        cell.performClick();
        Intent next = shadowOf(open).getNextStartedActivity();
        assertEquals(staffcomplaintaction.class.getName(), next.getComponent().getClassName());
        assertEquals("3000031", next.getStringExtra("complaintid"));
        // The intent started by the list is passed straight on, so the action screen gets only
        // what the list put in it.
        Activity a = Robolectric.buildActivity(staffcomplaintaction.class, next).setup().get();
        assertEquals("4703", StandIns.text(a, R.id.editText2));
        act(a, 1, "ct replaced", "5150");
        assertEquals("Complaint closed successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("CLOSED", "ct replaced"), row(3000031).subList(0, 2));
        assertFalse("1900".equals(row(3000031).get(2)));
        // The team returns to Opencomplaints, and its mail subject differs from the one sent when
        // a resident closes a complaint.
        assertEquals(Opencomplaints.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        String subject = "Residency : Flat no - 4703 complaint # 3000031 for Electrician has been closed by Maintenance Team";
        assertEquals(Arrays.asList(subject), StandIns.mails("ct-flat3@example.com"));
        assertEquals(Arrays.asList(subject), StandIns.mails(team));
    }

    /**
     * LONG text makes the write fail, as the refusal tests expect. ACTIONS lists both closing
     * screens so each test checks them the same way.
     */
    private static final String LONG = new String(new char[1001]).replace('\0', 'x');
    private static final List<Class<? extends Activity>> ACTIONS = Arrays.asList(Complaintaction.class, staffcomplaintaction.class);

    /**
     * Opens a closing screen for flat 4705, whose tenant email is null.
     */
    private static Activity open(Class<? extends Activity> screen, int id) {
        return Robolectric.buildActivity(screen, extras(screen, "ct-res5", "4705").putExtra("complaintid", "" + id)).setup().get();
    }

    @Test
    public void lodgingForAFlatWithoutTenantEmailMailsTheFlat() throws Exception {
        team("notenant");
        assertNotNull(shadowOf(lodge("4705", 0, 0, "ct no tenant")).getNextStartedActivity());
        assertTrue(StandIns.mails("ct-flat5@example.com").get(0).startsWith("AGV : Flat no - 4705 new complaint"));
    }

    @Test
    public void closingForAFlatWithoutTenantEmailSucceeds() throws Exception {
        List<String> got = new ArrayList<>();
        for (Class<? extends Activity> s : ACTIONS) {
            complaint(3000051, "4706", "NEW", 99);
            Activity a = open(s, 3000051);
            act(a, 1, "ct fixed", "99");
            // Each screen's toast and whether it navigated are collected, so one assertion reports
            // on both screens.
            got.add(ShadowToast.getTextOfLatestToast() + " " + (shadowOf(a).getNextStartedActivity() != null));
        }
        String ok = "Complaint closed successfully true";
        assertEquals(Arrays.asList(ok, ok), got);
    }

    @Test
    public void refusedComplaintIsReportedNotLodged() throws Exception {
        String count = "select count(*) from new_complaint1";
        String before = StandIns.rows(count).get(0).get(0);
        // Overlong details make the insert fail. Comparing the count before and after proves no
        // row was added.
        Activity a = lodge("4705", 0, 0, LONG);
        assertEquals("Please check internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(before, StandIns.rows(count).get(0).get(0));
    }

    @Test
    public void refusedRemarksAndSolutionAreReportedNotSaved() throws Exception {
        List<String> got = new ArrayList<>();
        for (Class<? extends Activity> s : ACTIONS) {
            complaint(3000061, "4705", "NEW", 88);
            Activity a = open(s, 3000061);
            for (String code : Arrays.asList("", "88")) {
                // Clearing the toast first stops an earlier toast from satisfying the assertion.
                ShadowToast.reset();
                // An empty code takes the remark-only path and 88 takes the closing path. Both
                // must fail with the connection toast and save nothing.
                act(a, 1, LONG, code);
                got.add(ShadowToast.getTextOfLatestToast());
            }
            assertEquals(0, comments(3000061).size());
            assertEquals("NEW", row(3000061).get(0));
        }
        String fail = "Please check internet connection";
        assertEquals(Arrays.asList(fail, fail, fail, fail), got);
    }
}
