/*
 * Stands in for the practitioner sign-in service (app.service.example, POST /api/practitioner/login,
 * form fields username, password, context) that SplashLoginService calls. Answers
 * {"validLogin", "validLicence"} as strings: validLogin "1" only for a practitioner listed in
 * practitioners.txt with that password, else "0". validLicence is always "0": this stand-in grants
 * no licence, so the app's licence check stays in force.
 */
package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

public class LoginServer implements HttpHandler {
    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = StubServers.readForm(ex);
        String username = form.getOrDefault("username", "").trim();
        String password = form.getOrDefault("password", "");
        boolean valid = false;
        for (Practitioner p : Practitioner.load()) {
            valid |= p.email.equalsIgnoreCase(username) && p.password.equals(password);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("validLogin", valid ? "1" : "0");
        answer.addProperty("validLicence", "0");
        StubServers.send(ex, 200, "application/json", answer.toString().getBytes("UTF-8"));
    }
}
