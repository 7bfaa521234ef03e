/*
 * Copies the body of the URL in the first argument to standard output with transferTo.
 * Try-with-resources closes the stream even if the copy fails.
 */
import java.io.InputStream;
import java.net.URL;

/**
 * Prints the body of a URL. Run with
 * -Djava.protocol.handler.pkgs=com.ibm.net.ssl.www2.protocol
 * to fetch it through this project's http: handler.
 */
public class FetchUrl {

   public static void main(String[] args) throws Exception {
      try (InputStream in = new URL(args[0]).openStream()) {
         in.transferTo(System.out);
      }
   }
}
