/*
 * Server and client run in one process: a second thread accepts one connection, reads a line and
 * answers it, while the main thread connects, sends a line and reads the answer. The TLS handshake
 * happens on the first read or write, so each side blocks until the other side's line arrives. The
 * main thread joins the server thread before closing the listening socket.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.ibm.jsse2.SSLServerSocketFactoryImpl;
import com.ibm.jsse2.SSLSocketFactoryImpl;

/**
 * A TLS server socket and a client socket from this provider's factories on
 * loopback, one line each way. The factories use the default SSL context,
 * whose one store holds the keys and the trusted certificates.
 */
public class TlsSocketExample {

   public static void main(String[] args) throws Exception {
      // Port 0 lets the system choose a free port, with a backlog of one, bound only to loopback;
      // getLocalPort() later tells the client which port was chosen.
      final ServerSocket server = new SSLServerSocketFactoryImpl()
            .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
      Thread serverSide = new Thread(() -> {
         try (Socket s = server.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            System.out.println("server read: " + in.readLine());
            // Autoflush is on, so println sends the line at once; otherwise the client's
            // readLine() would wait for data still in the writer.
            new PrintWriter(s.getOutputStream(), true).println("hello from the server");
         } catch (Exception e) {
            e.printStackTrace();
         }
      });
      serverSide.start();
      try (Socket client = new SSLSocketFactoryImpl().createSocket("127.0.0.1", server.getLocalPort())) {
         // This println is flushed at once for the same reason, since the server thread is blocked
         // in readLine() until the line arrives.
         new PrintWriter(client.getOutputStream(), true).println("hello from the client");
         BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
         System.out.println("client read: " + in.readLine());
      }
      serverSide.join();
      server.close();
   }
}
