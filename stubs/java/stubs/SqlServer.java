// Stand-in for Microsoft SQL Server, for local runs and tests only: it is not the real server.
// It speaks enough TDS for jTDS 1.3.1 (default settings) and hands the SQL to an in-memory H2
// database in MSSQLServer mode; it also answers the SQL Server Browser on UDP, so that a jTDS
// URL naming instanceName=MSSQLSERVER2014 connects at once.
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SQL Server stand-in. {@code java stubs.SqlServer [--port N] [--browser-port N] [file.sql ...]}
 * or {@code SqlServer.start(port, files)}: an empty H2 database gets the project's schema
 * (system property {@code sqlserver.schema}, default {@code src/main/sql/golfville.sql}) and then
 * the given SQL files, in order; clients connect on 127.0.0.1.
 */
public final class SqlServer implements AutoCloseable {
    public static final String INSTANCE = "MSSQLSERVER2014";
    public static final String HOST = "127.0.0.1";
    private static final AtomicInteger DATABASES = new AtomicInteger();

    private final String url;
    private final Connection keepAlive;
    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("sqlserver.port", 1433);
        int browserPort = Integer.getInteger("sqlserver.browserPort", 1434);
        List<Path> files = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--browser-port" -> browserPort = Integer.parseInt(args[++i]);
                default -> files.add(Path.of(args[i]));
            }
        }
        SqlServer server = start(port, browserPort, files);
        System.out.println("SQL Server stand-in listening on " + HOST + ":" + server.port()
                + (browserPort > 0 ? ", browser on UDP " + browserPort : "") + ", instance " + INSTANCE);
        Thread.currentThread().join(); // serve until the process is stopped
    }

    /** Starts a server on tcpPort (0: any free port) with the browser on UDP port sqlserver.browserPort (default 1434). */
    public static SqlServer start(int tcpPort, List<Path> sqlFiles) throws IOException, SQLException {
        return start(tcpPort, Integer.getInteger("sqlserver.browserPort", 1434), sqlFiles);
    }

    /** Starts a server; browserPort 0 or less: no browser. */
    public static SqlServer start(int tcpPort, int browserPort, List<Path> sqlFiles) throws IOException, SQLException {
        return new SqlServer(tcpPort, browserPort, sqlFiles);
    }

    private SqlServer(int tcpPort, int browserPort, List<Path> sqlFiles) throws IOException, SQLException {
        url = "jdbc:h2:mem:sqlserver" + DATABASES.incrementAndGet() + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE"
                + ";CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE;LOCK_TIMEOUT=10000;DB_CLOSE_DELAY=-1";
        keepAlive = DriverManager.getConnection(url);
        try {
            keepAlive.createStatement().execute("CREATE ALIAS MSSQL_GETDATE FOR 'stubs.TsqlToH2.getdate'");
            String schema = System.getProperty("sqlserver.schema", "src/main/sql/golfville.sql");
            List<Path> files = new ArrayList<>();
            if (!schema.isEmpty()) {
                files.add(Path.of(schema));
            }
            files.addAll(sqlFiles);
            for (Path f : files) {
                load(f);
            }
            tcp = new ServerSocket();
            tcp.bind(new InetSocketAddress(HOST, tcpPort));
            udp = browserPort > 0 ? new DatagramSocket(new InetSocketAddress(HOST, browserPort)) : null;
        } catch (IOException | SQLException | RuntimeException e) {
            close();
            throw e;
        }
        thread("sqlserver-accept", this::accept).start();
        if (udp != null) {
            thread("sqlserver-browser", this::browse).start();
        }
    }

    /** The TCP port clients connect to. */
    public int port() {
        return tcp.getLocalPort();
    }

    /** Stops listening, drops the clients' connections and the database. */
    @Override
    public void close() {
        try {
            if (tcp != null) {
                tcp.close();
            }
            if (udp != null) {
                udp.close();
            }
            for (Socket s : clients) {
                s.close();
            }
            // SHUTDOWN drops the in-memory database, so unlike SQL Server nothing written survives
            // close().
            keepAlive.createStatement().execute("SHUTDOWN");
            keepAlive.close();
        } catch (IOException | SQLException e) {
            // already closed
        }
    }

    private void load(Path file) throws IOException, SQLException {
        for (String stmt : TsqlToH2.split(Files.readString(file, StandardCharsets.UTF_8))) {
            if (!TsqlToH2.session(keepAlive, stmt)) {
                try {
                    TsqlToH2.execute(keepAlive, stmt, List.of()).close();
                } catch (SQLException e) {
                    throw new SQLException(file + ": " + e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
                }
            }
        }
    }

    private void accept() {
        while (!tcp.isClosed()) {
            try {
                Socket s = tcp.accept();
                s.setTcpNoDelay(true);
                clients.add(s);
                Connection h2 = DriverManager.getConnection(url);
                thread("sqlserver-client-" + s.getPort(), () -> {
                    new TdsSession(s, h2).run();
                    clients.remove(s);
                }).start();
            } catch (IOException | SQLException e) {
                // closed, or one client could not be served
            }
        }
    }

    /** SQL Server Browser: names this instance and its TCP port. */
    private void browse() {
        byte[] buf = new byte[1024];
        while (!udp.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                udp.receive(request);
                int kind = request.getLength() > 0 ? buf[0] : 0;
                String asked = new String(buf, 1, Math.max(0, request.getLength() - 1), StandardCharsets.US_ASCII).replace("\0", "");
                if (kind == 2 || kind == 3 || kind == 4 && asked.equalsIgnoreCase(INSTANCE)) {
                    byte[] info = ("ServerName;localhost;InstanceName;" + INSTANCE
                            + ";IsClustered;No;Version;12.0.2000.8;tcp;" + port() + ";;").getBytes(StandardCharsets.US_ASCII);
                    byte[] reply = new byte[info.length + 3];
                    reply[0] = 5;
                    reply[1] = (byte) info.length;
                    reply[2] = (byte) (info.length >> 8);
                    System.arraycopy(info, 0, reply, 3, info.length);
                    udp.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed, or a reply could not be sent
            }
        }
    }

    private static Thread thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
