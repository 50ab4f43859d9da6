/*
 * Stand-in for the Student Web API (ASP.NET Web API, XML) that OtherActivity/HandleXml
 * reads, used in local runs and tests. Serves GET /api/Student on 127.0.0.1 (port 8804
 * by default) as
 *   <ArrayOfStudent ...><Student><Email_id/><Mobile_no/><Sex/><Student_ID/><Student_Name/></Student>...</ArrayOfStudent>
 * from the rows of a file read at start: one student per line, 5 tab-separated fields
 * Email_id, Mobile_no, Sex, Student_ID, Student_Name; blank lines and lines starting
 * with '#' are skipped. Usage: java stubs.StudentApi <rowsFile> [port]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class StudentApi {
    public static final int DEFAULT_PORT = 8804;
    static final String[] FIELDS = {"Email_id", "Mobile_no", "Sex", "Student_ID", "Student_Name"};

    /** Starts the server on 127.0.0.1:port (0 = any free port); stop it with server.stop(0). */
    public static HttpServer start(int port, Path rowsFile) throws IOException {
        final byte[] xml = toXml(readRows(rowsFile)).getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status;
            byte[] body;
            if (!path.equalsIgnoreCase("/api/Student") && !path.equalsIgnoreCase("/api/Student/")) {
                status = 404;
                body = new byte[0];
            } else if (!exchange.getRequestMethod().equals("GET")) {
                status = 405;
                body = new byte[0];
                exchange.getResponseHeaders().set("Allow", "GET");
            } else {
                status = 200;
                body = xml;
                exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static List<String[]> readRows(Path rowsFile) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(rowsFile, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t", -1);
            if (f.length != FIELDS.length) {
                throw new IOException(rowsFile + ": expected " + FIELDS.length + " tab-separated fields: " + line);
            }
            rows.add(f);
        }
        return rows;
    }

    static String toXml(List<String[]> rows) {
        StringBuilder sb = new StringBuilder();
        sb.append("<ArrayOfStudent xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"")
          .append(" xmlns=\"http://schemas.datacontract.org/2004/07/StudentApi.Models\">");
        for (String[] row : rows) {
            sb.append("<Student>");
            for (int i = 0; i < FIELDS.length; i++) {
                sb.append('<').append(FIELDS[i]).append('>').append(escape(row[i]))
                  .append("</").append(FIELDS[i]).append('>');
            }
            sb.append("</Student>");
        }
        return sb.append("</ArrayOfStudent>").toString();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs.StudentApi <rowsFile> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        Path rows = Paths.get(args[0]);
        HttpServer server = start(port, rows);
        System.out.println("StudentApi: http://127.0.0.1:" + server.getAddress().getPort() + "/api/Student ("
                + readRows(rows).size() + " students from " + rows + ")");
    }
}
