/*
 * Checks the resident screens: the staff and agency directory with dialling, the FAQ text, the
 * profile with its mobile-number change, and tenant contact details. Four tower R logins plus one
 * staff member and one agency, all numbered 9301, are seeded once per class. Helpers open screens
 * with userid, tower and flatno extras, find table cells by their text, walk the profile menu to
 * the mobile screen, read login columns and submit tenant details. Assertions cover dial intents,
 * toasts, navigation extras and the login columns after each save.
 */
package com.jalrera.golfville;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResidentTest {

    @BeforeClass
    public static void rows() throws Exception {
        StandIns.start();
        // Deleting before inserting lets the seed run again on a database left over from an
        // earlier run.
        StandIns.sql("delete from login where userid like 'rt-%'");
        StandIns.sql("delete from staffmember where staff_id = 9301");
        StandIns.sql("delete from agency where agency_id = 9301");
        StandIns.sql("insert into login values ('rt-me','pw','R','7401',1,'9000074011','rt-me@example.com','','','Ravi Menon',''),"
                + "('rt-bad','pw','R','7402',1,'9000074021','rt-bad@example.com','','','Bad',''),"
                + "('rt-ten','pw','R','7403',1,'9000074031','rt-ten@example.com','','','Ten',''),"
                + "('rt-half','pw','R','7404',1,'9000074041','rt-half@example.com','9000074049','','Half','rt-half-t@example.com')");
        // One staff member and one agency, each with a number, for the dial test.
        StandIns.sql("insert into staffmember values (9301,'Plumber','Rt Pipes','9811193010')");
        StandIns.sql("insert into agency values (9301,'Rt Women Helpline','1091')");
    }

    private static <T extends Activity> T open(Class<T> screen, String userid, String flatno) {
        Intent intent = new Intent().putExtra("userid", userid).putExtra("tower", "R").putExtra("flatno", flatno);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Searches depth-first and returns the first TextView whose text equals the given text, or
     * null. Any child that is not a ViewGroup is cast to TextView.
     */
    private static TextView cell(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            TextView found = child instanceof ViewGroup ? cell((ViewGroup) child, text)
                    : text.equals(((TextView) child).getText().toString()) ? (TextView) child : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Intent clickCell(Activity activity, String text) {
        // The text must be present in the table, or the click throws on null. The call returns
        // null when the click starts no screen.
        cell(activity.findViewById(R.id.table), text).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static MobileNoChange changeMobile(String userid, String flatno, String mobile) {
        Activity profile = open(NewUserRegistration.class, userid, flatno);
        // Menu item title5 on the profile starts MobileNoChange. That intent is reused to build
        // the screen, so it gets the same extras.
        shadowOf(profile).clickMenuItem(R.id.title5);
        MobileNoChange screen = Robolectric.buildActivity(MobileNoChange.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        ((EditText) screen.findViewById(R.id.editText)).setText(mobile);
        screen.findViewById(R.id.N).performClick();
        return screen;
    }

    private static String login(String column, String userid) throws Exception {
        // The column name is spliced into the SQL while the userid is bound as a parameter. The
        // first column of the first row is returned, and the call throws when no row matches.
        return StandIns.rows("select " + column + " from login where userid = ?", userid).get(0).get(0);
    }

    private static tenant saveTenant(String flatno, String mobile, String email) {
        // The userid rt matches no login. The test at 506 finds the rt-ten row of flat 7403
        // updated, so the save is matched by flat.
        tenant screen = open(tenant.class, "rt", flatno);
        ((EditText) screen.findViewById(R.id.editText)).setText(mobile);
        ((EditText) screen.findViewById(R.id.editText1)).setText(email);
        screen.findViewById(R.id.N).performClick();
        return screen;
    }

    @Test
    public void staffAndAgenciesAreListedAndANumberDials() {
        StaffProfile screen = open(StaffProfile.class, "rt-me", "7401");
        // The parent of the PLUMBER cell is its row. Column 1 holds the agency, upper-cased.
        assertEquals("RT PIPES", ((TextView) ((ViewGroup) cell(screen.findViewById(R.id.table), "PLUMBER")
                .getParent()).getChildAt(1)).getText());
        Intent dial = clickCell(screen, "9811193010");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:9811193010"), dial.getData());
        // Agency numbers dial too, while clicking an agency name starts nothing.
        assertEquals(Uri.parse("tel:1091"), clickCell(screen, "1091").getData());
        assertEquals(null, clickCell(screen, "RT WOMEN HELPLINE"));
    }

    @Test
    public void staffAndAgenciesWithEmptyColumnsAreListed() throws Exception {
        StandIns.sql("delete from staffmember where staff_id in (9400,9402)");
        StandIns.sql("delete from agency where agency_id in (9400,9402)");
        StandIns.sql("insert into staffmember values (9400,'Guard','Rt Guard',null),(9402,'Gardener','Rt Green','9811193012')");
        StandIns.sql("insert into agency values (9400,'Rt Gas',null),(9402,'Rt Police','100')");
        // Staff rows read role, name, phone and agency rows read id, name, phone. A null number
        // shows as an empty cell. containsAll ignores row order and other rows.
        List<List<String>> rows = StandIns.table(open(StaffProfile.class, "rt-me", "7401"));
        assertEquals(true, rows.containsAll(Arrays.asList(Arrays.asList("GUARD", "RT GUARD", ""),
                Arrays.asList("GARDENER", "RT GREEN", "9811193012"), Arrays.asList("9400", "RT GAS", ""), Arrays.asList("9402", "RT POLICE", "100"))));
    }

    @Test
    public void faqsShowsItsQuestions() {
        faqs screen = open(faqs.class, "rt-me", "7401");
        assertEquals("Q. Can I login using multiple android devices?", StandIns.text(screen, R.id.editText2));
        assertEquals("A. Yes", StandIns.text(screen, R.id.editText3));
        assertEquals("Q. In case I have let out my house, can the tenant also use the application?",
                StandIns.text(screen, R.id.editText14));
    }

    @Test
    public void profileShowsTheLoginAndANewMobileIsSaved() throws Exception {
        NewUserRegistration profile = open(NewUserRegistration.class, "rt-me", "7401");
        assertEquals(Arrays.asList("rt-me", "9000074011", "rt-me@example.com", "Ravi Menon", "Tower R - 7401"),
                Arrays.asList(StandIns.text(profile, R.id.userid), StandIns.text(profile, R.id.mobile), StandIns.text(profile, R.id.emailid),
                        StandIns.text(profile, R.id.name), StandIns.text(profile, R.id.flatno)));
        MobileNoChange screen = changeMobile("rt-me", "7401", "9000074019");
        // textView1 shows the mobile read when the screen opened, not the new one.
        assertEquals("9000074011", StandIns.text(screen, R.id.textView1));
        assertEquals("9000074019", login("mobile", "rt-me"));
        assertEquals("Mobile No changed successfully", ShadowToast.getTextOfLatestToast());
        // After saving, the app returns to the profile and passes the userid back.
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(NewUserRegistration.class.getName(), back.getComponent().getClassName());
        assertEquals("rt-me", back.getStringExtra("userid"));
    }

    @Test
    public void badMobileIsRefused() throws Exception {
        // Nine digits and a ten-character text with a hyphen are both refused, and no screen
        // starts.
        for (String bad : new String[]{"900007402", "90000-7402"}) {
            assertEquals(null, shadowOf(changeMobile("rt-bad", "7402", bad)).getNextStartedActivity());
            assertEquals("Mobile No is incorrect", ShadowToast.getTextOfLatestToast());
        }
        // A single space counts as empty and gives the mandatory-fields message. None of the three
        // attempts changes the stored mobile.
        changeMobile("rt-bad", "7402", " ");
        assertEquals("Please fill all the mandatory fields", ShadowToast.getTextOfLatestToast());
        assertEquals("9000074021", login("mobile", "rt-bad"));
    }

    @Test
    public void tenantMobileAndEmailAreSavedToTheFlat() throws Exception {
        saveTenant("7403", "9000074039", "rt-ten-t@example.com");
        assertEquals("Tenant Mobile No and EmailID updated successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("9000074039", login("tenant_mobile", "rt-ten"));
        assertEquals("rt-ten-t@example.com", login("tenant_email", "rt-ten"));
        // Reopening the screen loads the saved tenant values into its fields.
        tenant again = open(tenant.class, "rt-ten", "7403");
        assertEquals("9000074039", StandIns.text(again, R.id.editText));
        assertEquals("rt-ten-t@example.com", StandIns.text(again, R.id.editText1));
    }

    @Test
    public void halfFilledOrUnchangedTenantIsNotSaved() throws Exception {
        saveTenant("7404", "9000074048", "");
        assertEquals("Please enter Tenant Mobile and Email before Saving", ShadowToast.getTextOfLatestToast());
        // Reset so the next assertion can only pass on a toast from the second save.
        ShadowToast.reset();
        saveTenant("7404", "", "rt-half-u@example.com");
        assertEquals("Please enter Tenant Mobile and Email before Saving", ShadowToast.getTextOfLatestToast());
        // Values equal to the seeded ones are refused as already saved, and the columns keep those
        // values.
        saveTenant("7404", "9000074049", "rt-half-t@example.com");
        assertEquals("The value is already saved", ShadowToast.getTextOfLatestToast());
        assertEquals("9000074049", login("tenant_mobile", "rt-half"));
        assertEquals("rt-half-t@example.com", login("tenant_email", "rt-half"));
    }
}
