/*
 * Activates a key from the command line. setResponseReader must be called before install, which
 * reads one answer line per question and posts them as a form with the node id. The returned key
 * is written to Licensing.keyFile only after checkRuntimeKey accepts it.
 */
package cdata.jdbc.googlesheets;

import static java.nio.charset.StandardCharsets.UTF_8;

import DrasaVio.Licensing;
import java.io.BufferedReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

/**
 * Activates a serial key: asks name, e-mail and serial key, sends them with this machine's node id
 * to the licence server (through the JVM's proxy settings) and installs the key it returns.
 */
public class googlesheets2015LicenseInstaller {
    private BufferedReader responses;

    /**
     * Answers are read one line each, in the order Name, Email, Key.
     */
    public void setResponseReader(Reader reader) {
        responses = new BufferedReader(reader);
    }

    public void install() throws Exception {
        // Each ask appends '&field=value' with the value URL-encoded, giving
        // product=14&node=…&name=…&email=…&key=….
        String form = "product=14&node=" + Licensing.LIC_GETNODEID() + ask("Name") + ask("Email") + ask("Key");
        HttpURLConnection c = (HttpURLConnection) new URL("https://licensing.northwind.example/activate").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(UTF_8));
        // Any status other than 200 aborts before anything is written, with the server's error
        // body in the message.
        if (c.getResponseCode() != 200) {
            throw new Exception("The licence server refused the activation (HTTP " + c.getResponseCode() + "): "
                + new String(c.getErrorStream().readAllBytes(), UTF_8).trim());
        }
        String key = new String(c.getInputStream().readAllBytes(), UTF_8).trim();
        // checkRuntimeKey reports through a one-element array.
        int[] status = new int[1];
        Licensing.checkRuntimeKey(14, getClass(), key, status);
        // Zero or below means the returned key was refused, so a key that fails this check never
        // reaches the disk.
        if (status[0] <= 0) {
            throw new Exception("The key the licence server returned does not verify; nothing was installed.");
        }
        Files.writeString(Licensing.keyFile(), key);
        System.out.println("Licence installed.");
    }

    private String ask(String question) throws Exception {
        System.out.print(question + ": ");
        System.out.flush();
        // The question is lowercased to make the field name, so 'Email' becomes email.
        return "&" + question.toLowerCase() + "=" + URLEncoder.encode(responses.readLine(), UTF_8);
    }
}
