/*
 * Builds test key stores by running the keytool of the running JDK as a child process and then
 * loading the PKCS12 file it writes.
 */
package com.ibm.jsse2;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helper: key stores made with the JDK's keytool. */
public final class TestKeys {

    /**
     * The one password for both the store and its key entry; readers of the store pass it back in.
     */
    public static final char[] PASSWORD = "changeit".toCharArray();

    private TestKeys() {
    }

    /**
     * Makes a PKCS12 key store holding one RSA key pair with a self-signed
     * certificate for CN=localhost.
     * @param extensions keytool -ext values, e.g. "san=ip:127.0.0.1"
     */
    public static KeyStore keyPair(String... extensions) throws Exception {
        // A new temporary directory for each call, so keytool always writes a new file instead of
        // adding to one left by an earlier call.
        File file = new File(Files.createTempDirectory("keys").toFile(), "keys.p12");
        // The keytool path comes from java.home, so the tool belongs to the JDK running the tests;
        // the certificate is valid for two days.
        List<String> cmd = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/keytool").getPath(),
            "-genkeypair", "-alias", "key", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", file.getPath(), "-storepass", new String(PASSWORD)));
        for (String ext : extensions) {
            cmd.add("-ext");
            cmd.add(ext);
        }
        // Standard error is merged into standard output and read to the end before waitFor, so a
        // full pipe cannot stall the child; on a non-zero exit, that output becomes the exception
        // text.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IllegalStateException(new String(out));
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }
}
