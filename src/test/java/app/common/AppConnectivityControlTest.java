package app.common;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import GarleLin.Connections.Connections;
import GarleLin.Connections.IConnections;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import support.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AppConnectivityControl as the engine uses it: the reconnect rules of the connectivity watch,
 * and the socket, DNS and HTTP bridge, driven through the IConnections face the engine holds
 * (the application) against servers on the loopback interface. What the app hands back to the
 * engine is recorded at GarleLin's Connections.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConnectivityControlTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    /**
     * Results reach the engine from the app's own threads, so a blocking queue collects them and
     * next() waits with a timeout.
     */
    private final BlockingQueue<String> toEngine = new LinkedBlockingQueue<String>();
    /**
     * The engine instance in place before the test; restore() puts it back.
     */
    private Connections standIn;

    @Before
    public void recordWhatReachesTheEngine() {
        // A new process: no call of an earlier test in this JVM is going on.
        BaseActivity.setActive(false);
        standIn = Connections.getInstance();
        // Swaps the static "instance" field, so every result the app hands to the engine becomes
        // one line in toEngine. Only ReconnectRequest also goes on to the real engine; the others
        // are only recorded. The field name must match the one in Connections.
        ReflectionHelpers.setStaticField(Connections.class, "instance", new Connections() {
            @Override public void ReconnectRequest() {
                toEngine.add("reconnect");
                super.ReconnectRequest();
            }
            @Override public void ConnectionResultTcpSslConnectionConnected(int ref, String address, int port) {
                toEngine.add("connected " + ref);
            }
            @Override public void ConnectionResultTcpSslConnectionData(int ref, byte[] data, int length) {
                toEngine.add("data " + ref + " " + text(data, length));
            }
            @Override public void ConnectionResultTcpSslConnectionClosed(int ref, int error, String text) {
                toEngine.add("closed " + ref + " " + error);
            }
            @Override public void ConnectionResultTcpSslConnectionError(int ref, int errorClass, int error, String text) {
                toEngine.add("error " + ref + " " + error);
            }
            @Override public void ConnectionResultUdpConnectionData(int ref, byte[] data, int length) {
                toEngine.add("udp " + ref + " " + text(data, length));
            }
            @Override public void ConnectionResultWebResponseData(int ref, int code, byte[] data, int length, String url) {
                toEngine.add("web " + ref + " " + code + " " + text(data, length));
            }
            @Override public void DnsQueryResultOk(int ref, String host, String[] addresses, int count) {
                toEngine.add("dns " + ref + " " + host + " " + String.join(",", addresses));
            }
        });
    }

    /** The engine stand-in outlives the test in this JVM: the call ends and its Connections is back. */
    @After
    public void restore() {
        if (AppHost.app().callListener.isCallActive()) {
            AppHost.app().callListener.stopCall();
            AppHost.idle(500);
        }
        // Put back after the call has ended, so nothing from it reaches the recording instance
        // later.
        ReflectionHelpers.setStaticField(Connections.class, "instance", standIn);
    }

    @Test
    public void reconnectOnlyAfterStartUpAndOutsideCalls() {
        Application app = RuntimeEnvironment.getApplication();
        // startCall below only succeeds once the microphone may be used.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Start-up: the network state the watch finds when it starts is only recorded.
        network(true);
        // The broadcast sent above is sticky, so the watch gets it as it registers here. This is
        // the start-up state, which must not cause a reconnect.
        MainActivity main = AppHost.startMain();
        AppHost.register("alice", "secret1");
        assertNull(toEngine.poll());

        // Outside a call, a network that comes back asks the engine to reconnect.
        network(false);
        network(true);
        // poll() does not wait: network() has already idled 100 ms, so the request is there by
        // now.
        assertEquals("reconnect", toEngine.poll());

        // During a call the watch leaves the connection to the call.
        assertTrue(AppHost.app().callListener.startCall("0101234567", null, main));
        AppHost.idle(100);
        network(false);
        network(true);
        assertNull(toEngine.poll());
    }

    @Test
    public void tcpBridgeCarriesDataBothWays() throws Exception {
        IConnections engine = AppHost.app();
        // Port 0 picks a free port; a backlog of 1 holds the one connection.
        try (ServerSocket server = new ServerSocket(0, 1, LOOPBACK)) {
            // The ref (7) names the connection in every result, so the results can be told apart.
            engine.IConnectionsStartTcpConnection(7, LOOPBACK.getHostAddress(), server.getLocalPort());
            try (Socket peer = server.accept()) {
                assertEquals("connected 7", next());
                engine.IConnectionsSendData(7, bytes("ping"), 4);
                assertEquals("ping", read(peer.getInputStream(), 4));
                peer.getOutputStream().write(bytes("pong"));
                assertEquals("data 7 pong", next());
            }
            // Closing the peer's socket at the end of the try reaches the engine as "closed" with
            // error 0.
            assertEquals("closed 7 0", next());
        }
    }

    @Test
    public void tcpRefusedAndCancelled() throws Exception {
        IConnections engine = AppHost.app();
        int closedPort;
        // The port is freed again at once, so nothing listens and the connect is refused. That
        // reports an error with connectionLostError's code, not a close.
        try (ServerSocket unused = new ServerSocket(0, 1, LOOPBACK)) {
            closedPort = unused.getLocalPort();
        }
        engine.IConnectionsStartTcpConnection(8, LOOPBACK.getHostAddress(), closedPort);
        assertEquals("error 8 " + app.calllog.ConnectionError.connectionLostError.getCode(), next());

        // A connection the engine cancels is closed and not reported back; later data is dropped.
        try (ServerSocket server = new ServerSocket(0, 1, LOOPBACK)) {
            engine.IConnectionsStartTcpConnection(9, LOOPBACK.getHostAddress(), server.getLocalPort());
            try (Socket peer = server.accept()) {
                assertEquals("connected 9", next());
                assertTrue(engine.IConnectionsCancelConnection(9, "done"));
                // The peer sees end of stream, so the cancel really closed the socket.
                assertEquals(-1, peer.getInputStream().read());
                // A send after the cancel returns 0 bytes.
                assertEquals(0, engine.IConnectionsSendData(9, bytes("late"), 4));
            }
            // The server closes connection 10 at once. A close from the far end is still reported,
            // unlike the cancel of 9.
            engine.IConnectionsStartTcpConnection(10, LOOPBACK.getHostAddress(), server.getLocalPort());
            server.accept().close();
            assertEquals("connected 10", next());
            assertEquals("closed 10 0", next());
        }
        // Nothing was reported for the cancelled connection 9.
        assertNull("nothing more reached the engine", toEngine.poll());
    }

    @Test
    public void udpAndDnsBridge() throws Exception {
        IConnections engine = AppHost.app();
        try (DatagramSocket peer = new DatagramSocket(0, LOOPBACK)) {
            // Bounds receive() to 10 s, so a lost datagram fails the test instead of hanging it.
            peer.setSoTimeout(10000);
            // The engine sends right after the start: no connect report comes first.
            engine.IConnectionsStartUdpConnection(11, LOOPBACK.getHostAddress(), peer.getLocalPort(), false);
            engine.IConnectionsSendData(11, bytes("rtp?"), 4);
            DatagramPacket packet = new DatagramPacket(new byte[16], 16);
            peer.receive(packet);
            assertEquals("rtp?", text(packet.getData(), packet.getLength()));
            // The reply goes to the packet's source, which is the app's UDP socket.
            peer.send(new DatagramPacket(bytes("rtp!"), 4, packet.getSocketAddress()));
            assertEquals("udp 11 rtp!", next());
            engine.IConnectionsCancelConnection(11, "done");
        }

        // localhost resolves through the system resolver. The answer only has to include the
        // loopback address, as other addresses may come too.
        engine.IConnectionsDnsQuery(12, "localhost");
        String answer = next();
        assertTrue(answer, answer.startsWith("dns 12 localhost ") && answer.contains(LOOPBACK.getHostAddress()));
    }

    @Test
    public void webBridgeAnswersRefusesAndCancels() throws Exception {
        IConnections engine = AppHost.app();
        // held opens once the server has the /slow request, and release lets it answer. Cancelling
        // in between makes the answer come after the cancel.
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        server.createContext("/", exchange -> {
            String body = read(exchange.getRequestBody(), -1);
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                held.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Echoes the method and body, so a GET with no body answers "GET " with a trailing
            // space.
            byte[] answer = bytes(exchange.getRequestMethod() + " " + body);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        String base = "http://" + LOOPBACK.getHostAddress() + ":" + server.getAddress().getPort();
        try {
            engine.IConnectionsStartWebRequest(20, base + "/balance");
            assertEquals("web 20 200 GET ", next());
            engine.IConnectionsStartWebRequestPost(21, base + "/pay", bytes("amount=5"));
            assertEquals("web 21 200 POST amount=5", next());

            // A cancelled request gets no answer.
            engine.IConnectionsStartWebRequest(22, base + "/slow");
            assertTrue(held.await(10, TimeUnit.SECONDS));
            // Cancel before release, so the server's answer is sent after the request is
            // cancelled.
            engine.IConnectionsCancelWebRequest(22);
            release.countDown();
        } finally {
            // Stopped here, so request 23 below finds no server and is refused.
            server.stop(0);
        }
        // A refused request is answered with no HTTP code and no data.
        engine.IConnectionsStartWebRequest(23, base + "/balance");
        // A refused request reports code 0 with empty data, hence "web 23 0 ".
        assertEquals("web 23 0 ", next());
        assertNull("nothing for the cancelled request", toEngine.poll());
    }

    private String next() throws InterruptedException {
        // Waits up to 10 s. A null result fails the test with the message below.
        String event = toEngine.poll(10, TimeUnit.SECONDS);
        assertNotNull("an answer reaches the engine", event);
        return event;
    }

    /** Sets the Wi-Fi up or down and sends the (sticky) broadcast the system sends for it. */
    private static void network(boolean connected) {
        // Arguments: the detailed state, Wi-Fi type, subtype 0, available, and the coarse state,
        // kept in step with the detailed state.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Gives the info the type name "WIFI".
        ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        // Sticky, so a receiver registered later still gets the latest state; the start-up case
        // relies on this.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
        // Lets the receiver run before the caller checks what reached the engine.
        AppHost.idle(100);
    }

    private static String text(byte[] data, int length) {
        return new String(data, 0, length, StandardCharsets.US_ASCII);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /** Reads count bytes, or up to the end when count is -1. */
    private static String read(InputStream in, int count) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        // A count of -1 reads up to the end of the stream. Either way reading stops at the end, so
        // the result may be shorter than count.
        while ((count < 0 || out.size() < count) && (b = in.read()) >= 0) {
            out.write(b);
        }
        return text(out.toByteArray(), out.size());
    }
}
