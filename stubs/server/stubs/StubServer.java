/*
 * Stand-in for the app's own HTTP backend (login, register, password update, existing user) and for
 * the recharge provider, neither of which can be had here: one small server on 127.0.0.1, on the port
 * that the AAA URLs of stub-data.json name. Members and their passwords are kept in memory, starting
 * with the Users of stub-data.json. The tests and the start command run it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {

    /** MoneyTransferActivity's fixed URL reaches this path through the JVM's http.proxyHost setting. */
    private static final String EXISTING_USER_PATH = "/member/exiting_user.php";
    private static final String RECHARGE_PATH = "/RechargeAPI.aspx";

    /** The recharge provider's URL, for SessionManager.RECHARGE_URL. */
    public static String RECHARGE_URL;

    private static HttpServer server;
    private static String login_path, register_path, update_path, api_key;
    private static final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** REFNO of each accepted recharge: customer number, amount, status code. */
    private static final Map<String, String[]> recharges = new ConcurrentHashMap<>();

    /** Starts the server once; every call starts the members and recharges again from the data file. */
    public static synchronized void start() throws IOException, JSONException {
        JSONObject data;
        try (InputStream in = StubServer.class.getClassLoader().getResourceAsStream("stub-data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONObject urls = data.getJSONObject("AAA");
        URI login = URI.create(urls.getString("log"));
        login_path = login.getPath();
        register_path = URI.create(urls.getString("reg")).getPath();
        update_path = URI.create(urls.getString("update")).getPath();
        api_key = urls.getString("api");
        RECHARGE_URL = "http://127.0.0.1:" + login.getPort() + RECHARGE_PATH;

        passwords.clear();
        recharges.clear();
        JSONObject users = data.getJSONObject("Users");
        for (Iterator<String> mobiles = users.keys(); mobiles.hasNext(); ) {
            String mobile = mobiles.next();
            passwords.put(mobile, users.getJSONObject(mobile).getString("password"));
        }

        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", login.getPort()), 0);
            server.createContext("/", StubServer::handle);
            server.start();
        }
    }

    /** The password that the backend keeps for a member, or null for none. */
    public static String password(String mobile) {
        return passwords.get(mobile);
    }

    /** Sets the status code that STATUS reports for a recorded recharge: 1, 2 or 3. */
    public static void set_status(String refno, String status) {
        recharges.get(refno)[2] = status;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = form(exchange.getRequestBody());
        String answer;
        if (path.equals(login_path)) {
            String password = passwords.get(String.valueOf(form.get("mobile")));
            answer = password != null && password.equals(form.get("password")) ? "success" : "failed";
        } else if (path.equals(register_path)) {
            answer = register(form.get("mobile"), form.get("password"));
        } else if (path.equals(update_path)) {
            answer = update(form.get("mobile"), form.get("password"), form.get("new_pass"));
        } else if (path.equals(EXISTING_USER_PATH)) {
            answer = passwords.containsKey(String.valueOf(form.get("mobile"))) ? "mobile number found" : "mobile number not found";
        } else if (path.equals(RECHARGE_PATH)) {
            answer = recharge(form);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String register(String mobile, String password) {
        if (mobile == null || password == null || mobile.isEmpty() || password.isEmpty()) {
            return "Mobile and password are needed";
        }
        if (passwords.putIfAbsent(mobile, password) != null) {
            return "This mobile number is already registered";
        }
        return "Registration successful";
    }

    private static String update(String mobile, String password, String new_pass) {
        String stored = mobile == null ? null : passwords.get(mobile);
        if (stored == null || !stored.equals(password) || new_pass == null || new_pass.isEmpty()) {
            return "Password not changed";
        }
        passwords.put(mobile, new_pass);
        return "Password changed successfully";
    }

    /** The provider's answers, fields separated by '#'. */
    private static String recharge(Map<String, String> form) {
        String refno = form.get("REFNO");
        if ("RECH".equals(form.get("REQTYPE"))) {
            String customer = form.get("CUSTNO");
            String amount = form.get("AMT");
            if (!api_key.equals(form.get("APIKey")) || empty(refno) || empty(form.get("SERCODE"))
                    || empty(customer) || empty(amount)) {
                return "RECH#Failed#" + refno + "#" + customer + "#" + amount + "#Failed";
            }
            recharges.put(refno, new String[] {customer, amount, "1"});
            return "RECH#Success#" + refno + "#" + customer + "#" + amount + "#Success";
        }
        if ("STATUS".equals(form.get("REQTYPE"))) {
            if (!api_key.equals(form.get("APIKey"))) {
                return "Invalid API key";
            }
            String[] recharge = refno == null ? null : recharges.get(refno);
            if (recharge == null) {
                return "STATUS#" + refno + "###3#Not found#";
            }
            String word = recharge[2].equals("1") ? "Success" : recharge[2].equals("2") ? "Operator failed" : "System failed";
            return "STATUS#" + refno + "#" + recharge[0] + "#" + recharge[1] + "#" + recharge[2] + "#" + word + "#OP" + refno;
        }
        return "ERROR#Failed#Unknown REQTYPE";
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static Map<String, String> form(InputStream body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
