package org.braretec.tunnelyP2p;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;

import org.braretec.tunnelyP2p.config.TunnelConfig;

/**
 * Keeps tests on this machine: a STUN responder on 127.0.0.1, the settings that point the probes
 * at it, and a local echo server standing in for the game server.
 */
public final class LocalNetwork {
    /**
     * Shared by every test in the JVM and never closed.
     */
    private static DatagramSocket stun;

    private LocalNetwork() {}

    /**
     * Points STUN at the local responder and the connectivity probe at 127.0.0.1; UPnP off.
     */
    public static synchronized TunnelConfig use() throws IOException {
        // Only the first call starts the responder. Later calls just reapply the settings, which
        // other tests may have reset.
        if (stun == null) {
            stun = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            Thread responder = new Thread(LocalNetwork::answerStun, "stun-responder");
            // Daemon, so this thread never keeps the JVM alive.
            responder.setDaemon(true);
            responder.start();
        }
        TunnelConfig config = TunnelConfig.getInstance();
        config.stunServers = List.of("127.0.0.1:" + stun.getLocalPort());
        config.connectivityTestHosts = List.of("127.0.0.1");
        config.enableUPnP = false;
        config.includeLocalIPInToken = true;
        config.showTokenInChat = true;
        return config;
    }

    /**
     * Answers each binding request with the sender's address as XOR-MAPPED-ADDRESS (RFC 5389).
     */
    private static void answerStun() {
        // The buffer is reused for each request; the reply is built from it before the next
        // receive overwrites it.
        byte[] buf = new byte[1500];
        while (true) {
            try {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                stun.receive(request);
                // Skips anything shorter than the 20-byte header or whose message type is not
                // 0x0001.
                if (request.getLength() < 20 || buf[0] != 0 || buf[1] != 1) continue;
                ByteBuffer reply = ByteBuffer.allocate(32);
                // Header: type, attribute length 12, then request bytes 4 to 19 copied back. The
                // reply is 4 + 16 + 12 = 32 bytes.
                reply.putShort((short) 0x0101).putShort((short) 12).put(buf, 4, 16);
                // Attribute: type, value length 8, a zero byte, family 1, then 2 bytes of port and
                // 4 of address.
                reply.putShort((short) 0x0020).putShort((short) 8).put((byte) 0).put((byte) 1);
                // The port is XORed with the top 16 bits of the 32-bit constant used for the
                // address below.
                reply.putShort((short) (request.getPort() ^ 0x2112));
                // getInt reads only the first four address bytes, so the reply always carries an
                // IPv4 address.
                reply.putInt(ByteBuffer.wrap(request.getAddress().getAddress()).getInt() ^ 0x2112A442);
                stun.send(new DatagramPacket(reply.array(), 32, request.getSocketAddress()));
            } catch (IOException e) {
                // Any receive or send failure ends the responder for good.
                return;
            }
        }
    }

    /**
     * A TCP server on 127.0.0.1 that echoes every connection back to itself.
     */
    public static ServerSocket echoServer() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            // accept throws once the server is closed, which ends this loop through the return
            // below.
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread echo = new Thread(() -> {
                        // Closes the connection when the client stops sending.
                        try (socket) {
                            socket.getInputStream().transferTo(socket.getOutputStream());
                        } catch (IOException ignored) {
                        }
                    });
                    echo.setDaemon(true);
                    echo.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public static int freePort() throws IOException {
        return freePorts(1)[0];
    }

    /**
     * Distinct ports that were free a moment ago
     */
    public static int[] freePorts(int count) throws IOException {
        ServerSocket[] sockets = new ServerSocket[count];
        int[] ports = new int[count];
        try {
            for (int i = 0; i < count; i++) {
                // Every socket stays open until all the ports are chosen, which keeps them
                // distinct. Another process may still take a port once it is closed.
                sockets[i] = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                ports[i] = sockets[i].getLocalPort();
            }
        } finally {
            for (ServerSocket s : sockets) {
                // Null when an earlier bind threw before this slot was filled.
                if (s != null) s.close();
            }
        }
        return ports;
    }

    /**
     * Reads exactly n bytes as text, failing after the socket's timeout.
     */
    public static String read(Socket socket, int n) throws IOException {
        // Overrides any earlier timeout with 5000 ms. readNBytes returns fewer bytes than asked if
        // the peer closes first.
        socket.setSoTimeout(5000);
        InputStream in = socket.getInputStream();
        // Decodes with the platform default charset.
        return new String(in.readNBytes(n));
    }
}
