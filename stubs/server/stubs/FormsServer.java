/*
 * Stands in for the forms service (forms.service.example, POST /api/form/...-start-conversation-
 * android/response) that FormsSplashStartConversationService calls with the JSON of
 * RequestFormsSplashStartConversation (name, email, message, context). Answers {"success": true}
 * only when the request carries an email (text with an "@"), else {"success": false}, and keeps
 * every request it received (received()).
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FormsServer implements HttpHandler {
    private final List<JsonObject> received = new ArrayList<>();

    public synchronized List<JsonObject> received() {
        return new ArrayList<>(received);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        JsonObject request;
        try {
            request = new JsonParser().parse(new String(StubServers.readAll(ex), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception notJson) {
            StubServers.send(ex, 400, "text/plain", new byte[0]);
            return;
        }
        synchronized (this) {
            received.add(request);
        }
        boolean hasEmail = request.has("email") && request.get("email").isJsonPrimitive()
            && request.get("email").getAsString().contains("@");
        JsonObject answer = new JsonObject();
        answer.addProperty("success", hasEmail);
        StubServers.send(ex, 200, "application/json", answer.toString().getBytes("UTF-8"));
    }
}
