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
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.Socket;
import java.net.SocketException;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class TdsSession implements Runnable {
    private static final int PACKET_SIZE = 4096;
    /** SQL_Latin1_General_CP1_CI_AS. */
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    private static final Charset CP1252 = Charset.forName("windows-1252");
    private static final LocalDate DAY_ZERO = LocalDate.of(1900, 1, 1);
    /** Procedure ids of TDS 8 RPC requests. */
    private static final List<String> PROCS = List.of("", "sp_cursor", "sp_cursoropen", "sp_cursorprepare", "sp_cursorexecute",
            "sp_cursorprepexec", "sp_cursorunprepare", "sp_cursorfetch", "sp_cursoroption", "sp_cursorclose",
            "sp_executesql", "sp_prepare", "sp_execute", "sp_prepexec", "sp_prepexecrpc", "sp_unprepare");
    // tokens, and status bits of DONE tokens
    private static final int DONE = 0xFD, DONEPROC = 0xFE, DONEINPROC = 0xFF, ENVCHANGE = 0xE3;
    private static final int MORE = 0x01, ERROR = 0x02, COUNT = 0x10, ATTENTION = 0x20;

    private final Socket socket;
    private final Connection h2;
    private final Map<Integer, String> prepared = new HashMap<>();
    private int nextHandle = 1;
    private Out out;
    private int lastDone; // where the status of the last DONE token in out is, -1 if none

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
                do { // a message is one or more packets, the last one flagged end of message
                    in.readFully(header);
                    msg.write(in.readNBytes(((header[2] & 0xFF) << 8 | header[3] & 0xFF) - 8));
                } while ((header[1] & 1) == 0);
                out = new Out();
                lastDone = -1;
                byte[] body = msg.toByteArray();
                switch (header[0]) {
                    case 0x12 -> out.bytes(0, 0, 11, 0, 6, 1, 0, 17, 0, 1, 0xFF, 12, 0, 7, 0xD0, 0, 0, 2); // pre-login: no encryption
                    case 0x10 -> login(new In(body));
                    case 0x01 -> batch(new String(body, StandardCharsets.UTF_16LE));
                    case 0x03 -> rpc(new In(body));
                    // An attention packet only gets a DONE with the attention bit: each request is
                    // handled in full before the next packet is read, so nothing is cancelled,
                    // whereas SQL Server stops the running request.
                    case 0x06 -> done(DONE, ATTENTION, 0, 0);
                    default -> throw new IOException("unexpected TDS packet type " + header[0]);
                }
                send(os);
            }
        } catch (EOFException | SocketException e) {
            // the client went away, or the server was closed
        } catch (IOException | SQLException | RuntimeException e) {
            System.err.println("SQL Server stand-in: connection dropped: " + e);
        }
    }

    private void send(OutputStream os) throws IOException {
        byte[] data = out.toByteArray();
        int id = 1;
        for (int off = 0; off == 0 || off < data.length; off += PACKET_SIZE - 8) {
            int len = Math.min(PACKET_SIZE - 8, data.length - off);
            int last = off + len >= data.length ? 1 : 0;
            os.write(new byte[] {4, (byte) last, (byte) ((len + 8) >> 8), (byte) (len + 8), 0, 0, (byte) id++, 0});
            os.write(data, off, len);
        }
        os.flush();
    }

    /**
     * Any user name and password are accepted and no login error is ever sent, whereas SQL Server
     * refuses bad credentials with error 18456.
     */
    private void login(In in) {
        int tdsVersion = in.i32At(4); // echoed in LOGINACK, most significant byte first
        String database = in.ucs2At(in.u16At(68), in.u16At(70));
        // The database named in the login is reported as current without checking that it exists;
        // SQL Server fails such a login with error 4060.
        token(ENVCHANGE, new Out().u8(1).bvarchar(database.isEmpty() ? "master" : database).bvarchar("master"));
        token(ENVCHANGE, new Out().u8(7).u8(5).bytes(COLLATION).u8(0));
        // The packet size is reported as 4096 whatever the client asked for in its login, while
        // SQL Server takes up the requested size.
        token(ENVCHANGE, new Out().u8(4).bvarchar("" + PACKET_SIZE).bvarchar("" + PACKET_SIZE));
        token(0xAD, new Out().u8(1).bytes(tdsVersion >>> 24, tdsVersion >> 16, tdsVersion >> 8, tdsVersion)
                .bvarchar("Microsoft SQL Server").bytes(12, 0, 0x07, 0xD0)); // version 12.0.2000
        done(DONE, 0, 0, 0);
    }

    private void batch(String sql) {
        run(sql, List.of(), false);
        if (lastDone < 0) {
            done(DONE, 0, 0, 0);
        } else {
            out.patch(lastDone, out.at(lastDone) & ~MORE); // the last DONE ends the response
        }
    }

    private void rpc(In in) {
        while (in.remaining() > 0) {
            int nameLength = in.u16();
            int id = nameLength == 0xFFFF ? in.u16() : -1;
            String proc = id < 0 ? in.ucs2(nameLength) : id < PROCS.size() ? PROCS.get(id) : "#" + id;
            in.u16(); // option flags
            List<Object> args = new ArrayList<>();
            while (in.remaining() > 0 && in.peek() != 0x80 && in.peek() != 0xFF) {
                in.ucs2(in.u8()); // parameter name
                in.u8(); // status: output or not
                args.add(in.value());
            }
            if (in.remaining() > 0) {
                in.u8(); // separator before the next RPC of a batch
            }
            call(proc.toLowerCase(Locale.ROOT), args);
            out.u8(0x79).i32(0); // RETURNSTATUS
            done(DONEPROC, in.remaining() > 0 ? MORE : 0, 0, 0);
        }
    }

    private void call(String proc, List<Object> args) {
        switch (proc) {
            case "sp_prepare" -> { // (@handle int OUTPUT, @params, @stmt, @options): the handle goes back in RETURNVALUE
                int handle = nextHandle++;
                prepared.put(handle, (String) args.get(2));
                out.u8(0xAC).u16(0).bvarchar("@handle").u8(1).i32(0).bytes(0x26, 4, 4).i32(handle);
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
            // Only sp_prepare, sp_execute, sp_executesql and sp_unprepare are served; any other
            // procedure, including sp_prepexec and the sp_cursor procedures that SQL Server
            // provides, gets error 2812 here.
            default -> error(2812, "Could not find stored procedure '" + proc + "'.");
        }
    }

    /** Runs the statements of sql: a result set or count and a DONE (DONEINPROC in an RPC) for each. */
    private void run(String sql, List<Object> args, boolean inProc) {
        int doneToken = inProc ? DONEINPROC : DONE;
        for (String stmt : TsqlToH2.split(sql)) {
            try {
                if (TsqlToH2.session(h2, stmt)) {
                    continue;
                }
                String verb = TsqlToH2.verb(stmt);
                try (PreparedStatement ps = TsqlToH2.execute(h2, stmt, args); ResultSet rs = ps.getResultSet()) {
                    if (rs != null) {
                        done(doneToken, MORE | COUNT, 0xC1, writeResultSet(rs));
                    } else {
                        int cmd = List.of("select", "insert", "delete", "update").indexOf(verb); // 0xC1...0xC5
                        boolean dml = cmd > 0 || verb.equals("merge");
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
        out.u8(0x81).u16(n); // COLMETADATA
        for (int c = 1; c <= n; c++) {
            out.u16(0).u16(md.isNullable(c) == ResultSetMetaData.columnNoNulls ? 0x08 : 0x09); // user type, flags
            kinds[c] = switch (md.getColumnType(c)) {
                case Types.TINYINT, Types.SMALLINT, Types.INTEGER -> 'i';
                case Types.BIGINT -> 'l';
                case Types.BOOLEAN, Types.BIT -> 'b';
                case Types.REAL, Types.FLOAT, Types.DOUBLE -> 'f';
                case Types.DECIMAL, Types.NUMERIC -> "DECFLOAT".equals(md.getColumnTypeName(c)) ? 'f' : 'd';
                case Types.TIMESTAMP -> 't';
                case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> 'x';
                default -> 's'; // text; also date, time and the like, as SQL Server sends them to TDS 7.1 clients
            };
            switch (kinds[c]) {
                case 'i', 'l' -> out.bytes(0x26, kinds[c] == 'i' ? 4 : 8); // INTN
                case 'b' -> out.bytes(0x68, 1); // BITN
                case 'f' -> out.bytes(0x6D, 8); // FLTN
                case 't' -> out.bytes(0x6F, 8); // DATETIMN
                case 'x' -> out.u8(0xA5).u16(8000); // BIGVARBINARY
                case 'd' -> { // DECIMALN
                    int precision = Math.max(1, Math.min(38, md.getPrecision(c)));
                    scales[c] = Math.max(0, Math.min(precision, md.getScale(c)));
                    out.bytes(0x6A, 17, precision, scales[c]);
                }
                default -> out.u8(0xE7).u16(8000).bytes(COLLATION); // NVARCHAR
            }
            out.bvarchar(md.getColumnLabel(c));
        }
        long rows = 0;
        for (; rs.next(); rows++) {
            out.u8(0xD1); // ROW
            for (int c = 1; c <= n; c++) {
                writeValue(rs, c, kinds[c], scales[c]);
            }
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
            case 'i' -> out.u8(4).i32(((Number) v).intValue());
            case 'l' -> out.u8(8).i64(((Number) v).longValue());
            case 'b' -> out.u8(1).u8((Boolean) v ? 1 : 0);
            case 'f' -> out.u8(8).i64(Double.doubleToLongBits(((Number) v).doubleValue()));
            case 'd' -> { // length, sign (1 positive), magnitude least significant byte first
                BigDecimal d = ((BigDecimal) v).setScale(scale, RoundingMode.HALF_UP);
                byte[] magnitude = d.unscaledValue().abs().toByteArray();
                out.u8(17).u8(d.signum() < 0 ? 0 : 1);
                for (int j = 0; j < 16; j++) {
                    out.u8(j < magnitude.length ? magnitude[magnitude.length - 1 - j] : 0);
                }
            }
            case 't' -> { // days since 1900-01-01, 1/300 seconds since midnight
                LocalDateTime t = (LocalDateTime) v;
                long days = ChronoUnit.DAYS.between(DAY_ZERO, t.toLocalDate());
                long ticks = Math.round(t.toLocalTime().toNanoOfDay() * 3e-7);
                if (ticks == 300L * 86400) {
                    days++;
                    ticks = 0;
                }
                out.u8(8).i32((int) days).i32((int) ticks);
            }
            case 'x' -> out.u16(((byte[]) v).length).bytes((byte[]) v);
            default -> out.u16(((String) v).length() * 2).ucs2((String) v);
        }
    }

    private void done(int token, int status, int cmd, long count) {
        out.u8(token);
        lastDone = out.size();
        out.u16(status).u16(cmd).i32((int) count);
    }

    private void error(int number, String text) { // state 1, severity 16, server, procedure, line
        String message = text.length() > 4000 ? text.substring(0, 4000) : text;
        token(0xAA, new Out().i32(number).bytes(1, 16).u16(message.length()).ucs2(message).bvarchar("SQLSTUB").bvarchar("").u16(1));
    }

    private void token(int type, Out body) {
        out.u8(type).u16(body.size()).bytes(body.toByteArray());
    }

    /** The SQL Server error number for an H2 error, so that jTDS gives it the usual SQLState. */
    private static int msNumber(SQLException e) {
        return switch (e.getErrorCode()) {
            case 137, 241 -> e.getErrorCode(); // raised by the stand-in itself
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
        Out u8(int v) {
            write(v);
            return this;
        }

        Out u16(int v) { return u8(v).u8(v >> 8); }
        Out i32(int v) { return u16(v).u16(v >> 16); }
        Out i64(long v) { return i32((int) v).i32((int) (v >> 32)); }

        Out bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }

        Out bytes(int... b) {
            for (int v : b) {
                write(v);
            }
            return this;
        }

        Out ucs2(String s) { return bytes(s.getBytes(StandardCharsets.UTF_16LE)); }
        Out bvarchar(String s) { return u8(s.length()).ucs2(s); }
        int at(int pos) { return buf[pos] & 0xFF; }
        void patch(int pos, int v) { buf[pos] = (byte) v; }
    }

    /** Little-endian reader of a client message. */
    private static final class In {
        private final byte[] b;
        private int p;

        In(byte[] b) { this.b = b; }
        int remaining() { return b.length - p; }
        int peek() { return b[p] & 0xFF; }
        int u8() { return b[p++] & 0xFF; }
        int u16() { return u8() | u8() << 8; }
        int i32() { return u16() | u16() << 16; }
        long i64() { return i32() & 0xFFFFFFFFL | (long) i32() << 32; }

        byte[] bytes(int n) {
            p += n;
            return Arrays.copyOfRange(b, p - n, p);
        }

        String ucs2(int chars) { return new String(bytes(chars * 2), StandardCharsets.UTF_16LE); }
        int u16At(int pos) { return b[pos] & 0xFF | (b[pos + 1] & 0xFF) << 8; }
        int i32At(int pos) { return u16At(pos) | u16At(pos + 2) << 16; }
        String ucs2At(int pos, int chars) { return new String(b, pos, chars * 2, StandardCharsets.UTF_16LE); }

        /** One RPC parameter: TYPE_INFO, then the value; the types jTDS sends with TDS 7 and 8. */
        Object value() {
            int type = u8();
            switch (type) {
                case 0x26, 0x68, 0x6D, 0x6F, 0x27 -> { // INTN, BITN, FLTN, DATETIMN, VARCHAR (for NULL)
                    u8(); // maximum length
                    int len = u8();
                    return len == 0 ? null : switch (type) {
                        case 0x26 -> len == 8 ? (Object) i64() : (Object) (len == 4 ? i32() : len == 2 ? (short) u16() : u8());
                        case 0x68 -> u8() != 0;
                        case 0x6D -> len == 8 ? Double.longBitsToDouble(i64()) : (double) Float.intBitsToFloat(i32());
                        case 0x6F -> DAY_ZERO.plusDays(i32()).atStartOfDay().plusNanos(Math.round(i32() * 1000 / 300f) * 1_000_000L);
                        default -> new String(bytes(len), CP1252);
                    };
                }
                case 0x6A, 0x6C -> { // DECIMALN, NUMERICN: maximum length, precision, scale, length, sign, magnitude
                    u16(); // maximum length, precision
                    int scale = u8();
                    int len = u8();
                    if (len == 0) {
                        return null;
                    }
                    boolean positive = u8() == 1;
                    byte[] magnitude = bytes(len - 1);
                    for (int i = 0, j = magnitude.length - 1; i < j; i++, j--) {
                        byte x = magnitude[i];
                        magnitude[i] = magnitude[j];
                        magnitude[j] = x;
                    }
                    BigDecimal d = new BigDecimal(new BigInteger(1, magnitude), scale);
                    return positive ? d : d.negate();
                }
                case 0xE7, 0xEF, 0xA7, 0xAF, 0xA5, 0xAD -> { // NVARCHAR, NCHAR, BIGVARCHAR, BIGCHAR, BIGVARBINARY, BIGBINARY
                    u16(); // maximum length
                    boolean text = type != 0xA5 && type != 0xAD;
                    bytes(text ? 5 : 0); // collation
                    int len = u16();
                    return len == 0xFFFF ? null : decode(type, bytes(len), text);
                }
                case 0x63, 0x23, 0x22 -> { // NTEXT, TEXT, IMAGE
                    i32(); // maximum length
                    bytes(type != 0x22 ? 5 : 0); // collation
                    return decode(type, bytes(i32()), type != 0x22);
                }
                default -> throw new IllegalStateException("unsupported TDS parameter type 0x" + Integer.toHexString(type));
            }
        }

        private static Object decode(int type, byte[] data, boolean text) {
            boolean unicode = type == 0xE7 || type == 0xEF || type == 0x63;
            return !text ? data : new String(data, unicode ? StandardCharsets.UTF_16LE : CP1252);
        }
    }
}
