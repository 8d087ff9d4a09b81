/*
 * A plain stand-in for the SDK's server (sign-in, billing and game config), for tests and local runs.
 * It keeps accounts, tokens, SMS codes, orders, reports and customer-service messages in memory and
 * answers every path that WebAPI posts to under /sdk/api/v1/ (a GET's query is read as the form) with
 * {"code":…,"msg":…,"data":{…}}, computed from the request. It also serves the H5 pay page
 * (/sdk/pay/h5) and, for any other GET, the files under stubs/server/www. Everything under /sdk/
 * answers over HTTPS only. Start: SdkServer.start() (ports 80 and 443 of -Dsdk.server.host, default
 * 127.0.0.1). HTTPS uses the self-signed certificate for api.example and test.api.example in
 * stubs/server/standin.p12 (password "standin"), which the test JVM trusts.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkServer {

    /** The server's clock is read in this zone (minors' hours, months, ages). */
    public static final TimeZone ZONE = TimeZone.getTimeZone("Asia/Shanghai");

    static final String API = "/sdk/api/v1/";

    static final Set<String> PATHS = new HashSet<String>(Arrays.asList(
            "player/register", "sms/send", "player/login", "player/tokenLogin", "playerCenter/loginOut",
            "playerCenter/verification/idCard", "player/retrievePass", "playerCenter/updatePass",
            "playerCenter/updatePhone", "pay/createOrder", "pay/alipayApp", "report/createRole",
            "report/roleLogin", "report/roleLevel", "report/gameStage", "report/sdkStage",
            "gameConfig/getState", "gameConfig/contact", "gameConfig/update",
            "playerCenter/message/personalData", "playerCenter/message/send", "playerCenter/message/query"));

    static final int PHONE = 1, WECHAT = 2, QQ = 3, WEIBO = 4, TOURIST = 5;

    private static SdkServer instance;

    /** One account. Tests may read (and, to set up a case, change) these fields. */
    public static class Account {
        public long userId;
        public String uuid;
        public String loginName;
        public String nickname;
        public String phone = "";
        /** MD5 hash as the app sends it; "" when the account has no password. */
        public String password = "";
        /** The server-made plain password of an account made by a tourist login, else "". */
        public String touristPassword = "";
        /** "wechat:<code>", "qq:<token>", "weibo:<uid>" for third-party accounts, else "". */
        public String thirdKey = "";
        /** 0 tourist, 1 normal account. */
        public int userType;
        public boolean authenticated;
        public String name = "";
        public String idCard = "";
        public int age = 18;
        public int logins;
    }

    static class Conversation {
        long id;
        long userId;
        boolean closed;
        /** The form the conversation was opened with. */
        Map<String, String> form;
    }

    static class Message {
        long id;
        long contentId;
        String content;
        int msgType;
        boolean fromService;
        long userId;
        long createTime;
    }

    static class Fail extends Exception {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final HttpsServer https;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> appKeys = new HashMap<String, String>();

    // settings
    private int state;
    private String latestVersion;
    private boolean forceUpdate;
    private String downloadUrl;
    private int[] holidays;
    private int forceAuthentication;
    private int alipayH5;
    private String contactContent;
    private String[] contactLines;
    private long clock;

    // state
    private final List<Account> accounts = new ArrayList<Account>();
    private final Map<String, Account> tokens = new HashMap<String, Account>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Map<String, String> lastSms = new HashMap<String, String>();
    private final List<Map<String, String>> orders = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
    private final Map<Long, Conversation> conversations = new LinkedHashMap<Long, Conversation>();
    private final List<Message> messages = new ArrayList<Message>();
    private final Map<String, Integer> hits = new HashMap<String, Integer>();
    private long nextUserId;
    private long nextContentId;
    private long nextMessageId;
    private long nextOrder;

    private SdkServer(String host) throws IOException {
        appKeys.put("yofi_demo", "yofi_demo_key_0001");
        reset();
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        };
        http = HttpServer.create(new InetSocketAddress(host, 80), 0);
        http.createContext("/", handler);
        http.start();
        https = HttpsServer.create(new InetSocketAddress(host, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/", handler);
        https.start();
    }

    private static SSLContext tls() throws IOException {
        char[] password = "standin".toCharArray();
        try (InputStream in = Files.newInputStream(Paths.get("stubs/server/standin.p12"))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Starts the server once, on ports 80 and 443 (the SDK's URLs carry no port) of the loopback address in
     * system property "sdk.server.host" (default 127.0.0.1), where the run's hosts file points
     * api.example and test.api.example.
     */
    public static synchronized SdkServer start() {
        if (instance == null) {
            String host = System.getProperty("sdk.server.host", "127.0.0.1");
            try {
                instance = new SdkServer(host);
            } catch (IOException e) {
                throw new UncheckedIOException("cannot listen on " + host + ":80 and :443", e);
            }
        }
        return instance;
    }

    public static void main(String[] args) {
        SdkServer server = start();
        System.out.println("SdkServer listening on " + server.http.getAddress() + " and " + server.https.getAddress());
    }

    // ---------------------------------------------------------------- test-facing API

    /** Forgets every account, token, code, order, report, message and hit; settings back to defaults. */
    public synchronized void reset() {
        state = 1;
        latestVersion = "1.0";
        forceUpdate = false;
        downloadUrl = "http://api.example/download/game.apk";
        holidays = new int[0];
        forceAuthentication = 1;
        alipayH5 = 0;
        contactContent = "如有问题，请联系客服。";
        contactLines = new String[]{"客服QQ：800000000", "客服电话：400-000-0000", "服务时间：9:00-21:00"};
        clock = 0;
        accounts.clear();
        tokens.clear();
        smsCodes.clear();
        lastSms.clear();
        orders.clear();
        reports.clear();
        conversations.clear();
        messages.clear();
        hits.clear();
        nextUserId = 10001;
        nextContentId = 1;
        nextMessageId = 1;
        nextOrder = 1;
    }

    public synchronized void setState(int state) {
        this.state = state;
    }

    public synchronized void setLatestVersion(String version, boolean force, String url) {
        this.latestVersion = version;
        this.forceUpdate = force;
        this.downloadUrl = url;
    }

    public synchronized void setHolidays(int... days) {
        this.holidays = days.clone();
    }

    public synchronized void setForceAuthentication(int value) {
        this.forceAuthentication = value;
    }

    public synchronized void setAlipayH5(int value) {
        this.alipayH5 = value;
    }

    public synchronized void setContact(String content, String... lines) {
        this.contactContent = content;
        this.contactLines = lines.clone();
    }

    /** Fixes the server's clock at this instant (ms since the epoch). */
    public synchronized void setClock(long millis) {
        this.clock = millis;
    }

    /** Back to real time. */
    public synchronized void clearClock() {
        this.clock = 0;
    }

    /** The last SMS code sent to this phone ("+86…"), used or not; null if none. */
    public synchronized String lastSmsCode(String phone) {
        return lastSms.get(phone);
    }

    /** The account with this login name or phone ("+86…" or the 11 digits), or null. */
    public synchronized Account account(String loginNameOrPhone) {
        for (Account a : accounts) {
            if (a.loginName.equals(loginNameOrPhone) || (a.phone.length() > 0
                    && (a.phone.equals(loginNameOrPhone) || a.phone.equals("+86" + loginNameOrPhone)))) {
                return a;
            }
        }
        return null;
    }

    /**
     * A registered phone account (for tests that start past registration): phone is the 11
     * digits, password as typed (stored as the app hashes it). Real-name fields are left to the
     * caller.
     */
    public synchronized Account addPhoneAccount(String phone, String password) {
        Account a = newAccount(1);
        a.phone = "+86" + phone;
        a.loginName = a.phone;
        a.password = md5(password);
        a.nickname = phone.substring(0, 3) + "****" + phone.substring(7);
        return a;
    }

    /** The newest live access token of that account, or null. */
    public synchronized String tokenOf(String loginNameOrPhone) {
        Account a = account(loginNameOrPhone);
        String found = null;
        for (Map.Entry<String, Account> e : tokens.entrySet()) {
            if (e.getValue() == a) {
                found = e.getKey();
            }
        }
        return found;
    }

    /** Reports kept for "report/createRole" (or "/sdk/api/v1/report/createRole"), etc.: form fields + "path". */
    public synchronized List<Map<String, String>> reports(String path) {
        String p = path.startsWith(API) ? path.substring(API.length()) : path;
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (Map<String, String> r : reports) {
            if (r.get("path").equals(p)) {
                list.add(new LinkedHashMap<String, String>(r));
            }
        }
        return list;
    }

    /** Orders: form fields + orderId, userId, status ("unpaid"), createTime (ms). */
    public synchronized List<Map<String, String>> orders() {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (Map<String, String> o : orders) {
            list.add(new LinkedHashMap<String, String>(o));
        }
        return list;
    }

    /** Every message of every conversation, oldest first: id, contentId, content, msgType, from, userId, createTime. */
    public synchronized List<Map<String, String>> messages() {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (Message m : messages) {
            Map<String, String> map = new LinkedHashMap<String, String>();
            map.put("id", "" + m.id);
            map.put("contentId", "" + m.contentId);
            map.put("content", m.content);
            map.put("msgType", "" + m.msgType);
            map.put("from", m.fromService ? "service" : "player");
            map.put("userId", "" + m.userId);
            map.put("createTime", "" + m.createTime);
            list.add(map);
        }
        return list;
    }

    /** Requests seen for this path (e.g. "/sdk/api/v1/player/login", "/game/index.html"). */
    public synchronized int hits(String path) {
        Integer n = hits.get(path.startsWith("/") ? path : "/" + path);
        return n == null ? 0 : n;
    }

    /** The form fields a conversation was opened with (name, mail, problemType, roleId, roleName, serverId, ...). */
    public synchronized Map<String, String> conversation(long contentId) {
        return new LinkedHashMap<String, String>(conversations.get(contentId).form);
    }

    /** The customer service answers in a conversation; returns the message id. */
    public synchronized long reply(long contentId, String text) {
        Conversation c = conversations.get(contentId);
        if (c == null) {
            throw new IllegalArgumentException("no conversation " + contentId);
        }
        return addMessage(c, text, 1, true).id;
    }

    /** The customer service ends a conversation. */
    public synchronized void close(long contentId) {
        Conversation c = conversations.get(contentId);
        if (c == null) {
            throw new IllegalArgumentException("no conversation " + contentId);
        }
        c.closed = true;
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        byte[] body = readAll(ex.getRequestBody());
        int status = 200;
        String type = "application/json;charset=utf-8";
        byte[] out;
        synchronized (this) {
            Integer n = hits.get(path);
            hits.put(path, n == null ? 1 : n + 1);
            if (path.startsWith("/sdk/") && !(ex instanceof HttpsExchange)) {
                // the SDK's API and pay page answer over HTTPS only
                status = 403;
                out = new byte[0];
            } else if (path.startsWith(API) && PATHS.contains(path.substring(API.length()))) {
                if (!method.equals("POST") && !method.equals("GET")) {
                    status = 405;
                    out = new byte[0];
                } else {
                    Map<String, String> form = parseForm(method.equals("GET") ? ex.getRequestURI().getRawQuery()
                            : new String(body, StandardCharsets.UTF_8));
                    try {
                        out = api(path.substring(API.length()), form, ex).getBytes(StandardCharsets.UTF_8);
                    } catch (JSONException e) {
                        status = 500;
                        out = e.toString().getBytes(StandardCharsets.UTF_8);
                        type = "text/plain;charset=utf-8";
                    }
                }
            } else if (!method.equals("GET")) {
                status = path.startsWith(API) ? 404 : 405;
                out = new byte[0];
            } else if (path.equals("/sdk/pay/h5")) {
                type = "text/html;charset=utf-8";
                Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
                Map<String, String> order = order(query.get("orderId"));
                if (order == null) {
                    status = 404;
                    out = html("订单不存在", "<p>订单不存在</p>");
                } else {
                    // Billing: no payment is ever taken, so an order stays unpaid and the page only closes.
                    out = html("支付", "<h1>收银台</h1>\n<p>商品：" + esc(order.get("goodsName")) + "</p>\n<p>金额：¥"
                            + esc(order.get("amount")) + "</p>\n<p>订单号：" + esc(order.get("orderId"))
                            + "</p>\n<p>未支付</p>\n<button onclick=\"yofiPay.close()\">关闭</button>");
                }
            } else {
                Path root = Paths.get("stubs/server/www").toAbsolutePath().normalize();
                Path file = root.resolve(path.substring(1)).normalize();
                if (Files.isDirectory(file)) {
                    file = file.resolve("index.html");
                }
                if (file.startsWith(root) && Files.isRegularFile(file)) {
                    type = contentType(file.getFileName().toString());
                    out = Files.readAllBytes(file);
                } else {
                    status = 404;
                    type = "text/plain;charset=utf-8";
                    out = "not found".getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        }
    }

    private String api(String path, Map<String, String> form, HttpExchange ex) throws JSONException {
        JSONObject answer = new JSONObject();
        JSONObject data;
        try {
            if (!path.equals("pay/alipayApp")) {
                checkSign(form, ex.getRequestHeaders().getFirst("clientId"));
            }
            data = handle(path, form, ex);
            answer.put("code", 0);
            answer.put("msg", "ok");
        } catch (Fail f) {
            data = new JSONObject();
            answer.put("code", f.code);
            answer.put("msg", f.getMessage());
        }
        answer.put("data", data);
        return answer.toString();
    }

    private JSONObject handle(String path, Map<String, String> form, HttpExchange ex) throws Fail, JSONException {
        JSONObject data = new JSONObject();
        if (path.equals("sms/send")) {
            sendSms(form);
        } else if (path.equals("player/register")) {
            data = register(form);
        } else if (path.equals("player/login")) {
            data = login(form);
        } else if (path.equals("player/tokenLogin")) {
            Account a = auth(form, ex);
            checkMinor(a);
            a.logins++;
            data = loginData(a, token(form, ex), false);
        } else if (path.equals("playerCenter/loginOut")) {
            auth(form, ex);
            tokens.remove(token(form, ex));
        } else if (path.equals("playerCenter/verification/idCard")) {
            data = identify(auth(form, ex), form);
        } else if (path.equals("player/retrievePass")) {
            String phone = field(form, "phone");
            Account a = byPhone(phone);
            if (a == null) {
                throw new Fail(2, "该手机号未注册");
            }
            String password = field(form, "password");
            if (password.isEmpty()) {
                throw new Fail(2, "请输入新密码");
            }
            useSms(phone, 2, field(form, "smsCode"));
            a.password = password;
        } else if (path.equals("playerCenter/updatePass")) {
            Account a = auth(form, ex);
            if (a.password.isEmpty() || !a.password.equals(field(form, "oldPassword"))) {
                throw new Fail(3, "原密码错误");
            }
            String password = field(form, "newPassword");
            if (password.isEmpty()) {
                throw new Fail(2, "请输入新密码");
            }
            a.password = password;
        } else if (path.equals("playerCenter/updatePhone")) {
            data = bindPhone(auth(form, ex), form);
        } else if (path.equals("pay/createOrder")) {
            data = createOrder(auth(form, ex), form);
        } else if (path.equals("pay/alipayApp")) {
            Map<String, String> order = order(form.get("orderId"));
            if (order == null) {
                throw new Fail(7, "订单不存在");
            }
            data.put("orderInfo", "out_trade_no=" + enc(order.get("orderId")) + "&total_amount="
                    + enc(order.get("amount")) + "&subject=" + enc(field(order, "goodsName")));
        } else if (path.startsWith("report/")) {
            Map<String, String> report = new LinkedHashMap<String, String>(form);
            report.remove("sign");
            if (!path.equals("report/gameStage") && !path.equals("report/sdkStage")) {
                report.put("userId", "" + auth(form, ex).userId);
            }
            report.put("path", path);
            reports.add(report);
        } else if (path.equals("gameConfig/getState")) {
            data.put("state", state);
        } else if (path.equals("gameConfig/update")) {
            int need = 0;
            if (compareVersions(field(form, "version"), latestVersion) < 0) {
                need = forceUpdate ? 2 : 1;
            }
            data.put("need", need);
            data.put("url", downloadUrl);
        } else if (path.equals("gameConfig/contact")) {
            data.put("content", contactContent);
            JSONArray list = new JSONArray();
            for (String line : contactLines) {
                list.put(line);
            }
            data.put("list", list);
            data.put("url", "http://api.example/static/code.png");
        } else if (path.equals("playerCenter/message/personalData")) {
            Account a = auth(form, ex);
            String content = field(form, "content");
            if (content.isEmpty()) {
                throw new Fail(2, "请填写问题描述");
            }
            Conversation c = new Conversation();
            c.id = nextContentId++;
            c.userId = a.userId;
            c.form = new LinkedHashMap<String, String>(form);
            conversations.put(c.id, c);
            Message m = addMessage(c, content, 1, false);
            data.put("contentId", c.id);
            data.put("id", m.id);
            data.put("createTime", m.createTime);
        } else if (path.equals("playerCenter/message/send")) {
            Account a = auth(form, ex);
            Conversation c = conversations.get(number(form, "contentId"));
            if (c == null || c.userId != a.userId) {
                throw new Fail(2, "会话不存在");
            }
            if (c.closed) {
                throw new Fail(5, "会话已关闭");
            }
            long msgType = number(form, "msgType");
            Message m = addMessage(c, field(form, "content"), msgType == 0 ? 1 : (int) msgType, false);
            data.put("id", m.id);
            data.put("createTime", m.createTime);
        } else if (path.equals("playerCenter/message/query")) {
            Account a = auth(form, ex);
            Conversation c = conversations.get(number(form, "contentId"));
            long maxId = number(form, "maxId");
            JSONArray list = new JSONArray();
            boolean closed = false;
            if (c != null && c.userId == a.userId) {
                closed = c.closed;
                for (Message m : messages) {
                    if (m.contentId == c.id && m.fromService && m.id > maxId) {
                        JSONObject item = new JSONObject();
                        item.put("id", m.id);
                        item.put("contentId", m.contentId);
                        item.put("content", m.content);
                        item.put("msgType", m.msgType);
                        item.put("receiverId", m.userId);
                        item.put("createTime", m.createTime);
                        list.put(item);
                    }
                }
            }
            data.put("list", list);
            data.put("closeFlag", closed ? 1 : 0);
        }
        return data;
    }

    // ---------------------------------------------------------------- accounts

    private void sendSms(Map<String, String> form) throws Fail {
        String phone = field(form, "phone");
        if (!phone.matches("\\+86\\d{11}")) {
            throw new Fail(2, "手机号码不正确");
        }
        int type = (int) number(form, "type");
        Account owner = byPhone(phone);
        if (type == 1 && owner != null) {
            throw new Fail(2, "该手机号已注册");
        } else if (type == 2 && owner == null) {
            throw new Fail(2, "该手机号未注册");
        } else if (type == 3 && owner != null) {
            throw new Fail(2, "该手机号已被绑定");
        } else if (type < 1 || type > 3) {
            throw new Fail(2, "参数错误");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone + "/" + type, code);
        lastSms.put(phone, code);
        // No text message reaches the phone, unlike a real SMS send: the code only goes to
        // standard output and into smsCodes and lastSms, where useSms and lastSmsCode read it.
        System.out.println("[sms] " + phone + " code " + code);
        System.out.flush();
    }

    private void useSms(String phone, int type, String code) throws Fail {
        String kept = smsCodes.get(phone + "/" + type);
        if (kept == null || !kept.equals(code)) {
            throw new Fail(8, "验证码错误");
        }
        smsCodes.remove(phone + "/" + type);
    }

    private JSONObject register(Map<String, String> form) throws Fail, JSONException {
        String phone = field(form, "phone");
        if (byPhone(phone) != null) {
            throw new Fail(2, "该手机号已注册");
        }
        String password = field(form, "password");
        if (password.isEmpty()) {
            throw new Fail(2, "请输入密码");
        }
        useSms(phone, 1, field(form, "smsCode"));
        Account a = newAccount(1);
        a.loginName = phone;
        a.phone = phone;
        a.password = password;
        a.nickname = phone.length() == 14 ? phone.substring(3, 6) + "****" + phone.substring(10) : phone;
        return logIn(a);
    }

    private JSONObject login(Map<String, String> form) throws Fail, JSONException {
        int type = (int) number(form, "loginType");
        String loginName = field(form, "loginName");
        String password = field(form, "password");
        Account a;
        if (type == PHONE) {
            a = byPhone(loginName);
            if (a == null || a.password.isEmpty() || !a.password.equals(password)) {
                throw new Fail(3, "账号或密码错误");
            }
        } else if (type == TOURIST) {
            a = null;
            for (Account t : accounts) {
                if (!loginName.isEmpty() && t.loginName.equals(loginName) && !t.touristPassword.isEmpty()) {
                    a = t;
                }
            }
            if (a != null && !a.touristPassword.equals(password)) {
                throw new Fail(3, "账号或密码错误");
            }
            if (a == null) {
                a = newAccount(0);
                a.loginName = "yk" + a.userId;
                a.nickname = a.loginName;
                a.touristPassword = randomText(8);
            }
        } else if (type == WECHAT || type == QQ || type == WEIBO) {
            String id = type == WECHAT ? field(form, "code") : type == QQ ? field(form, "accessToken") : field(form, "uid");
            if (id.isEmpty() || (type == WEIBO && field(form, "accessToken").isEmpty())) {
                throw new Fail(2, "授权信息不完整");
            }
            String prefix = type == WECHAT ? "wx" : type == QQ ? "qq" : "wb";
            String key = (type == WECHAT ? "wechat:" : type == QQ ? "qq:" : "weibo:") + id;
            a = null;
            for (Account t : accounts) {
                if (t.thirdKey.equals(key)) {
                    a = t;
                }
            }
            if (a == null) {
                a = newAccount(1);
                a.thirdKey = key;
                a.loginName = prefix + a.userId;
                a.nickname = a.loginName;
            }
        } else {
            throw new Fail(2, "不支持的登录方式");
        }
        return logIn(a);
    }

    private JSONObject logIn(Account a) throws Fail, JSONException {
        checkMinor(a);
        boolean first = a.logins == 0;
        a.logins++;
        String token = randomText(32);
        tokens.put(token, a);
        return loginData(a, token, first);
    }

    private void checkMinor(Account a) throws Fail {
        if (!a.authenticated || a.age >= 18) {
            return;
        }
        if (a.age < 8) {
            throw new Fail(904, "不向未满8周岁的用户提供游戏服务");
        }
        int hour = calendar().get(Calendar.HOUR_OF_DAY);
        if (hour >= 22 || hour < 8) {
            throw new Fail(903, "未成年人22点至次日8点不能登录");
        }
    }

    private JSONObject loginData(Account a, String token, boolean first) throws JSONException {
        JSONObject d = new JSONObject();
        d.put("userId", a.userId);
        d.put("uuid", a.uuid);
        d.put("nickname", a.nickname);
        d.put("isAuthentication", a.authenticated);
        d.put("phone", a.phone);
        d.put("idCard", a.idCard);
        d.put("age", a.age);
        d.put("accessToken", token);
        JSONArray days = new JSONArray();
        for (int day : holidays) {
            days.put(day);
        }
        d.put("holidays", days);
        d.put("userType", a.userType);
        d.put("isForceAuthentication", forceAuthentication);
        d.put("isRegGame", first ? 1 : 0);
        if (a.userType == 0) {
            d.put("loginName", a.loginName);
            d.put("password", a.touristPassword);
        }
        return d;
    }

    private JSONObject identify(Account a, Map<String, String> form) throws Fail, JSONException {
        String name = field(form, "name").trim();
        String idCard = field(form, "idCard").toUpperCase();
        if (name.isEmpty()) {
            throw new Fail(2, "请输入姓名");
        }
        Date birth = idCardBirth(idCard);
        if (birth == null) {
            throw new Fail(4, "身份证号码不正确");
        }
        Calendar b = Calendar.getInstance(ZONE);
        b.setTime(birth);
        Calendar now = calendar();
        int age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH) < b.get(Calendar.MONTH) * 100 + b.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
        a.authenticated = true;
        a.name = name;
        a.idCard = idCard;
        a.age = age;
        JSONObject d = new JSONObject();
        d.put("isAuthentication", true);
        d.put("age", age);
        d.put("idCard", idCard);
        return d;
    }

    /** The birth date of a valid 18-character ID number (GB 11643 check digit), or null. */
    private Date idCardBirth(String id) {
        if (!id.matches("\\d{17}[\\dX]")) {
            return null;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * weights[i];
        }
        if ("10X98765432".charAt(sum % 11) != id.charAt(17)) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        f.setTimeZone(ZONE);
        f.setLenient(false);
        try {
            Date birth = f.parse(id.substring(6, 14));
            return birth.getTime() > now() || id.substring(6, 10).compareTo("1900") < 0 ? null : birth;
        } catch (ParseException e) {
            return null;
        }
    }

    private JSONObject bindPhone(Account a, Map<String, String> form) throws Fail, JSONException {
        String phone = field(form, "phone");
        if (!phone.matches("\\+86\\d{11}")) {
            throw new Fail(2, "手机号码不正确");
        }
        Account owner = byPhone(phone);
        if (owner != null && owner != a) {
            throw new Fail(2, "该手机号已被绑定");
        }
        String password = field(form, "password");
        if (a.password.isEmpty() && password.isEmpty()) {
            throw new Fail(6, "请设置密码");
        }
        useSms(phone, 3, field(form, "smsCode"));
        a.phone = phone;
        if (a.password.isEmpty()) {
            a.password = password;
        }
        JSONObject d = new JSONObject();
        d.put("phone", phone);
        return d;
    }

    // ---------------------------------------------------------------- billing

    private JSONObject createOrder(Account a, Map<String, String> form) throws Fail, JSONException {
        BigDecimal amount;
        try {
            amount = new BigDecimal(field(form, "amount"));
        } catch (NumberFormatException e) {
            throw new Fail(2, "金额不正确");
        }
        if (amount.signum() <= 0) {
            throw new Fail(2, "金额不正确");
        }
        if (!a.authenticated) {
            if (a.userType == 0) {
                throw new Fail(907, "游客账号不能充值，请先实名认证");
            }
            throw new Fail(908, "未实名认证账号不能充值");
        }
        if (a.age < 18) {
            Calendar now = calendar();
            BigDecimal month = amount;
            for (Map<String, String> o : orders) {
                Calendar c = Calendar.getInstance(ZONE);
                c.setTimeInMillis(Long.parseLong(o.get("createTime")));
                if (o.get("userId").equals("" + a.userId) && c.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                        && c.get(Calendar.MONTH) == now.get(Calendar.MONTH)) {
                    month = month.add(new BigDecimal(o.get("amount")));
                }
            }
            if (a.age < 8) {
                throw new Fail(900, "未满8周岁的用户不能充值");
            } else if (a.age < 16) {
                if (amount.compareTo(new BigDecimal(50)) > 0) {
                    throw new Fail(901, "8至16周岁的用户单次充值不能超过50元");
                }
                if (month.compareTo(new BigDecimal(200)) > 0) {
                    throw new Fail(902, "8至16周岁的用户每月充值累计不能超过200元");
                }
            } else {
                if (amount.compareTo(new BigDecimal(100)) > 0) {
                    throw new Fail(905, "16至18周岁的用户单次充值不能超过100元");
                }
                if (month.compareTo(new BigDecimal(400)) > 0) {
                    throw new Fail(906, "16至18周岁的用户每月充值累计不能超过400元");
                }
            }
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(ZONE);
        String orderId = "YF" + f.format(new Date(now())) + String.format("%04d", nextOrder++);
        Map<String, String> order = new LinkedHashMap<String, String>(form);
        order.remove("sign");
        order.put("orderId", orderId);
        order.put("userId", "" + a.userId);
        order.put("status", "unpaid");
        order.put("createTime", "" + now());
        orders.add(order);
        JSONObject d = new JSONObject();
        d.put("orderId", orderId);
        d.put("alipayH5", alipayH5);
        d.put("isSandbox", 0);
        return d;
    }

    private Map<String, String> order(String orderId) {
        for (Map<String, String> o : orders) {
            if (o.get("orderId").equals(orderId)) {
                return o;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers

    private Account newAccount(int userType) {
        Account a = new Account();
        a.userId = nextUserId++;
        a.uuid = UUID.randomUUID().toString().replace("-", "");
        a.userType = userType;
        accounts.add(a);
        return a;
    }

    private Account byPhone(String phone) {
        for (Account a : accounts) {
            if (!phone.isEmpty() && a.phone.equals(phone)) {
                return a;
            }
        }
        return null;
    }

    private String token(Map<String, String> form, HttpExchange ex) {
        String token = field(form, "accessToken");
        if (token.isEmpty() && ex.getRequestHeaders().getFirst("accessToken") != null) {
            token = ex.getRequestHeaders().getFirst("accessToken");
        }
        return token;
    }

    private Account auth(Map<String, String> form, HttpExchange ex) throws Fail {
        Account a = tokens.get(token(form, ex));
        if (a == null) {
            throw new Fail(111, "登录已过期");
        }
        return a;
    }

    private void checkSign(Map<String, String> form, String clientId) throws Fail {
        String key = clientId == null ? null : appKeys.get(clientId);
        String sign = form.get("sign");
        if (key == null || sign == null) {
            throw new Fail(1, "签名错误");
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(form).entrySet()) {
            if (!e.getKey().equals("sign")) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        sb.append("key=").append(key);
        if (!md5(sb.toString()).equals(sign.toLowerCase())) {
            throw new Fail(1, "签名错误");
        }
    }

    private Message addMessage(Conversation c, String content, int msgType, boolean fromService) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.contentId = c.id;
        m.content = content;
        m.msgType = msgType;
        m.fromService = fromService;
        m.userId = c.userId;
        m.createTime = now() / 1000;
        messages.add(m);
        return m;
    }

    private long now() {
        return clock != 0 ? clock : System.currentTimeMillis();
    }

    private Calendar calendar() {
        Calendar c = Calendar.getInstance(ZONE);
        c.setTimeInMillis(now());
        return c;
    }

    /** Dotted versions compared part by part as numbers ("1.0.9" < "1.0.10"); missing parts are 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? leadingNumber(x[i]) : 0;
            long q = i < y.length ? leadingNumber(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static long leadingNumber(String s) {
        int end = 0;
        while (end < s.length() && end < 18 && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(s.substring(0, end));
    }

    private static String field(Map<String, String> form, String key) {
        String value = form.get(key);
        return value == null ? "" : value;
    }

    private static long number(Map<String, String> form, String key) {
        try {
            return Long.parseLong(field(form, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String randomText(int length) {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new TreeMap<String, String>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] html(String title, String body) {
        return ("<!DOCTYPE html>\n<html>\n<head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body>\n"
                + body + "\n</body>\n</html>\n").getBytes(StandardCharsets.UTF_8);
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (ext.equals("html") || ext.equals("htm")) {
            return "text/html;charset=utf-8";
        } else if (ext.equals("js")) {
            return "application/javascript;charset=utf-8";
        } else if (ext.equals("css")) {
            return "text/css;charset=utf-8";
        } else if (ext.equals("json")) {
            return "application/json;charset=utf-8";
        } else if (ext.equals("txt")) {
            return "text/plain;charset=utf-8";
        } else if (ext.equals("png")) {
            return "image/png";
        } else if (ext.equals("jpg") || ext.equals("jpeg")) {
            return "image/jpeg";
        } else if (ext.equals("gif")) {
            return "image/gif";
        } else if (ext.equals("svg")) {
            return "image/svg+xml";
        } else if (ext.equals("ico")) {
            return "image/x-icon";
        }
        return "application/octet-stream";
    }
}
