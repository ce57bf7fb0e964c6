/*
 * Gives the Cocos JavaScript layer non-blocking TCP sockets whose data travels as hex text. socket
 * opens a channel, appends a ConnectionState and returns its list index; send queues decoded bytes
 * in that entry's out buffer. A background thread started by init runs a selector loop that
 * finishes connects, reads incoming bytes and drains out buffers. It reports onConnected,
 * onMessage and onDisconnected with the caller's tag and the index, through calls queued on the GL
 * thread to the object named in callback. init must run first because every static method reaches
 * the connections through instance.
 */
package eu.fenririo.utils;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.cocos2dx.javascript.service.SDKClass;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class socket extends SDKClass implements Runnable{
	/**
	 * Set by init; every static method reaches the selector and the connection list through it.
	 */
	public static socket instance;
	public static final String TAG ="eu.fenririo.utils.socket";
	public static String callback = "cc.NSockets";
	private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Encodes the first len bytes as two uppercase hex digits each, high nibble first; the bytes
	 * 0x0A and 0xFF give "0AFF". len must not exceed the array length.
	 */
	public static String bytesToHex(byte[] bytes, int len) {
	    char[] hexChars = new char[len * 2];
	    for ( int j = 0; j <len; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = HEX_ARRAY[v >>> 4];
	        hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	static void callCallback(final String method) {
		
		((Cocos2dxActivity)instance.getContext()).runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString( socket.callback + "." + method + "()");
				
			}
		});
		
		
	}
	
	/**
	 * Schedules callback.method(tag,index) on the GL thread; tag is the caller's own value and
	 * index the entry's position in Sockets.
	 */
	static void callCallback(final String method, final int tag, final int index) {
		
		((Cocos2dxActivity)instance.getContext()).runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString( socket.callback + "." + method + "(" + tag + "," + index + ")");
				
			}
		});
		
		
		
	}

    /**
     * data goes between quotes unescaped; the loop passes only hex text, which needs no escaping.
     */
    static void callCallback(final String method, final int tag, final int index, final String data) {

        ((Cocos2dxActivity)instance.getContext()).runOnGLThread(new Runnable() {

            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString( socket.callback + "." + method + "(" + tag + "," + index + ", \"" + data + "\")");

            }
        });


    }

	
	/**
	 * Per-connection record, also used as the selection key attachment. outBuffer holds the unsent
	 * bytes from position 0 to capacity, and the record's monitor guards that buffer between send
	 * and the select thread.
	 */
	static class ConnectionState {
		public SocketChannel channel;
		public ByteBuffer outBuffer;
		public boolean reading = false;
		public boolean writing = false;
		public int tag;
		public int index;
	};
	
	/**
	 * Entries are only appended, never removed, so an index stays valid after its channel closes.
	 */
	public ArrayList<ConnectionState> Sockets = new ArrayList<ConnectionState>();
	public Selector selector;
	
	/**
	 * Closing the channel also cancels its selector key. No onDisconnected is sent, and the entry
	 * stays in the list.
	 */
	public static void closesocket(int index) {
		try {
			instance.Sockets.get(index).channel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void initCallbackString(String callbackStr) {
		callback = callbackStr;
	}
	
	/**
	 * data must be hex of even length, two characters per byte. The pending buffer is replaced by
	 * a larger one: with 01 02 03 unsent, send(i,"0A0B") leaves 01 02 03 0A 0B at position 0.
	 * Holding the lock on cs keeps the select thread from writing or trimming the buffer
	 * meanwhile.
	 */
	public static void send(int index, String data) {
		ConnectionState cs = instance.Sockets.get(index);
		synchronized (cs) {
			ByteBuffer nw = ByteBuffer.allocate((null == cs.outBuffer ? 0 : cs.outBuffer.capacity()) + data.length() / 2);
			if (null != cs.outBuffer) {
				for (int i = 0; i < cs.outBuffer.capacity(); i++) {
					nw.put(cs.outBuffer.get(i));
				}
			}
			for (int i = 0; i < data.length(); i += 2) {
				String hexNumber = data.substring(i, i + 2);
				nw.put((byte)Integer.parseInt(hexNumber, 16));
			}
			nw.position(0);
			cs.outBuffer = nw;
		}
	}
	
	/**
	 * Returns -1 only if open throws. Once the entry is added, its index is returned even if
	 * connect or register fails; onDisconnected(tag,index) then follows.
	 */
	public static int socket(String host, int port, int tag) {
		int ret = -1;
		Log.i(TAG, "Connect( " + host + ", " + Integer.toString(port) + ") ");
		SocketChannel channel;
		
		try {
			channel = SocketChannel.open();
			// The new entry's index is the list size before it is added.
			ret = instance.Sockets.size();
			
			ConnectionState cs = new ConnectionState();
			cs.tag = tag;
			cs.channel = channel;
			cs.index = ret;
			
			instance.Sockets.add(cs);
			channel.configureBlocking(false);
			
			// A connect that completes at once gets no connect readiness, so it is reported here.
			if (channel.connect(new InetSocketAddress(host, port))) {
				callCallback("onConnected", tag, ret);
			}
			
			// register can wait for a select call already in progress; the 10 ms timeout in run
			// keeps that wait short. OP_WRITE stays set, so each pass over a connected channel
			// checks the out buffer.
			channel.register(instance.selector,  SelectionKey.OP_CONNECT | 
					SelectionKey.OP_READ | SelectionKey.OP_WRITE, cs);
			
		} catch (Exception e) {
			// An unreachable or unresolved host: the entry is closed and reported as disconnected.
			e.printStackTrace();
			if (ret >= 0) {
				callCallback("onDisconnected", tag, ret);
				closesocket(ret);
			}
		}
		
		return ret;
	}

	@Override
	public void init(Context cntx) {
		socket.instance = this;
		super.init(cntx);
		Log.d(TAG, "init");
		
		try {
			selector = Selector.open();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Thread t = new Thread(this, "selectThread");
		t.start();
		
	}
	
	public void run() {
		int ret = 0;
		// One 10240-byte buffer serves every read, so each onMessage carries at most that many
		// bytes.
		ByteBuffer buf = ByteBuffer.allocate(10240);
		
		while (true) {
			
			
			try {
				// The 10 ms timeout lets the loop come back even when no key is ready.
				ret = selector.select(10L);
			} catch (IOException e) {
				e.printStackTrace();
				ret = 0;
			}
			
			if (ret > 0) {
				
				Set<SelectionKey> sel = selector.selectedKeys();
				Iterator<SelectionKey> iter = sel.iterator();
				while (iter.hasNext()) {
					
					SelectionKey key = iter.next();
					ConnectionState ca = (ConnectionState)key.attachment();
					try {
						int ready = key.readyOps();
						
						if (0 !=(ready & SelectionKey.OP_CONNECT)) {
							
							boolean connected = false;
							try {
								// Errors from finishConnect are swallowed, and isConnected alone
								// decides between onConnected and onDisconnected.
								ca.channel.finishConnect();
							} catch (Exception e) {
								e.printStackTrace();
							}
							connected = ca.channel.isConnected();
							
							if (connected) {

								callCallback("onConnected", ca.tag, ca.index);
								
							} else {
								callCallback("onDisconnected", ca.tag, ca.index);
								try {
									ca.channel.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							
						}
						
						if (0 != (SelectionKey.OP_READ & ready)) {
							ca.reading = true;
							String hex;
							
							int c;
							// Reads until the channel has nothing more. Each positive read becomes
							// one onMessage, and a read of 0 ends the loop with the socket open. A
							// result of -1 (end of stream, a channel no longer connected, or a
							// read error) falls through to the disconnect below.
							while (true) {
								
								c = -1;
								
								boolean connected = ca.channel.isConnected();
								
								if (connected) {
									try {
										// rewind moves the position back to 0; the limit stays at
										// capacity because the buffer is never flipped.
										buf.rewind();
										c = ca.channel.read(buf);
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								
								if (c > 0) {
									hex = bytesToHex(buf.array(), c);
									callCallback("onMessage", ca.tag, ca.index, hex);
								} else {
									break;
								}
							}
							if (-1 == c) {
								callCallback("onDisconnected", ca.tag, ca.index);
								try {
									ca.channel.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							ca.reading = false;
						}

						if (0 != (SelectionKey.OP_WRITE & ready)) {
							synchronized (ca) {
								ca.writing = true;
								
								if (null != ca.outBuffer) {
									int sz = 0;
									try {
										
										// Writes from position 0 toward capacity, and sz counts
										// the bytes taken.
										sz = ca.channel.write(ca.outBuffer);
									} catch (IOException e) {
										e.printStackTrace();
									}
									if (sz > 0) {
										if (sz == ca.outBuffer.capacity()) {
											ca.outBuffer = null;
										} else {
											// The unwritten tail moves to a new buffer at position
											// 0; with 5 bytes pending and 2 written, a 3-byte
											// buffer holds old bytes 2 to 4.
											ByteBuffer nw = ByteBuffer.allocate(ca.outBuffer.capacity() - sz);
											for (int i = sz; i < ca.outBuffer.capacity(); i++) {
												nw.put(i - sz, ca.outBuffer.get(i));
											}
											ca.outBuffer = nw;
											ca.writing = false; // try again
										}
									} else {
										ca.writing = false;
									}
								}
							}
						}
						
						
					} catch (Exception e) {
						
						e.printStackTrace();
						// Any other failure on this key, such as one on a channel already closed,
						// is reported as a disconnect and the channel is closed.
						callCallback("onDisconnected", ca.tag, ca.index);
						try {
							ca.channel.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}
					
					// The selector does not clear its selected set itself, so each key is removed
					// after handling; otherwise the next pass would return it again.
					iter.remove();
				}
				
			}
			
		}
		
	}
	
}
