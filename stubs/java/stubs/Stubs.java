// Starts the stand-ins of this folder together, for local runs and tests: SQL Server (127.0.0.1:1433),
// the mail server (SMTP 3025, IMAP 3143) and the Student API (8804). None of them is the real service.
// Usage: java stubs.Stubs STUDENTS_FILE [file.sql ...]   (the SQL files are loaded after the schema)
package stubs;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Stubs {

    public static void main(String[] args) throws Exception {
        List<Path> sqlFiles = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            sqlFiles.add(Path.of(args[i]));
        }
        SqlServer.start(1433, sqlFiles);
        MailServer.start();
        StudentApi.start(StudentApi.DEFAULT_PORT, Path.of(args[0]));
        System.out.println("Stand-ins up: SQL Server 127.0.0.1:1433, SMTP 127.0.0.1:3025 (IMAP 3143), "
                + "Student API http://127.0.0.1:8804/api/Student");
        Thread.currentThread().join(); // serve until the process is stopped
    }
}
