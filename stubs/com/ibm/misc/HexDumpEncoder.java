/*
 * Stand-in for the vendor JDK's internal hex dump encoder, which cannot be
 * had here; used for debug output only. Each line holds an offset, sixteen
 * bytes in hex and the same bytes as printable ASCII.
 */
package com.ibm.misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {

    private static final int LINE = 16;

    public void encodeBuffer(byte[] data, OutputStream out) throws IOException {
        encodeBuffer(new ByteArrayInputStream(data), out);
    }

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        byte[] line = new byte[LINE];
        int offset = 0;
        int n;
        while ((n = in.readNBytes(line, 0, LINE)) > 0) {
            StringBuilder sb = new StringBuilder(String.format("%04X: ", offset));
            for (int i = 0; i < LINE; i++) {
                sb.append(i < n ? String.format("%02X ", line[i] & 0xFF) : "   ");
                if (i == 7) {
                    sb.append(' ');
                }
            }
            sb.append(' ');
            for (int i = 0; i < n; i++) {
                int c = line[i] & 0xFF;
                sb.append(c >= 0x20 && c < 0x7F ? (char) c : '.');
            }
            sb.append(System.lineSeparator());
            out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
            offset += n;
        }
    }
}
