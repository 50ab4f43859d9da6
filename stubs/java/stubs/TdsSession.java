// Stand-in for Microsoft SQL Server, for local runs and tests only: it is not the real server.
// This part speaks TDS 7.x on one client connection, as far as jTDS 1.3.1 with default settings
// needs: pre-login, login, SQL batches and the RPCs of prepared statements (sp_prepare,
// sp_execute, sp_executesql, sp_unprepare). Results come from H2 and are encoded as TDS tokens.
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class TdsSession implements Runnable {
    private static final int PACKET_SIZE = 4096;
    /** SQL_Latin1_General_CP1_CI_AS. */
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    private static final String[] PROC_IDS = {"#0", "sp_cursor", "sp_cursoropen", "sp_cursorprepare", "sp_cursorexecute",
        "sp_cursorprepexec", "sp_cursorunprepare", "sp_cursorfetch", "sp_cursoroption", "sp_cursorclose", "sp_executesql",
        "sp_prepare", "sp_execute", "sp_prepexec", "sp_prepexecrpc", "sp_unprepare"};
    // DONE status bits
    private static final int MORE = 0x01;
    private static final int ERROR = 0x02;
    private static final int COUNT = 0x10;

    private final Socket socket;
    private final Connection h2;
    private final Map<Integer, String> prepared = new HashMap<>();
    private int nextHandle = 1;
    private Out out;
    private int lastDone; // position of the last DONE token's status in out, -1 if none

    TdsSession(Socket socket, Connection h2) {
        this.socket = socket;
        this.h2 = h2;
    }

    @Override
    public void run() {
        try (socket; h2) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream os = new BufferedOutputStream(socket.getOutputStream());
            while (true) {
                ByteArrayOutputStream msg = new ByteArrayOutputStream();
                byte[] header = new byte[8];
                try {
                    do {
                        in.readFully(header);
                        msg.write(in.readNBytes(((header[2] & 0xFF) << 8 | header[3] & 0xFF) - 8));
                    } while ((header[1] & 1) == 0);
                } catch (EOFException e) {
                    return; // client went away
                }
                out = new Out();
                lastDone = -1;
                byte[] body = msg.toByteArray();
                switch (header[0]) {
                    case 0x12 -> preLogin();
                    case 0x10 -> login(new In(body));
                    case 0x01 -> batch(new String(body, StandardCharsets.UTF_16LE));
                    case 0x03 -> rpc(new In(body));
                    case 0x06 -> done(0xFD, 0x20, 0, 0); // attention: acknowledge
                    default -> {
                        return;
                    }
                }
                send(os);
            }
        } catch (IOException | SQLException | RuntimeException e) {
            // the connection ends; the server goes on
        }
    }

    private void send(OutputStream os) throws IOException {
        byte[] data = out.toByteArray();
        int packetId = 1;
        for (int off = 0; off == 0 || off < data.length; off += PACKET_SIZE - 8) {
            int len = Math.min(PACKET_SIZE - 8, data.length - off);
            boolean last = off + len >= data.length;
            os.write(new byte[] {4, (byte) (last ? 1 : 0), (byte) ((len + 8) >> 8), (byte) (len + 8), 0, 0, (byte) packetId++, 0});
            os.write(data, off, len);
        }
        os.flush();
    }

    private void preLogin() {
        // VERSION (6 bytes at offset 11), ENCRYPTION (1 byte at 17) = 2: not supported, terminator
        out.write(new byte[] {0, 0, 11, 0, 6, 1, 0, 17, 0, 1, (byte) 0xFF, 12, 0, 0x07, (byte) 0xD0, 0, 0, 2}, 0, 18);
    }

    private void login(In in) {
        int tdsVersion = in.i32At(4);
        String database = in.ucs2At(in.u16At(68), in.u16At(70));
        database = database.isEmpty() ? "master" : database;
        Out env = new Out();
        env.u8(1);
        env.bvarchar(database);
        env.bvarchar("master");
        token(0xE3, env);
        env = new Out();
        env.u8(7);
        env.u8(5);
        env.write(COLLATION, 0, 5);
        env.u8(0);
        token(0xE3, env);
        env = new Out();
        env.u8(4);
        env.bvarchar(String.valueOf(PACKET_SIZE));
        env.bvarchar(String.valueOf(PACKET_SIZE));
        token(0xE3, env);
        Out ack = new Out();
        ack.u8(1);
        ack.write(new byte[] {(byte) (tdsVersion >>> 24), (byte) (tdsVersion >> 16), (byte) (tdsVersion >> 8), (byte) tdsVersion}, 0, 4);
        ack.bvarchar("Microsoft SQL Server");
        ack.write(new byte[] {12, 0, 0x07, (byte) 0xD0}, 0, 4); // 12.0.2000
        token(0xAD, ack);
        done(0xFD, 0, 0, 0);
    }

    private void batch(String sql) {
        run(sql, List.of(), false);
        if (lastDone < 0) {
            done(0xFD, 0, 0, 0);
        } else {
            out.patch(lastDone, out.at(lastDone) & ~MORE);
        }
    }

    private void rpc(In in) {
        while (in.remaining() > 0) {
            int nameLen = in.u16();
            int id = nameLen == 0xFFFF ? in.u16() : 0;
            String proc = nameLen != 0xFFFF ? in.ucs2(nameLen) : id < PROC_IDS.length ? PROC_IDS[id] : "#" + id;
            in.u16(); // option flags
            List<Object> args = new ArrayList<>();
            while (in.remaining() > 0 && in.peek() != 0x80 && in.peek() != 0xFF) {
                in.ucs2(in.u8()); // parameter name
                in.u8(); // status (output or not)
                args.add(in.value());
            }
            if (in.remaining() > 0) {
                in.u8(); // separator before the next RPC of a batch
            }
            call(proc.toLowerCase(), args);
            out.u8(0x79); // RETURNSTATUS
            out.i32(0);
            done(0xFE, in.remaining() > 0 ? MORE : 0, 0, 0);
        }
    }

    private void call(String proc, List<Object> args) {
        switch (proc) {
            case "sp_prepare" -> {
                int handle = nextHandle++;
                prepared.put(handle, (String) args.get(2));
                Out rv = new Out(); // RETURNVALUE of the @handle OUTPUT parameter
                rv.u16(0);
                rv.bvarchar("@handle");
                rv.u8(1);
                rv.i32(0);
                rv.u8(0x26);
                rv.u8(4);
                rv.u8(4);
                rv.i32(handle);
                out.u8(0xAC);
                out.write(rv.toByteArray(), 0, rv.size());
            }
            case "sp_execute" -> {
                String sql = prepared.get((Integer) args.get(0));
                if (sql == null) {
                    error(8179, "Could not find prepared statement with handle " + args.get(0) + ".");
                } else {
                    run(sql, args.subList(1, args.size()), true);
                }
            }
            case "sp_executesql" -> run((String) args.get(0), args.subList(Math.min(2, args.size()), args.size()), true);
            case "sp_unprepare" -> prepared.remove((Integer) args.get(0));
            default -> error(2812, "Could not find stored procedure '" + proc + "'.");
        }
    }

    /** Runs the statements of sql, writing a result set or count and a DONE (or DONEINPROC) for each. */
    private void run(String sql, List<Object> args, boolean inProc) {
        int doneToken = inProc ? 0xFF : 0xFD;
        for (String stmt : TsqlToH2.split(sql)) {
            try {
                if (TsqlToH2.session(h2, stmt)) {
                    continue;
                }
                String verb = TsqlToH2.verb(stmt);
                try (PreparedStatement ps = TsqlToH2.prepare(h2, stmt, args)) {
                    if (ps.execute()) {
                        try (ResultSet rs = ps.getResultSet()) {
                            done(doneToken, MORE | COUNT, 0xC1, writeResultSet(rs));
                        }
                    } else {
                        boolean dml = List.of("insert", "update", "delete", "merge").contains(verb);
                        int cmd = List.of("", "insert", "delete", "update").indexOf(verb);
                        done(doneToken, MORE | (dml ? COUNT : 0), cmd > 0 ? 0xC2 + cmd : 0, ps.getLargeUpdateCount());
                    }
                }
            } catch (SQLException e) {
                error(msNumber(e), e.getMessage());
                done(doneToken, MORE | ERROR, 0, 0);
                return; // the rest of the batch is not run
            }
        }
    }

    private long writeResultSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        char[] kinds = new char[n + 1];
        int[] scales = new int[n + 1];
        out.u8(0x81); // COLMETADATA
        out.u16(n);
        for (int c = 1; c <= n; c++) {
            out.u16(0); // user type
            out.u16(md.isNullable(c) == ResultSetMetaData.columnNoNulls ? 0x08 : 0x09);
            switch (md.getColumnType(c)) {
                case Types.TINYINT, Types.SMALLINT, Types.INTEGER -> kinds[c] = 'i';
                case Types.BIGINT -> kinds[c] = 'l';
                case Types.BOOLEAN, Types.BIT -> kinds[c] = 'b';
                case Types.REAL, Types.FLOAT, Types.DOUBLE -> kinds[c] = 'f';
                case Types.DECIMAL, Types.NUMERIC -> kinds[c] = "DECFLOAT".equals(md.getColumnTypeName(c)) ? 'f' : 'd';
                case Types.TIMESTAMP -> kinds[c] = 't';
                case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> kinds[c] = 'x';
                default -> kinds[c] = 's'; // text; also date, time and others, as SQL Server sends them to TDS 7.1 clients
            }
            switch (kinds[c]) {
                case 'i', 'l' -> { // INTN
                    out.u8(0x26);
                    out.u8(kinds[c] == 'i' ? 4 : 8);
                }
                case 'b' -> { // BITN
                    out.u8(0x68);
                    out.u8(1);
                }
                case 'f', 't' -> { // FLTN, DATETIMN
                    out.u8(kinds[c] == 'f' ? 0x6D : 0x6F);
                    out.u8(8);
                }
                case 'd' -> { // DECIMALN
                    int precision = Math.max(1, Math.min(38, md.getPrecision(c)));
                    scales[c] = Math.max(0, Math.min(precision, md.getScale(c)));
                    out.u8(0x6A);
                    out.u8(17);
                    out.u8(precision);
                    out.u8(scales[c]);
                }
                case 'x' -> { // BIGVARBINARY
                    out.u8(0xA5);
                    out.u16(8000);
                }
                default -> { // NVARCHAR
                    out.u8(0xE7);
                    out.u16(8000);
                    out.write(COLLATION, 0, 5);
                }
            }
            out.bvarchar(md.getColumnLabel(c));
        }
        long rows = 0;
        while (rs.next()) {
            out.u8(0xD1); // ROW
            for (int c = 1; c <= n; c++) {
                writeValue(rs, c, kinds[c], scales[c]);
            }
            rows++;
        }
        return rows;
    }

    private void writeValue(ResultSet rs, int c, char kind, int scale) throws SQLException {
        Object v = switch (kind) {
            case 't' -> rs.getObject(c, LocalDateTime.class);
            case 'd' -> rs.getBigDecimal(c);
            case 'x' -> rs.getBytes(c);
            case 's' -> rs.getString(c);
            default -> rs.getObject(c);
        };
        if (v == null) {
            if (kind == 's' || kind == 'x') {
                out.u16(0xFFFF);
            } else {
                out.u8(0);
            }
            return;
        }
        switch (kind) {
            case 'i' -> {
                out.u8(4);
                out.i32(((Number) v).intValue());
            }
            case 'l' -> {
                out.u8(8);
                out.i64(((Number) v).longValue());
            }
            case 'b' -> {
                out.u8(1);
                out.u8((Boolean) v ? 1 : 0);
            }
            case 'f' -> {
                out.u8(8);
                out.i64(Double.doubleToLongBits(((Number) v).doubleValue()));
            }
            case 'd' -> {
                BigDecimal d = ((BigDecimal) v).setScale(scale, RoundingMode.HALF_UP);
                byte[] magnitude = d.unscaledValue().abs().toByteArray();
                out.u8(17);
                out.u8(d.signum() < 0 ? 0 : 1);
                for (int j = 0; j < 16; j++) {
                    out.u8(j < magnitude.length ? magnitude[magnitude.length - 1 - j] : 0);
                }
            }
            case 't' -> {
                LocalDateTime t = (LocalDateTime) v;
                long days = ChronoUnit.DAYS.between(LocalDate.of(1900, 1, 1), t.toLocalDate());
                long ticks = Math.round(t.toLocalTime().toNanoOfDay() * 3e-7); // 1/300 s since midnight
                if (ticks >= 300L * 86400) {
                    days++;
                    ticks -= 300L * 86400;
                }
                out.u8(8);
                out.i32((int) days);
                out.i32((int) ticks);
            }
            case 'x' -> {
                byte[] b = (byte[]) v;
                out.u16(b.length);
                out.write(b, 0, b.length);
            }
            default -> {
                String s = (String) v;
                out.u16(s.length() * 2);
                out.ucs2(s);
            }
        }
    }

    private void done(int token, int status, int cmd, long count) {
        out.u8(token);
        lastDone = out.size();
        out.u16(status);
        out.u16(cmd);
        out.i32((int) count);
    }

    private void error(int number, String message) {
        Out e = new Out();
        e.i32(number);
        e.u8(1); // state
        e.u8(16); // severity
        e.u16(message.length());
        e.ucs2(message);
        e.bvarchar("SQLSTUB");
        e.bvarchar("");
        e.u16(1); // line
        token(0xAA, e);
    }

    private void token(int type, Out body) {
        out.u8(type);
        out.u16(body.size());
        out.write(body.toByteArray(), 0, body.size());
    }

    /** The SQL Server error number for an H2 error, so that jTDS gives it the usual SQLState. */
    private static int msNumber(SQLException e) {
        return switch (e.getErrorCode()) {
            case 137, 241 -> e.getErrorCode();
            case 42000, 42001 -> 102; // syntax error
            case 42101 -> 2714; // object exists
            case 42102, 42103, 42104 -> 208; // invalid object name
            case 42122 -> 207; // invalid column name
            case 22018 -> 245; // conversion failed
            case 22007 -> 241; // datetime conversion failed
            case 23505 -> 2627; // duplicate key
            case 23502 -> 515; // NULL not allowed
            case 22001 -> 8152; // string would be truncated
            default -> 50000;
        };
    }

    /** Little-endian writer of TDS tokens. */
    private static final class Out extends ByteArrayOutputStream {
        void u8(int v) {
            write(v);
        }

        void u16(int v) {
            write(v);
            write(v >> 8);
        }

        void i32(int v) {
            u16(v);
            u16(v >> 16);
        }

        void i64(long v) {
            i32((int) v);
            i32((int) (v >> 32));
        }

        void ucs2(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_16LE);
            write(b, 0, b.length);
        }

        void bvarchar(String s) {
            u8(s.length());
            ucs2(s);
        }

        int at(int pos) {
            return buf[pos] & 0xFF;
        }

        void patch(int pos, int v) {
            buf[pos] = (byte) v;
        }
    }

    /** Little-endian reader of a client message. */
    private static final class In {
        private final byte[] b;
        private int p;

        In(byte[] b) {
            this.b = b;
        }

        int remaining() {
            return b.length - p;
        }

        int peek() {
            return b[p] & 0xFF;
        }

        int u8() {
            return b[p++] & 0xFF;
        }

        int u16() {
            return u8() | u8() << 8;
        }

        int i32() {
            return u16() | u16() << 16;
        }

        long i64() {
            return i32() & 0xFFFFFFFFL | (long) i32() << 32;
        }

        int u16At(int pos) {
            return b[pos] & 0xFF | (b[pos + 1] & 0xFF) << 8;
        }

        int i32At(int pos) {
            return u16At(pos) | u16At(pos + 2) << 16;
        }

        String ucs2At(int pos, int chars) {
            return new String(b, pos, chars * 2, StandardCharsets.UTF_16LE);
        }

        String ucs2(int chars) {
            p += chars * 2;
            return ucs2At(p - chars * 2, chars);
        }

        byte[] bytes(int n) {
            p += n;
            return java.util.Arrays.copyOfRange(b, p - n, p);
        }

        /** One RPC parameter value: TYPE_INFO then the value, for the types jTDS sends. */
        Object value() {
            int type = u8();
            switch (type) {
                case 0x30, 0x32 -> { // INT1, BIT
                    return type == 0x32 ? (Object) (u8() != 0) : (Object) u8();
                }
                case 0x34 -> { // INT2
                    return (int) (short) u16();
                }
                case 0x38 -> { // INT4
                    return i32();
                }
                case 0x7F -> { // INT8
                    return i64();
                }
                case 0x3E -> { // FLT8
                    return Double.longBitsToDouble(i64());
                }
                case 0x3D -> { // DATETIME
                    return dateTime(i32(), i32());
                }
                case 0x26, 0x68, 0x6D, 0x6F, 0x24, 0x27, 0x2F, 0x25 -> { // INTN, BITN, FLTN, DATETIMN, GUID, VARCHAR, CHAR, VARBINARY
                    u8(); // max length
                    int len = u8();
                    if (len == 0) {
                        return null;
                    }
                    return switch (type) {
                        case 0x26 -> len == 8 ? (Object) i64() : len == 4 ? (Object) i32() : len == 2 ? (Object) (int) (short) u16() : (Object) u8();
                        case 0x68 -> u8() != 0;
                        case 0x6D -> len == 8 ? Double.longBitsToDouble(i64()) : (double) Float.intBitsToFloat(i32());
                        case 0x6F -> len == 8 ? dateTime(i32(), i32()) : dateTime(u16(), u16() * 18000);
                        case 0x27, 0x2F -> new String(bytes(len), Charset.forName("windows-1252"));
                        default -> bytes(len);
                    };
                }
                case 0x6A, 0x6C -> { // DECIMALN, NUMERICN
                    u8();
                    u8(); // precision
                    int scale = u8();
                    int len = u8();
                    if (len == 0) {
                        return null;
                    }
                    boolean positive = u8() == 1;
                    byte[] mag = bytes(len - 1);
                    byte[] be = new byte[mag.length];
                    for (int i = 0; i < mag.length; i++) {
                        be[i] = mag[mag.length - 1 - i];
                    }
                    BigDecimal d = new BigDecimal(new java.math.BigInteger(1, be), scale);
                    return positive ? d : d.negate();
                }
                case 0xE7, 0xEF, 0xA7, 0xAF, 0xA5, 0xAD -> { // NVARCHAR, NCHAR, BIGVARCHAR, BIGCHAR, BIGVARBINARY, BIGBINARY
                    u16(); // max length
                    if (type != 0xA5 && type != 0xAD) {
                        bytes(5); // collation
                    }
                    int len = u16();
                    if (len == 0xFFFF) {
                        return null;
                    }
                    byte[] data = bytes(len);
                    return type == 0xA5 || type == 0xAD ? data
                            : new String(data, type == 0xE7 || type == 0xEF ? StandardCharsets.UTF_16LE : Charset.forName("windows-1252"));
                }
                case 0x63, 0x23, 0x22 -> { // NTEXT, TEXT, IMAGE
                    i32(); // max length
                    if (type != 0x22) {
                        bytes(5); // collation
                    }
                    byte[] data = bytes(i32());
                    return type == 0x22 ? data
                            : new String(data, type == 0x63 ? StandardCharsets.UTF_16LE : Charset.forName("windows-1252"));
                }
                default -> throw new IllegalStateException("unsupported TDS parameter type 0x" + Integer.toHexString(type));
            }
        }

        private static LocalDateTime dateTime(int days, int ticks) {
            return LocalDate.of(1900, 1, 1).plusDays(days).atStartOfDay().plusNanos(Math.round(ticks * 1000 / 300f) * 1_000_000L);
        }
    }
}
