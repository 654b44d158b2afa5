/*
 * Stand-in for the SMS gateway's web API (GET /api/Sms/ with zedpartner, accesskey, msisdn, smstext
 * and sender), for tests and the start: it keeps every message it was asked to send instead of
 * sending it. It answers a JSON object, which the app reads from the raw body: CodStatus 0 when
 * every parameter is present, 1 otherwise.
 */
package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmsGatewayStub extends LocalServer {

    /** One message the gateway was asked to send. */
    public static class Sms {
        public final String msisdn;
        public final String text;
        public final String sender;

        Sms(String msisdn, String text, String sender) {
            this.msisdn = msisdn;
            this.text = text;
            this.sender = sender;
        }
    }

    public final List<Sms> sent = new CopyOnWriteArrayList<Sms>();

    public SmsGatewayStub() throws IOException {
        super("/api/Sms/");
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        JsonObject answer = new JsonObject();
        boolean complete = true;
        for (String key : new String[]{"zedpartner", "accesskey", "msisdn", "smstext", "sender"}) {
            complete &= query.get(key) != null && !query.get(key).isEmpty();
        }
        if (complete) {
            sent.add(new Sms(query.get("msisdn"), query.get("smstext"), query.get("sender")));
            answer.addProperty("CodStatus", 0);
            answer.addProperty("descrip", "Mensaje enviado");
        } else {
            answer.addProperty("CodStatus", 1);
            answer.addProperty("descrip", "Faltan parámetros");
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }
}
