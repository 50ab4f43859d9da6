/*
 * Checks the login screen under Robolectric. Once per class the external services are started and
 * three lt- logins are seeded with role values 1, 2 and 3. Each check then builds a fresh
 * MainActivity, types a user id and password and clicks the login button. It asserts either the
 * screen the started intent targets, with its extras, or the toast shown when nothing starts.
 */
package com.jalrera.golfville;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @BeforeClass
    public static void rows() throws Exception {
        StandIns.start();
        // Clearing the lt- rows first lets the insert run again when the database is left over
        // from an earlier run. The fifth column, 1, 2 or 3, is what eachRoleOpensItsDashboard ties
        // to the resident, guard and team screens.
        StandIns.sql("delete from login where userid like 'lt-%'");
        StandIns.sql("insert into login values ('lt-res','pw1','B','202',1,'9000000001','lt-res@example.com','','','Res',''),"
                + "('lt-guard','pw2','','',2,'9000000002','lt-guard@example.com','','','Guard',''),"
                + "('lt-team','pw3','','',3,'9000000003','lt-team@example.com','','','Team','')");
    }

    /**
     * A new activity per call starts with empty fields, so one login cannot leak into the next.
     * The caller reads the intent the click started, or null, through the activity's shadow.
     */
    private MainActivity logIn(String userid, String password) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editText)).setText(userid);
        ((EditText) activity.findViewById(R.id.editText2)).setText(password);
        activity.findViewById(R.id.N).performClick();
        return activity;
    }

    @Test
    public void eachRoleOpensItsDashboard() {
        Intent resident = shadowOf(logIn("lt-res", "pw1")).getNextStartedActivity();
        assertEquals(Main2Activity.class.getName(), resident.getComponent().getClassName());
        // The resident dashboard gets userid, tower and flatno taken from the row: tower B, flat
        // 202.
        assertEquals("lt-res", resident.getStringExtra("userid"));
        assertEquals("B", resident.getStringExtra("tower"));
        assertEquals("202", resident.getStringExtra("flatno"));
        assertEquals(Visitormanagement.class.getName(),
                shadowOf(logIn("lt-guard", "pw2")).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Staffmanagement.class.getName(),
                shadowOf(logIn("lt-team", "pw3")).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsAreRefused() {
        // A wrong password and an empty one produce different toasts, so empty fields are reported
        // separately from bad credentials.
        assertEquals(null, shadowOf(logIn("lt-res", "wrong")).getNextStartedActivity());
        assertEquals("Invalid User Id or Password", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(logIn("lt-res", "")).getNextStartedActivity());
        assertEquals("Please fill all the mandatory fields", ShadowToast.getTextOfLatestToast());
    }
}
