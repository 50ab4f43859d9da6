/*
 * Robolectric tests for navigation. Each role's dashboard button must start its screen, and the
 * resident's buttons must carry userid, tower and flatno along. The options menu must lead Home to
 * the dashboard of the screen's own role and Logout to MainActivity. A seeded login row gives the
 * resident a stored mobile number for the profile menu to pass on. Helpers click a view or menu
 * item and return the intent it started.
 */
package com.jalrera.golfville;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @BeforeClass
    public static void rows() throws Exception {
        StandIns.start();
        StandIns.sql("delete from login where userid like 'dt-%'");
        StandIns.sql("insert into login values ('dt-res','pw','D','7101',1,'9000071011','dt-res@example.com','','','Dee','')");
    }

    private static Intent resident() {
        return new Intent().putExtra("userid", "dt-res").putExtra("tower", "D").putExtra("flatno", "7101");
    }

    private static Intent click(Activity activity, int button) {
        activity.findViewById(button).performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees only what the
        // latest click started, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent menu(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static void assertResident(Intent intent) {
        assertEquals("dt-res", intent.getStringExtra("userid"));
        assertEquals("D", intent.getStringExtra("tower"));
        assertEquals("7101", intent.getStringExtra("flatno"));
    }

    @Test
    public void residentDashboardOpensEachScreenWithTheUser() {
        Activity dashboard = Robolectric.buildActivity(Main2Activity.class, resident()).setup().get();
        // buttons and screens are parallel arrays matched by index, so adding a button means
        // adding its screen at the same position.
        int[] buttons = {R.id.btnNewComplaint, R.id.btnPreviousComplaints, R.id.btnDailyCleaning,
                R.id.btnCleaningDetails, R.id.btnStaffProfile, R.id.btnFaqs, R.id.btnMaidEntry,
                R.id.btnMaidReport, R.id.btnMyProfile, R.id.btnTenant};
        Class<?>[] screens = {NewComplaint.class, PreviousComplaints.class, DailyCleaning.class,
                CleaningDetails.class, StaffProfile.class, faqs.class, maidentry.class, maidreport.class,
                NewUserRegistration.class, tenant.class};
        for (int i = 0; i < buttons.length; i++) {
            Intent next = click(dashboard, buttons[i]);
            assertOpens(screens[i], next);
            assertResident(next);
        }
    }

    /**
     * Only the maid exit button adds extras; the other guard buttons are checked just for their
     * target.
     */
    @Test
    public void guardDashboardOpensItsScreensAndTodaysMaidExits() {
        Activity dashboard = Robolectric.buildActivity(Visitormanagement.class).setup().get();
        assertOpens(Visitor.class, click(dashboard, R.id.btnVisitor));
        assertOpens(Allvisitordetails.class, click(dashboard, R.id.btnVisitorReport));
        assertOpens(Maid.class, click(dashboard, R.id.btnMaid));
        assertOpens(maidcode.class, click(dashboard, R.id.btnMaidCode));
        // The expected strings come from java.time patterns without padding, matching the two
        // orders the dashboard builds.
        Intent exits = click(dashboard, R.id.btnMaidExit);
        LocalDate today = LocalDate.now();
        assertOpens(maidreport2.class, exits);
        assertEquals(today.format(DateTimeFormatter.ofPattern("M/d/yyyy")), exits.getStringExtra("abc"));
        assertEquals(today.format(DateTimeFormatter.ofPattern("d/M/yyyy")), exits.getStringExtra("def"));
    }

    @Test
    public void maintenanceDashboardOpensItsScreens() {
        Activity dashboard = Robolectric.buildActivity(Staffmanagement.class).setup().get();
        assertOpens(Opencomplaints.class, click(dashboard, R.id.btnOpenComplaints));
        assertOpens(CleaningDetails1.class, click(dashboard, R.id.btnCleaningReport));
    }

    /**
     * Home depends on the screen's role. A resident screen returns to Main2Activity with the
     * user's extras, a guard screen to Visitormanagement, and a team screen to Staffmanagement.
     */
    @Test
    public void menuHomeOpensTheRolesDashboardAndLogoutTheLogin() {
        Activity resident = Robolectric.buildActivity(faqs.class, resident()).setup().get();
        Intent home = menu(resident, R.id.title3);
        assertOpens(Main2Activity.class, home);
        assertResident(home);
        assertOpens(MainActivity.class, menu(resident, R.id.title4));
        Activity guard = Robolectric.buildActivity(Allvisitordetails.class).setup().get();
        assertOpens(Visitormanagement.class, menu(guard, R.id.title3));
        assertOpens(MainActivity.class, menu(guard, R.id.title4));
        Activity team = Robolectric.buildActivity(CleaningDetails1.class).setup().get();
        assertOpens(Staffmanagement.class, menu(team, R.id.title3));
        assertOpens(MainActivity.class, menu(team, R.id.title4));
    }

    @Test
    public void profileMenuOpensMobileNoChangeWithTheOldMobile() {
        // title5 passes the mobile number stored for the user as oldmobileno, alongside the
        // resident extras.
        Activity profile = Robolectric.buildActivity(NewUserRegistration.class, resident()).setup().get();
        Intent change = menu(profile, R.id.title5);
        assertOpens(MobileNoChange.class, change);
        assertResident(change);
        assertEquals("9000071011", change.getStringExtra("oldmobileno"));
        assertOpens(Main2Activity.class, menu(profile, R.id.title3));
        assertOpens(MainActivity.class, menu(profile, R.id.title4));
    }
}
