package com.evdalin.till.pi;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Makes a CA, key stores signed by it and a trust store holding it, with the JDK's keytool. */
class TestKeys {
    static final char[] PASSWORD = "secret".toCharArray();

    static File make(String... names) throws IOException, InterruptedException {
        File dir = Files.createTempDirectory("keys").toFile();
        keytool(dir, "-genkeypair", "-keystore", "ca.p12", "-alias", "ca", "-dname", "CN=Test CA", "-keyalg", "EC",
                "-ext", "bc:c", "-validity", "3650");
        keytool(dir, "-exportcert", "-keystore", "ca.p12", "-alias", "ca", "-rfc", "-file", "ca.pem");
        keytool(dir, "-importcert", "-keystore", "trust.p12", "-alias", "ca", "-file", "ca.pem", "-noprompt");
        for (String name : names) {
            String store = name + ".p12";
            keytool(dir, "-genkeypair", "-keystore", store, "-alias", name, "-dname", "CN=" + name, "-keyalg", "EC");
            keytool(dir, "-certreq", "-keystore", store, "-alias", name, "-file", name + ".csr");
            keytool(dir, "-gencert", "-keystore", "ca.p12", "-alias", "ca", "-infile", name + ".csr", "-outfile", name + ".pem", "-rfc");
            keytool(dir, "-importcert", "-keystore", store, "-alias", "ca", "-file", "ca.pem", "-noprompt");
            keytool(dir, "-importcert", "-keystore", store, "-alias", name, "-file", name + ".pem");
        }
        return dir;
    }

    private static void keytool(File dir, String... args) throws IOException, InterruptedException {
        String[] cmd = new String[args.length + 5];
        cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, cmd, 1, args.length);
        cmd[args.length + 1] = "-storepass";
        cmd[args.length + 2] = new String(PASSWORD);
        cmd[args.length + 3] = "-storetype";
        cmd[args.length + 4] = "PKCS12";
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0)
            throw new IOException("keytool " + String.join(" ", args) + ": " + out);
    }
}
