/*
 * FilterInputStream passes every read, skip and close straight to the given stream; the entry is
 * only accepted by the constructor.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The body of a response with a known length on a connection that is not
 * kept alive; closing it closes the connection's stream.
 */
class CachingInputStream extends FilterInputStream {

   CachingInputStream(InputStream in, CacheEntry entry) {
      super(in);
   }
}
