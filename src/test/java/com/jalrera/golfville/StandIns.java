/*
 * Shared helper for the test classes. start must run before any database or mail call: it launches
 * stubs.Stubs in a child JVM with the test classpath, waits until its ports accept connections and
 * records success in a system property, so later classes in the same JVM skip the launch. db opens
 * a new jTDS connection per call, and sql, rows and mails open and close their own resources, so
 * the property is the only shared state. text, type and table read and write the views of a built
 * activity by id.
 */
package com.jalrera.golfville;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

/** Starts the stand-ins of stubs/ once, in their own JVM, and reads their database, their mailboxes and the screens for the tests. */
final class StandIns {


    static synchronized void start() throws Exception {
        // These properties are set on every call, even when the services are already up.
        System.setProperty("golfville.mail.host", "127.0.0.1");
        System.setProperty("golfville.mail.port", "3025");
        // The property is the started flag. With the method synchronized, two callers cannot both
        // launch the process.
        if (System.getProperty("golfville.stand-ins") != null) {
            return;
        }
        // Runs the same Java installation and classpath as the tests, so the stubs classes are
        // found.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        final Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "stubs.Stubs",
                "src/test/resources/students.txt")
                .redirectErrorStream(true).redirectOutput(new File("target/stand-ins.log")).start();
        // The child process is destroyed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Each of the four ports gets its own 60-second budget and is polled every 200 ms. A dead
        // process fails at once instead of waiting out the time.
        for (int port : new int[]{1433, 3025, 3143, 8804}) {
            long end = System.currentTimeMillis() + 60000;
            while (true) {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception e) {
                    if (!process.isAlive() || System.currentTimeMillis() > end) {
                        throw new IllegalStateException("stand-ins did not start, see target/stand-ins.log", e);
                    }
                    Thread.sleep(200);
                }
            }
        }
        System.setProperty("golfville.stand-ins", "up");
    }

    static Connection db() throws Exception {
        Class.forName("net.sourceforge.jtds.jdbc.Driver");
        // Each call returns a new connection, and the caller must close it.
        return DriverManager.getConnection("jdbc:jtds:sqlserver://127.0.0.1:1433;instanceName=MSSQLSERVER2014;databaseName=Demo;user=sa;password=test;");
    }

    /** Runs an insert, update or delete with parameters. */
    static int sql(String sql, Object... params) throws Exception {
        try (Connection conn = db(); PreparedStatement st = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters count from 1, while the array counts from 0.
                st.setObject(i + 1, params[i]);
            }
            return st.executeUpdate();
        }
    }

    /** The rows of a query, each column read with getString. */
    static List<List<String>> rows(String sql, Object... params) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        try (Connection conn = db(); PreparedStatement st = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                st.setObject(i + 1, params[i]);
            }
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                // getString returns null for SQL NULL and renders timestamps with a trailing .0,
                // such as 2019-03-07 09:00:00.0.
                for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                    row.add(rs.getString(c));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The subjects of the mails delivered to an address, waiting up to ten seconds for at least one. */
    static List<String> mails(String address) throws Exception {
        List<String> subjects = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        // Each pass logs in to IMAP with the address as both user and password. Polling stops once
        // at least one subject is read or ten seconds pass, and a timeout returns an empty list.
        while (subjects.isEmpty() && System.currentTimeMillis() < end) {
            Store store = Session.getInstance(new Properties()).getStore("imap");
            try {
                store.connect("127.0.0.1", 3143, address, address);
                Folder inbox = store.getFolder("INBOX");
                inbox.open(Folder.READ_ONLY);
                for (Message m : inbox.getMessages()) {
                    subjects.add(m.getSubject());
                }
                inbox.close(false);
            } catch (javax.mail.AuthenticationFailedException e) {
                Thread.sleep(200); // no mail delivered to that address yet
            } finally {
                // Runs after a failed login as well, so each retry starts from a closed store.
                store.close();
            }
        }
        return subjects;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The texts of the screen's table, header row first. */
    static List<List<String>> table(Activity activity) {
        // Expects a view with id table whose every row is a TableRow of TextViews; any other child
        // throws ClassCastException.
        TableLayout table = activity.findViewById(R.id.table);
        List<List<String>> rows = new ArrayList<>();
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            List<String> cells = new ArrayList<>();
            for (int c = 0; c < row.getChildCount(); c++) {
                cells.add(((TextView) row.getChildAt(c)).getText().toString());
            }
            rows.add(cells);
        }
        return rows;
    }

    /**
     * The class holds only static helpers, and this private constructor stops it from being
     * instantiated.
     */
    private StandIns() {
    }
}
