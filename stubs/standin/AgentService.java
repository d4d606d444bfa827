/*
 * Runs a loopback HTTP server whose /v1/query handler parses each JSON body, records it for
 * queries(), and replies with the answer built by answer(); a body that is not JSON gets a
 * status-400 error object instead, though still under HTTP status 200.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

/**
 * STAND-IN for the assistant's agent service (api.ai v1 "query"), which can't be had here. A small
 * HTTP server on loopback that answers each query with an AIResponse whose speech repeats the
 * question and the parameters of the contexts the request carried. Any client access token is
 * taken. Point the assistant at it with the system property ai.service.url = url().
 */
public final class AgentService {

    private final HttpServer server;
    private final List<JSONObject> queries = Collections.synchronizedList(new ArrayList<>());

    private AgentService(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on a free loopback port. */
    public static AgentService start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AgentService agent = new AgentService(server);
        server.createContext("/v1/query", agent::handle);
        server.start();
        return agent;
    }

    /** The service address, as AIConfiguration.setServiceUrl takes it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
    }

    /** The query requests received so far. */
    public List<JSONObject> queries() {
        synchronized (queries) {
            return new ArrayList<>(queries);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        try {
            JSONObject request = new JSONObject(body);
            queries.add(request);
            answer = answer(request).toString();
        } catch (JSONException e) {
            answer = "{\"status\":{\"code\":400,\"errorType\":\"bad_request\",\"errorDetails\":\"" + e.getMessage() + "\"}}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static JSONObject answer(JSONObject request) throws JSONException {
        Object query = request.get("query");
        String question = query instanceof JSONArray ? ((JSONArray) query).getString(0) : query.toString();
        StringBuilder speech = new StringBuilder("You asked: ").append(question).append('.');
        JSONArray contexts = request.optJSONArray("contexts");
        for (int i = 0; contexts != null && i < contexts.length(); i++) {
            JSONObject context = contexts.getJSONObject(i);
            JSONObject parameters = context.optJSONObject("parameters");
            if (parameters == null || parameters.length() == 0) continue;
            TreeMap<String, String> sorted = new TreeMap<>();
            for (Iterator<String> keys = parameters.keys(); keys.hasNext(); ) {
                String key = keys.next();
                sorted.put(key, parameters.getString(key));
            }
            speech.append(' ').append(context.getString("name")).append(": ").append(sorted).append('.');
        }
        // The result always reports action input.unknown, score 1.0 and no output contexts,
        // whatever the query, unlike the real service, which matches the query against the agent's
        // intents.
        JSONObject result = new JSONObject()
                .put("source", "agent")
                .put("resolvedQuery", question)
                .put("action", "input.unknown")
                .put("score", 1.0)
                .put("parameters", new JSONObject())
                .put("contexts", new JSONArray())
                .put("metadata", new JSONObject())
                .put("fulfillment", new JSONObject().put("speech", speech.toString()));
        return new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("lang", request.optString("lang", "en"))
                .put("sessionId", request.optString("sessionId"))
                .put("result", result)
                .put("status", new JSONObject().put("code", 200).put("errorType", "success"));
    }
}
