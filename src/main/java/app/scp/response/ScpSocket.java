/*
 * Abstract TCP line client whose subclasses receive its events through onConnected, onReceive and
 * onDisconnected. connect starts a thread that, while holding lock, closes any previous socket,
 * opens a new one to port 49280 and calls onConnected. The same thread then runs receiveLoop
 * outside the lock and hands each UTF-8 line to onReceive. send2 writes from the caller's thread
 * without taking the lock. disconnect closes the socket under the lock and notifies, which wakes a
 * connect that is waiting on the old socket. Failures while connecting, reading or writing are
 * reported only through onDisconnected, never thrown to the caller.
 */
package app.scp.response;

import app.scp.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public abstract class ScpSocket {

    private static Logger LOG = new Logger("ScpSocket", true);

    /**
     * Guards replacement of socket in connect and disconnect, and is also the monitor that connect
     * waits on. send2 and receiveLoop read socket without it.
     */
    private Object lock = new Object();
    /**
     * null whenever no connection is held. It is set on the connect thread and cleared by
     * disconnect, by a failed connect, or by receiveLoop at end of stream.
     */
    protected Socket socket = null;

    public abstract void onDisconnected();
    public abstract void onConnected();
    public abstract void onReceive(String value);


    /**
     * Returns at once; all work runs on a new thread. connectionTimeout is in milliseconds and
     * goes to Socket.connect.
     */
    public void connect(String ipAddress, int connectionTimeout)
    {
        // Final copies captured by the anonymous Runnable.
        final String finalIpAddress = ipAddress;
        final int finalConnectionTimeout = connectionTimeout;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    synchronized(lock)
                    {

                        // Give a pending disconnect() a chance to release the previous socket.
                        if (socket != null)
                        {
                            try {
                                // wait releases lock so that disconnect can run. It returns after
                                // a notify or after 3 * 1000 = 3000 ms, whichever comes first.
                                lock.wait(3 * 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The old socket is still set after the wait, so this thread closes it
                            // itself before opening a new one.
                            if (socket != null) {
                                try {
                                    socket.close();
                                } catch (IOException e) {
                                    LOG.error("IOException(connect):"+ e.getLocalizedMessage());
                                    onDisconnected();
                                }
                                socket = null;
                            }
                        }

                        socket = new Socket();
                        // The port is fixed at 49280. An unresolvable host makes Socket.connect
                        // throw UnknownHostException, which the catch below reports.
                        InetSocketAddress serverAddress = new InetSocketAddress(finalIpAddress, 49280);

                        // Blocks up to connectionTimeout ms; 0 means wait without limit. A socket
                        // that fails to connect is closed and cleared, so the next connect need
                        // not wait for it.
                        try {
                            socket.connect(serverAddress, finalConnectionTimeout);
                        } catch (IOException e) {
                            socket.close();
                            socket = null;
                            throw e;
                        }

                        LOG.info("socket created");
                        try {
                            // This 100 ms pause happens while lock is held, so a disconnect from
                            // another thread blocks until onConnected has returned.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        onConnected();
                    }

                    // Runs outside the lock so that disconnect can close the socket. The close
                    // makes the blocked readLine throw, which ends the loop.
                    receiveLoop();
                }
                catch(SocketTimeoutException ste){
                    LOG.error("SocketTimeoutException" + ste.getLocalizedMessage());
                    onDisconnected();

                }
                catch(UnknownHostException uhe){
                    LOG.error("UnknownHostException" + uhe.getLocalizedMessage());
                    onDisconnected();
                }
                catch(IOException ie){
                    LOG.error("IOException(run):" + ie.getLocalizedMessage());
                    onDisconnected();
                }

            }
        });
        thread.start();
    }

    /**
     * Reads socket once into a local, so a concurrent disconnect cannot null it between the check
     * and the write. The whole string is written as UTF-8 with no terminator added, so the caller
     * supplies the trailing newline. Returns false when not connected, when value is null, or when
     * the write fails; only the last of these also calls onDisconnected.
     */
    public boolean send2( String value )
    {
        Socket sock = socket;
        if (sock == null)
        {
            return false;
        }

        if (value == null) {
            LOG.error("buffer = null");
            return false;
        }
        try {
            OutputStream out = sock.getOutputStream();
            byte[] writeData = value.getBytes("UTF-8");
            out.write(writeData, 0, writeData.length);

        }
        catch(IOException ie){
            LOG.error("IOException(send):" + ie.getLocalizedMessage());
            onDisconnected();
            return false;
        }

        return true;
    }

    /**
     * A successful close does not call onDisconnected here. The reading thread's blocked readLine
     * then throws a SocketException, and receiveLoop reports it.
     */
    public void disconnect(){
        synchronized(lock) {

            if ( null != socket ) {
                try {
                    socket.close();
                } catch (IOException e) {
                    LOG.error("IOException(disConnect):" + e.getLocalizedMessage());
                    onDisconnected();
                }
                socket = null;
            }
            // Notifies even when socket was already null, so a connect waiting in lock.wait wakes
            // early. notify wakes at most one such waiter.
            lock.notify();
        }
    }

    /**
     * Passes each UTF-8 line, without its terminator, to onReceive. At end of stream the socket
     * is closed and cleared, and onDisconnected is called, as on an IOException.
     */
    public void receiveLoop()
    {
        // Reached when a failed connect has already cleared socket; nothing is reported here.
        if (socket == null)
        {
            LOG.error("sock null");
            return;
        }

        try {
            // The reader is built once over the socket's stream, so buffered bytes carry over
            // between readLine calls.
            BufferedReader reader  = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

            while(socket != null)
            {

                // isConnected stays true once a socket has connected, even after close. Unlike the
                // branch below, this one does not call onDisconnected.
                if (!socket.isConnected()) {
                    LOG.info("stream end");
                    socket.close();
                    socket = null;
                    break;
                }

                // Blocks until a line arrives. It strips "\n", "\r" or "\r\n" and returns null
                // only at end of stream.
                String message = reader.readLine();
                if (message == null) {
                    LOG.info("stream end");
                    socket.close();
                    socket = null;
                    onDisconnected();
                    break;
                }

                LOG.info("recv message:["+ message + "]");
                // Runs on the receiving thread, one call per line and in arrival order, so a slow
                // handler delays the reading of later lines.
                onReceive(message);

            }

        }
        catch (IOException e) {

            LOG.error("IOException(recvProc):" + e.getLocalizedMessage());
            onDisconnected();

        }


    }








}
