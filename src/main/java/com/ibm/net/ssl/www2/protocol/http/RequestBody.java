package com.ibm.net.ssl.www2.protocol.http;

import java.io.ByteArrayOutputStream;

/**
 * The request body the caller writes, held until the request is sent.
 */
class RequestBody extends ByteArrayOutputStream {
}
