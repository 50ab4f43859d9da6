// Stand-in for Microsoft SQL Server, for local runs and tests only: it is not the real server.
// This part turns the T-SQL that jTDS and the app send into H2 statements (H2 in MSSQLServer
// mode) and converts values the way SQL Server does where H2 would differ.
package stubs;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TsqlToH2 {
    private TsqlToH2() {
    }

    /** Session options on a line of their own (jTDS sends them after logging in), and jTDS's commit/rollback. */
    private static final Pattern SESSION = Pattern.compile(
            "\\s*(SET\\s+[A-Z_]+(\\s+[A-Z0-9_-]+)+|IF\\s+@@TRANCOUNT\\s*>\\s*0\\s+(COMMIT|ROLLBACK)(\\s+TRAN\\w*)?)\\s*",
            Pattern.CASE_INSENSITIVE);

    /** String forms SQL Server (us_english, mdy) turns into a datetime. */
    private static final Pattern DATETIME = Pattern.compile("(?:(?<y1>\\d{4})-(?<m1>\\d{1,2})-(?<d1>\\d{1,2})"
            + "|(?<y2>\\d{4})(?<m2>\\d{2})(?<d2>\\d{2})|(?<y3>\\d{4})/(?<m3>\\d{1,2})/(?<d3>\\d{1,2})"
            + "|(?<m4>\\d{1,2})[/.-](?<d4>\\d{1,2})[/.-](?<y4>\\d{4}|\\d{2}))?"
            + "(?:(?:\\s+|T|^)(?<h>\\d{1,2}):(?<mi>\\d{1,2})(?::(?<s>\\d{1,2})(?:(?<sep>[.:])(?<f>\\d{1,9}))?)?"
            + "\\s*(?<ap>[AP]M)?)?", Pattern.CASE_INSENSITIVE);

    /** A piece of T-SQL text: kind L literal, C comment, V @variable, W word, B [quoted] name, ' ' space, O other. */
    private record Tok(char kind, String text) {
        boolean is(char k, String s) {
            return kind == k && text.equalsIgnoreCase(s);
        }
    }

    private static List<Tok> lex(String s) {
        List<Tok> out = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            char next = i + 1 < n ? s.charAt(i + 1) : 0;
            int j = i + 1;
            char kind = 'O';
            if (c == '\'' || (c == 'N' || c == 'n') && next == '\'') {
                j = endQuote(s, c == '\'' ? i : i + 1, '\'');
                kind = 'L';
            } else if (c == '[' || c == '"') {
                j = endQuote(s, i, c == '[' ? ']' : '"');
                kind = 'B';
            } else if (c == '-' && next == '-' || c == '/' && next == '*') {
                j = c == '-' ? s.indexOf('\n', i) : s.indexOf("*/", i) + 2;
                j = j < i + 2 ? n : j;
                kind = 'C';
            } else if (c == '@' || Character.isLetter(c) || c == '_' || c == '#') {
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || "_@#$".indexOf(s.charAt(j)) >= 0)) {
                    j++;
                }
                kind = c == '@' ? 'V' : 'W';
            } else if (Character.isWhitespace(c)) {
                while (j < n && Character.isWhitespace(s.charAt(j))) {
                    j++;
                }
                kind = ' ';
            }
            out.add(new Tok(kind, s.substring(i, j)));
            i = j;
        }
        return out;
    }

    private static int endQuote(String s, int open, char close) {
        for (int j = open + 1; j < s.length(); j++) {
            if (s.charAt(j) == close) {
                if (j + 1 < s.length() && s.charAt(j + 1) == close) {
                    j++;
                } else {
                    return j + 1;
                }
            }
        }
        return s.length();
    }

    private static String literalValue(Tok t) {
        String s = t.text.charAt(0) == '\'' ? t.text : t.text.substring(1);
        return s.substring(1, Math.max(1, s.length() - 1)).replace("''", "'");
    }

    /** Splits a batch or a SQL file into statements: at semicolons, GO lines and session option lines. */
    static List<String> split(String batch) {
        List<String> out = new ArrayList<>();
        for (String part : batch.split("(?im)^\\s*GO\\s*$")) {
            StringBuilder cur = new StringBuilder();
            for (Tok t : lex(part)) {
                if (t.is('O', ";")) {
                    splitLines(cur.toString(), out);
                    cur.setLength(0);
                } else {
                    cur.append(t.text);
                }
            }
            splitLines(cur.toString(), out);
        }
        return out;
    }

    private static void splitLines(String piece, List<String> out) {
        StringBuilder st = new StringBuilder();
        for (String line : piece.split("\r?\n")) {
            if (SESSION.matcher(line).matches()) {
                addStatement(st.toString(), out);
                addStatement(line, out);
                st.setLength(0);
            } else {
                st.append(line).append('\n');
            }
        }
        addStatement(st.toString(), out);
    }

    private static void addStatement(String s, List<String> out) {
        if (lex(s).stream().anyMatch(t -> t.kind != ' ' && t.kind != 'C')) {
            out.add(s.trim());
        }
    }

    /** Carries out a session statement (SET option, jTDS's commit/rollback); false if it is not one. */
    static boolean session(Connection h2, String stmt) throws SQLException {
        if (!SESSION.matcher(stmt).matches()) {
            return false;
        }
        String u = stmt.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
        if (u.startsWith("SET IMPLICIT_TRANSACTIONS ")) {
            h2.setAutoCommit(u.endsWith(" OFF"));
        } else if (u.startsWith("IF") && !h2.getAutoCommit() && u.contains("COMMIT")) {
            h2.commit();
        } else if (u.startsWith("IF") && !h2.getAutoCommit()) {
            h2.rollback();
        }
        return true; // other options (isolation level, text size, ...) need nothing here
    }

    /** First keyword of a statement, lower case. */
    static String verb(String stmt) {
        return lex(stmt).stream().filter(t -> t.kind == 'W').findFirst().map(t -> t.text.toLowerCase(Locale.ROOT)).orElse("");
    }

    /**
     * Runs one T-SQL statement on H2, jTDS's @P0, @P1... markers bound to args; returns the
     * statement, executed, for its result set or update count.
     */
    static PreparedStatement execute(Connection h2, String tsql, List<Object> args) throws SQLException {
        PreparedStatement ps = prepare(h2, tsql, args, false);
        try {
            ps.execute();
            return ps;
        } catch (SQLException e) {
            ps.close();
            if (e.getErrorCode() != 22007) {
                throw e;
            }
        }
        // H2 could not read a string as a date where H2 itself had not told the marker's type
        // (e.g. cast(x as date) = ?): once more, with such strings read the SQL Server way.
        ps = prepare(h2, tsql, args, true);
        try {
            ps.execute();
            return ps;
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
    }

    /**
     * Prepares a statement, string values converted as SQL Server would for the type H2 finds at
     * each marker; with unknownAsDates also those at markers of unknown type that read as dates.
     */
    private static PreparedStatement prepare(Connection h2, String tsql, List<Object> args, boolean unknownAsDates) throws SQLException {
        List<Tok> toks = lex(tsql);
        Map<Integer, String> typedLiterals = new HashMap<>();
        boolean dml = List.of("select", "insert", "update", "delete", "merge", "with").contains(verb(tsql));
        if (dml && toks.stream().anyMatch(t -> t.kind == 'L')) {
            // Ask H2 which string literals stand where a datetime is wanted: SQL Server converts
            // them by its own rules ('' is 1900-01-01, M/d/yyyy ...), H2 would refuse some.
            List<Integer> slots = new ArrayList<>();
            try (PreparedStatement probe = h2.prepareStatement(render(toks, true, typedLiterals, slots))) {
                ParameterMetaData pm = probe.getParameterMetaData();
                for (int i = 0; i < slots.size(); i++) {
                    int slot = slots.get(i);
                    int type = pm.getParameterType(i + 1);
                    if (slot < 0 && (type == Types.TIMESTAMP || type == Types.DATE || type == Types.TIME)) {
                        LocalDateTime v = toDateTime(literalValue(toks.get(-slot - 1)));
                        typedLiterals.put(-slot - 1, type == Types.DATE ? "DATE '" + v.toLocalDate() + "'"
                                : type == Types.TIME ? "TIME '" + v.toLocalTime() + "'"
                                : "TIMESTAMP '" + Timestamp.valueOf(v) + "'");
                    }
                }
            } catch (SQLException e) {
                if (e.getErrorCode() == 241) {
                    throw e;
                }
                // H2 could not take the literals as markers here: leave them as they are
            }
        }
        List<Integer> params = new ArrayList<>();
        PreparedStatement ps = h2.prepareStatement(render(toks, false, typedLiterals, params));
        try {
            ParameterMetaData pm = ps.getParameterMetaData();
            for (int i = 0; i < params.size(); i++) {
                int p = params.get(i);
                if (p >= args.size()) {
                    throw new SQLException("Must declare the scalar variable \"@P" + p + "\".", "42000", 137);
                }
                // H2 names the type of a marker it cannot tell "CHARACTER VARYING" (text columns here
                // are VARCHAR_IGNORECASE, CHARACTER or CLOB)
                boolean unknown = "CHARACTER VARYING".equals(pm.getParameterTypeName(i + 1));
                ps.setObject(i + 1, convert(args.get(p), pm.getParameterType(i + 1), unknownAsDates && unknown));
            }
            return ps;
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
    }

    /**
     * H2 text of the tokens. Markers (@Pn, and string literals when literalsAsMarkers) become ?,
     * each noted in slots: n for @Pn, -(token index + 1) for a literal.
     */
    private static String render(List<Tok> toks, boolean literalsAsMarkers, Map<Integer, String> typedLiterals, List<Integer> slots) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < toks.size(); i++) {
            Tok t = toks.get(i);
            if (t.kind == 'V' && t.text.matches("(?i)@P\\d+")) {
                sb.append('?');
                slots.add(Integer.parseInt(t.text.substring(2)));
            } else if (t.is('V', "@@MAX_PRECISION")) {
                sb.append("38");
            } else if (t.is('W', "GETDATE") || t.is('W', "CURRENT_TIMESTAMP")) {
                sb.append(t.is('W', "GETDATE") ? "MSSQL_GETDATE" : "MSSQL_GETDATE()");
            } else if (t.kind == 'L' && literalsAsMarkers) {
                sb.append('?');
                slots.add(-i - 1);
            } else if (t.kind == 'L') {
                sb.append(typedLiterals.getOrDefault(i, t.text.charAt(0) == '\'' ? t.text : t.text.substring(1)));
            } else {
                sb.append(t.kind == 'C' ? " " : t.text);
            }
        }
        return sb.toString();
    }

    /** A value for a marker of the given H2 type, strings read the SQL Server way. */
    private static Object convert(Object v, int type, boolean readDate) throws SQLException {
        if (!(v instanceof String s)) {
            return v;
        }
        return switch (type) {
            case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> toDateTime(s);
            case Types.DATE -> toDateTime(s).toLocalDate();
            case Types.TIME -> toDateTime(s).toLocalTime();
            // Unlike SQL Server, this stub also turns a blank string into 0 for DECIMAL and
            // NUMERIC markers. SQL Server gives 0 for '' only with integer and float types;
            // converting '' to decimal or numeric raises an error there.
            case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.DECIMAL, Types.NUMERIC,
                 Types.REAL, Types.FLOAT, Types.DOUBLE -> s.isBlank() ? "0" : s.trim(); // SQL Server reads '' as 0
            default -> readDate ? isoDate(s) : s;
        };
    }

    /** A string that SQL Server reads as a date, in ISO form, which H2 reads as a date or datetime. */
    private static String isoDate(String s) {
        try {
            LocalDateTime d = toDateTime(s);
            return s.contains(":") ? Timestamp.valueOf(d).toString() : d.toLocalDate().toString();
        } catch (SQLException e) {
            return s;
        }
    }

    /** SQL Server's string to datetime conversion (language us_english, DATEFORMAT mdy). */
    static LocalDateTime toDateTime(String s) throws SQLException {
        String t = s.trim();
        Matcher m = DATETIME.matcher(t);
        try {
            if (t.isEmpty()) {
                return LocalDateTime.of(1900, 1, 1, 0, 0);
            }
            if (!m.matches()) {
                throw new DateTimeException(t);
            }
            LocalDate date = LocalDate.of(1900, 1, 1);
            for (int k = 1; k <= 4; k++) {
                if (m.group("y" + k) != null) {
                    int y = Integer.parseInt(m.group("y" + k));
                    y = m.group("y" + k).length() == 2 ? (y < 50 ? 2000 + y : 1900 + y) : y;
                    date = LocalDate.of(y, Integer.parseInt(m.group("m" + k)), Integer.parseInt(m.group("d" + k)));
                }
            }
            LocalTime time = LocalTime.MIDNIGHT;
            if (m.group("h") != null) {
                int h = Integer.parseInt(m.group("h"));
                String ap = m.group("ap");
                if (ap != null && (h < 1 || h > 12)) {
                    throw new DateTimeException(t);
                }
                h = ap == null ? h : h % 12 + (ap.equalsIgnoreCase("PM") ? 12 : 0);
                String f = m.group("f") == null ? "0" : m.group("f");
                long nanos = ":".equals(m.group("sep")) ? Long.parseLong(f) * 1_000_000L
                        : Long.parseLong((f + "00000000").substring(0, 9));
                time = LocalTime.of(h, Integer.parseInt(m.group("mi")),
                        m.group("s") == null ? 0 : Integer.parseInt(m.group("s"))).plusNanos(nanos);
            }
            return LocalDateTime.of(date, time);
        } catch (DateTimeException | NumberFormatException e) {
            throw new SQLException("Conversion failed when converting date and/or time from character string.", "22007", 241);
        }
    }

    /** GETDATE(): now, in the 1/300 second steps of SQL Server's datetime, as jTDS reads them back. */
    public static LocalDateTime getdate() {
        LocalDateTime t = LocalDateTime.now();
        int ticks = (int) Math.round(t.getNano() * 3e-7);
        return t.withNano(0).plusNanos(Math.round(ticks * 1000 / 300f) * 1_000_000L);
    }
}
