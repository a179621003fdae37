/*
 * Stand-in for the recharge server, which cannot be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver that keeps its accounts, recharges, disputes and PAN card requests in
 * memory and answers the requests that pelmevo.Midlet sends.
 *
 * Start: java stubs/server/stub/RechargeServer.java PORT username:password:pin:balance ...
 * The MIDlet reaches it through the JVM's proxy settings: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
 */
package stub;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class RechargeServer implements HttpHandler {

    static class Account {
        String password;
        String pin;
        long balance;
    }

    static class Recharge {
        int id;
        String username;
        String operatorCode;
        String number;
        long amount;
        String date;
        String status = "Success";
        boolean disputed;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final List<Recharge> recharges = new ArrayList<>();
    private final List<Map<String, String>> pancardRequests = new ArrayList<>();
    private final HttpServer server;

    /** Serves on the loopback port; each account is username:password:pin:balance. */
    public RechargeServer(int port, String... accountSpecs) throws IOException {
        for (String spec : accountSpecs) {
            String[] parts = spec.split(":");
            Account account = new Account();
            account.password = parts[1];
            account.pin = parts[2];
            account.balance = Long.parseLong(parts[3]);
            accounts.put(parts[0], account);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new RechargeServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Recharge server stand-in on 127.0.0.1:" + args[0]);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String answer = answer(path, parameters(exchange.getRequestURI().getRawQuery()));
        byte[] body = (answer == null ? "Not found: " + path : answer).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", answer != null && answer.startsWith("<") ? "text/xml" : "text/plain");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private static Map<String, String> parameters(String query) throws UnsupportedEncodingException {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                parameters.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return parameters;
    }

    /** The answer to a request, or null for a path this server does not have. */
    private String answer(String path, Map<String, String> p) {
        String userKey = "username";
        String passwordKey = "pwd";
        if (path.equals("/Validation.aspx")) {
            userKey = "mobile";
            passwordKey = "testing";
        } else if (path.equals("/Dispute.aspx")) {
            userKey = "UserName";
            passwordKey = "Password";
        } else if (path.equals("/mResetPin") || path.equals("/dispute")) {
            passwordKey = "password";
        }
        String username = p.get(userKey);
        Account account = accounts.get(username);
        if (account == null || !account.password.equals(p.get(passwordKey))) {
            return "Failed: invalid username or password";
        }
        try {
            switch (path) {
                case "/Validation.aspx":
                    return "Welcome " + username + ", your account is valid";
                case "/mobile_api/balance/":
                    return String.valueOf(account.balance);
                case "/mobile_api/api":
                    return recharge(username, account, p);
                case "/mobile_api/getTransaction":
                    return report(username, null, 5);
                case "/mobile_api/getsearchrecord":
                    return report(username, p.get("mobile"), Integer.MAX_VALUE);
                case "/mobile_api/addBalance":
                    return transfer(account, p, true);
                case "/mobile_api/revertBalance":
                    return transfer(account, p, false);
                case "/mobile_api/change_pwd":
                    if (!account.password.equals(p.get("oldpwd"))) {
                        return "Failed: current password is wrong";
                    }
                    account.password = p.get("newpwd");
                    return "success";
                case "/mResetPin":
                    if (!account.pin.equals(p.get("oldPin"))) {
                        return "Failed: current PIN is wrong";
                    }
                    account.pin = p.get("newPin");
                    return "PIN changed";
                case "/mobile_api/pancardRequest":
                    pancardRequests.add(p);
                    return "Pancard request " + pancardRequests.size() + " received for " + p.get("custname");
                case "/Dispute.aspx":
                case "/dispute":
                    Recharge recharge = findRecharge(username, p.get("RechargeId"));
                    if (recharge == null) {
                        return "Failed: no recharge " + p.get("RechargeId");
                    }
                    if ("RD".equals(p.get("TransType"))) {
                        recharge.disputed = true;
                        return "Dispute opened on recharge " + recharge.id;
                    }
                    return "Recharge " + recharge.id + ": " + recharge.status
                            + (recharge.disputed ? ", dispute open" : ", no dispute");
                default:
                    return null;
            }
        } catch (NumberFormatException ex) {
            return "Failed: invalid amount";
        }
    }

    private String recharge(String username, Account account, Map<String, String> p) {
        long amount = Long.parseLong(p.get("amount"));
        if (amount > account.balance) {
            return "Failed: balance " + account.balance + " is less than " + amount;
        }
        account.balance -= amount;
        Recharge recharge = new Recharge();
        recharge.id = recharges.size() + 1;
        recharge.username = username;
        recharge.operatorCode = p.get("operatorcode");
        recharge.number = p.get("number");
        recharge.amount = amount;
        recharge.date = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        recharges.add(recharge);
        return "Success: recharge id " + recharge.id + ", " + amount + " to " + recharge.number
                + ", balance " + account.balance;
    }

    /** The account's newest recharges first, at most limit of them, to number when it is given. */
    private String report(String username, String number, int limit) {
        StringBuilder xml = new StringBuilder("<Recharges>");
        for (int i = recharges.size() - 1; i >= 0 && limit > 0; i--) {
            Recharge r = recharges.get(i);
            if (r.username.equals(username) && (number == null || r.number.equals(number))) {
                xml.append("<Recharge><company>").append(r.operatorCode).append("</company><number>").append(r.number)
                        .append("</number><amount>").append(r.amount).append("</amount><date>").append(r.date)
                        .append("</date><status>").append(r.status).append("</status></Recharge>");
                limit--;
            }
        }
        return xml.append("</Recharges>").toString();
    }

    /** Credit moves the amount from the account to OthersId's, debit moves it back. */
    private String transfer(Account account, Map<String, String> p, boolean credit) {
        String othersId = p.get("OthersId");
        Account other = accounts.get(othersId);
        if (other == null) {
            return "Failed: unknown user " + othersId;
        }
        long amount = Long.parseLong(p.get("amount"));
        Account from = credit ? account : other;
        if (amount > from.balance) {
            return "Failed: balance " + from.balance + " is less than " + amount;
        }
        from.balance -= amount;
        (credit ? other : account).balance += amount;
        return "Success: " + amount + (credit ? " credited to " : " debited from ") + othersId
                + ", balance " + account.balance;
    }

    private Recharge findRecharge(String username, String id) {
        for (Recharge r : recharges) {
            if (r.username.equals(username) && String.valueOf(r.id).equals(id)) {
                return r;
            }
        }
        return null;
    }
}
