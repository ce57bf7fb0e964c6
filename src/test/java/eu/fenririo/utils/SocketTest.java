/*
 * Runs the socket plug-in against a loopback ServerSocket and checks the cc.NSockets scripts. It
 * covers: connect returns an index, hex text sent reaches the peer as bytes, the peer's bytes and
 * close come back, and closesocket ends the stream. The scripts come from other threads, so the
 * tests wait with awaitJs.
 */
package eu.fenririo.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

import org.cocos2dx.javascript.GameRun;
import org.junit.After;
import org.junit.Test;

public class SocketTest extends GameRun {

    private final ServerSocket peer;

    public SocketTest() throws Exception {
        peer = new ServerSocket();
        // A small receive buffer on the peer means the 5 MB send below cannot be taken in one
        // piece.
        peer.setReceiveBufferSize(4096);
        peer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1);
        // The five-second timeouts make a missing connection or missing data fail the test instead
        // of hanging it.
        peer.setSoTimeout(5000);
    }

    @After
    public void closePeer() throws Exception {
        peer.close();
    }

    /** Connects a socket with tag 7 to the peer and returns the peer's end. */
    private Socket connect(int index) throws Exception {
        // Indexes count up per connection within a test, the first one being 0.
        assertEquals(index, socket.socket("127.0.0.1", peer.getLocalPort(), 7));
        Socket accepted = peer.accept();
        accepted.setSoTimeout(5000);
        awaitJs("cc.NSockets.onConnected(7," + index + ")");
        return accepted;
    }

    @Test
    public void connectReturnsTheIndexAndRefusalOrUnknownHostDisconnects() throws Exception {
        start();
        connect(0).close();
        peer.close();
        // The peer is closed, so the connection is refused. The refused socket still takes the
        // next index, 1, and is reported as disconnected.
        int refused = socket.socket("127.0.0.1", peer.getLocalPort(), 8);
        assertEquals(1, refused);
        awaitJs("cc.NSockets.onDisconnected(8,1)");
        // An unknown host also takes an index, here 2.
        assertEquals(2, socket.socket("no-such-host.invalid", 80, 9));
        awaitJs("cc.NSockets.onDisconnected(9,2)");
    }

    @Test
    public void sentBytesReachThePeerInOrderAcrossPartialWrites() throws Exception {
        start();
        Socket remote = connect(0);
        byte[] data = new byte[5 << 20];
        new Random(1).nextBytes(data);
        // Each byte becomes two hex characters, so the first data.length characters are the first
        // half of the data. Sending in two calls checks that the halves join in order.
        String hex = socket.bytesToHex(data, data.length);
        socket.send(0, hex.substring(0, data.length));
        socket.send(0, hex.substring(data.length));
        byte[] received = new byte[data.length];
        new DataInputStream(remote.getInputStream()).readFully(received);
        assertArrayEquals(data, received);
        remote.close();
    }

    @Test
    public void peerBytesAndCloseReachJs() throws Exception {
        start();
        Socket remote = connect(0);
        remote.getOutputStream().write(new byte[] {0x0A, (byte) 0xFF, 0x10});
        // Peer bytes reach JS as upper-case hex, so 0x0A, 0xFF and 0x10 give 0AFF10.
        awaitJs("cc.NSockets.onMessage(7,0, \"0AFF10\")");
        remote.close();
        awaitJs("cc.NSockets.onDisconnected(7,0)");
    }

    @Test
    public void closesocketEndsTheStream() throws Exception {
        start();
        InputStream remote = connect(0).getInputStream();
        socket.closesocket(0);
        // A read() of -1 means the peer saw the end of the stream.
        assertEquals(-1, remote.read());
    }
}
