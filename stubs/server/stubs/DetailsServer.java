/*
 * Stands in for the practitioner details service (app.service.example,
 * POST /api/practitioner/details/{iv}/{obscured}[/{signature}], form field context) that
 * SplashDetailsService calls, and for the portal (www.portal.example) that serves the avatar and
 * logo images. Decrypts obscured (AES/CBC, PKCS#7 padding, key = the first 16 UTF-8 bytes of a
 * product's shared_aes_key in the app's res/raw/products.xml; URL-safe Base64 as the app writes
 * it), reads "/practitioner/N" from the decrypted record and answers that practitioner's name and
 * the URLs of avatar.png and logo.png, which it serves itself under /portal/N/. The signature is
 * not checked. A record that no key opens, or without a listed practitioner, gets {}.
 */
package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DetailsServer implements HttpHandler {
    static final String PRODUCTS = "src/main/res/raw/products.xml";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        if (path.startsWith("/portal/")) {
            servePortal(ex, path);
            return;
        }
        StubServers.readForm(ex);
        // /api/practitioner/details/{iv}/{obscured}[/{signature}]
        String[] seg = path.substring("/api/practitioner/details/".length()).split("/");
        JsonObject answer = new JsonObject();
        Practitioner p = null;
        if (seg.length >= 2 && seg.length <= 3) {
            String record = decrypt(base64(seg[0]), base64(seg[1]));
            Matcher m = Pattern.compile("/practitioner/([0-9]+)").matcher(record == null ? "" : record);
            if (m.find()) {
                p = Practitioner.byNumber(Practitioner.load(), Integer.parseInt(m.group(1)));
            }
        }
        if (p != null) {
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/portal/" + p.number;
            answer.addProperty("practitionerName", p.name);
            answer.addProperty("avatar", base + "/avatar.png");
            answer.addProperty("logo", base + "/logo.png");
        }
        StubServers.send(ex, 200, "application/json", answer.toString().getBytes("UTF-8"));
    }

    /** GET /portal/{number}/avatar.png or logo.png, for listed practitioners only. */
    private void servePortal(HttpExchange ex, String path) throws IOException {
        Matcher m = Pattern.compile("^/portal/([0-9]+)/(avatar|logo)\\.png$").matcher(path);
        if (m.matches() && Practitioner.byNumber(Practitioner.load(), Integer.parseInt(m.group(1))) != null) {
            StubServers.send(ex, 200, "image/png", Files.readAllBytes(Paths.get(StubServers.DIR, m.group(2) + ".png")));
        } else {
            StubServers.send(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** URL-safe Base64 as the app sends it ("-", "_", "*" for "+", "/", "=") to bytes. */
    private static byte[] base64(String segment) throws IOException {
        String s = URLDecoder.decode(segment, "UTF-8").replace('-', '+').replace('_', '/').replace('*', '=');
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException notBase64) {
            return new byte[0];
        }
    }

    /** The plain record under the first product key that opens it, or null. */
    static String decrypt(byte[] iv, byte[] data) {
        try {
            NodeList products = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(Paths.get(PRODUCTS).toFile()).getElementsByTagName("product");
            for (int i = 0; i < products.getLength(); i++) {
                NodeList key = ((Element) products.item(i)).getElementsByTagName("shared_aes_key");
                if (key.getLength() == 0) continue;
                try {
                    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    byte[] k = key.item(0).getTextContent().getBytes(StandardCharsets.UTF_8);
                    c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(iv));
                    String record = new String(c.doFinal(data), StandardCharsets.UTF_8);
                    if (record.matches("(?s)^(/v/[0-9]+)?/l/.*")) return record;
                } catch (Exception wrongKey) {
                    // try the next product
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
