/*
 * Stand-in for the enterprise HTTP API the app calls (start-up addresses, login by password and SMS
 * code, security status, menus, IM app key, portal counts, single sign-on keys, phone binding,
 * passwords, QR login, version, file center uploads and downloads, OA attachments, the portal's and
 * sign-on apps' pages from stubs/data/files). Answers from the
 * Seed and remembers changes in memory; SMS codes are written to the log instead of being sent.
 * One handler serves every port, plain HTTP and HTTPS (key: stubs/standin.jks).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the app's HTTP calls through one handler. GETs get a JSON answer (start-up addresses,
 * version, portal counts and sign-on keys, a new QR code), or else a file from the upload store or
 * the seed's files folder. Multipart POSTs under /fileCenter/ and /oa/ are saved to a temporary
 * store and answered with a URL. Other POSTs are JSON calls: login returns two random hex tokens,
 * each mapped to the EMPNO; /newPda/app/user/ and /qrAuth/app/ calls need the H-Token one, and
 * menus and appKey check userToken against the account. SMS and QR codes are checked against their
 * issue time, and user changes are made under a lock on the seed.
 */
public final class ApiServer implements HttpHandler {

    private static final long CODE_LIFETIME = 5 * 60 * 1000L;
    private static final long QR_LIFETIME = 2 * 60 * 1000L;
    private static final int MAX_FAILURES = 5;

    private final Seed seed;
    private final int imPort;
    private final File store;
    private String imBase;
    private String fileBase;
    /** H-Token (login's "token", the app's apiToken) and login's "userToken", each to its EMPNO. */
    private final Map<String, String> apiTokens = new ConcurrentHashMap<>();
    private final Map<String, String> userTokens = new ConcurrentHashMap<>();
    /** phone -> {code, issue time} */
    private final Map<String, Object[]> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    /** QR code -> {issue time, EMPNO that confirmed it or null} */
    private final Map<String, Object[]> qrCodes = new ConcurrentHashMap<>();
    /** single sign-on key -> EMPNO */
    private final Map<String, String> ssoKeys = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public ApiServer(Seed seed, int imPort) throws IOException {
        this.seed = seed;
        this.imPort = imPort;
        this.store = Files.createTempDirectory("standin-files").toFile();
    }

    /** Plain HTTP on httpPorts (the first is BASE_IM_URL's, the second BASE_FILE_URL's), HTTPS on httpsPort. */
    public void start(int httpsPort, int... httpPorts) throws Exception {
        imBase = "http://127.0.0.1:" + httpPorts[0];
        fileBase = "http://127.0.0.1:" + httpPorts[1];
        List<HttpServer> servers = new ArrayList<>();
        try {
            for (int port : httpPorts) {
                servers.add(HttpServer.create(new InetSocketAddress(port), 0));
            }
            HttpsServer https = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            servers.add(https);
        } catch (IOException e) {
            for (HttpServer server : servers) {
                server.stop(0);
            }
            throw e;
        }
        for (HttpServer server : servers) {
            serve(server);
        }
    }

    private void serve(HttpServer server) {
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /**
     * Under Robolectric the first security provider can be Conscrypt, which cannot serve the JDK
     * TLS engine's one-time set-up (NamedGroup's EC parameters fail, and that engine stays broken
     * for the JVM's life); so the JDK engine is set up here with Conscrypt stepped aside.
     */
    private static SSLContext sslContext() throws Exception {
        Provider[] providers = Security.getProviders();
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) {
            Security.removeProvider("Conscrypt");
        }
        try {
            SSLContext context = jdkContext();
            context.createSSLEngine();
            return context;
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, Arrays.asList(providers).indexOf(conscrypt) + 1);
            }
        }
    }

    private static SSLContext jdkContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/standin.jks"))) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** The last SMS code sent to this phone (what the user would read on it), or null. */
    public String smsCode(String phone) {
        Object[] sent = smsCodes.get(phone);
        return sent == null ? null : (String) sent[0];
    }

    /** A new QR login code, as the web login page would show it. */
    public String newQrCode() {
        String code = key();
        qrCodes.put(code, new Object[] {System.currentTimeMillis(), null});
        return code;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        StandIn.log("http " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path);
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                get(ex, path);
            } else if (path.startsWith("/fileCenter/") || path.startsWith("/oa/")) {
                upload(ex, path, multipart(ex));
            } else {
                String token = ex.getRequestHeaders().getFirst("H-Token");
                JSONObject reply = post(path, body(ex), token == null || token.isEmpty() ? null : token);
                send(ex, reply == null ? 404 : reply == UNAUTHORIZED ? 401 : 200,
                        reply == null || reply == UNAUTHORIZED ? "" : reply.toString());
            }
        } catch (Exception e) {
            StandIn.log("http " + path + " failed: " + e);
            send(ex, 500, "");
        }
    }

    // ------------------------------------------------------------------ JSON POSTs

    /** Marks a call that needs an H-Token and came without one. */
    private static final JSONObject UNAUTHORIZED = new JSONObject();

    /** The reply to a JSON POST; null for an unknown path. */
    private JSONObject post(String path, JSONObject in, String token) throws JSONException {
        switch (path) {
            case "/newPda/app/entrance/login/mobile":
                return login(in);
            case "/newPda/app/entrance/login/sendSms":
                return sendLoginSms(in);
            case "/newPda/app/forget/updatePassword2":
                return forgetPassword(in);
            case "/composite/im/menu/auth/app":
                return menus(in);
            case "/composite/im/query/appKey": {
                JSONObject user = byUserToken(in.optString("userToken"), in.optString("account"));
                return user == null ? fail("15001", "session expired") : ok(user.getString("imKey"));
            }
            default:
                break;
        }
        if (!path.startsWith("/newPda/app/user/") && !path.startsWith("/qrAuth/app/")) {
            return null;
        }
        if (token == null) {
            return UNAUTHORIZED;
        }
        JSONObject user = seed.user(apiTokens.get(token));
        if (user == null) {
            return fail("15001", "session expired");
        }
        synchronized (seed) {
            switch (path) {
                case "/newPda/app/user/security/status":
                    return ok(user.optString("MOBILEPHONE").isEmpty() ? "nobind"
                            : strong(user.getString("password")) ? "normal" : "nomodifypwd");
                case "/newPda/app/user/sendBindPhone":
                    return sendBindSms(user, in);
                case "/newPda/app/user/verifyBindCode":
                    return verifyBindCode(user, in);
                case "/newPda/app/user/modifyPwd":
                    return modifyPassword(user, in);
                case "/newPda/app/user/sendBindPhoneWithNoPassword":
                    return sendBindSmsNoPassword(user, in);
                case "/newPda/app/user/bindPhone":
                case "/newPda/app/user/reBindPhone":
                    return bindPhone(user, in, path.endsWith("reBindPhone"));
                case "/qrAuth/app/user/auth/confirm":
                    return confirmQr(user, in.optString("qrCode"));
                default:
                    return null;
            }
        }
    }

    private JSONObject login(JSONObject in) throws JSONException {
        JSONObject user;
        synchronized (seed) {
            if (in.optInt("loginType", 1) == 2) {
                String phone = in.optString("mobileNo");
                JSONObject byAccount = seed.user(in.optString("account"));
                user = byAccount != null ? byAccount : seed.userByPhone(phone);
                if (user == null || user.optString("MOBILEPHONE").isEmpty()) {
                    return fail("15015", "no phone bound");
                }
                if (!phone.equals(user.optString("MOBILEPHONE"))) {
                    return fail("15020", "not the bound phone");
                }
                String wrong = checkCode(phone, in.optString("verifyCode"));
                if (wrong != null) {
                    return fail(wrong, "wrong or expired code");
                }
            } else {
                String account = in.optString("account");
                user = seed.user(account);
                if (failures.getOrDefault(account, 0) >= MAX_FAILURES) {
                    return fail("15012", "too many failures, sign in by SMS code");
                }
                if (user == null || !user.getString("password").equals(in.optString("password"))) {
                    failures.merge(account, 1, Integer::sum);
                    return fail("15009", "wrong account or password");
                }
            }
            failures.remove(user.getString("EMPNO"));
            String token = key();
            String userToken = key();
            apiTokens.put(token, user.getString("EMPNO"));
            userTokens.put(userToken, user.getString("EMPNO"));
            return ok(new JSONObject().put("userNo", user.getString("EMPNO")).put("token", token)
                    .put("userToken", userToken).put("userName", user.optString("FNAME"))
                    .put("userCompany", user.optString("Company")).put("phone", user.optString("MOBILEPHONE")));
        }
    }

    private JSONObject sendLoginSms(JSONObject in) throws JSONException {
        String phone = in.optString("mobileNo");
        String account = in.optString("account");
        synchronized (seed) {
            JSONObject user = account.isEmpty() ? seed.userByPhone(phone) : seed.user(account);
            if (user == null && !account.isEmpty()) {
                return fail("15009", "no such account");
            }
            if (user == null || user.optString("MOBILEPHONE").isEmpty()) {
                return fail("15015", "no phone bound");
            }
            if (!phone.equals(user.optString("MOBILEPHONE"))) {
                return fail("15020", "not the bound phone");
            }
        }
        return sendCode(phone);
    }

    private JSONObject forgetPassword(JSONObject in) throws JSONException {
        synchronized (seed) {
            JSONObject user = seed.user(in.optString("userNo"));
            if (user == null) {
                return fail("15001", "no such user");
            }
            if (user.optString("MOBILEPHONE").isEmpty()) {
                return fail("15006", "no phone bound");
            }
            if (!user.optString("MOBILEPHONE").equals(in.optString("mobileNo"))) {
                return fail("15020", "not the bound phone");
            }
            String wrong = checkCode(in.optString("mobileNo"), in.optString("verificationCode"));
            if (wrong != null) {
                return fail("C8010", "wrong or expired code");
            }
            if (in.optString("newPassword").isEmpty()) {
                return fail("14000", "new password missing");
            }
            user.put("password", in.getString("newPassword"));
            return ok("1");
        }
    }

    private JSONObject menus(JSONObject in) throws JSONException {
        JSONObject user = byUserToken(in.optString("userToken"), in.optString("userNo"));
        if (user == null) {
            return new JSONObject().put("code", "0").put("msg", "session expired");
        }
        JSONArray mine = new JSONArray();
        synchronized (seed) {
            JSONArray apps = user.optJSONArray("apps");
            for (int i = 0; i < seed.menus.length(); i++) {
                JSONObject menu = seed.menus.getJSONObject(i);
                for (int j = 0; apps != null && j < apps.length(); j++) {
                    if (apps.getString(j).equals(menu.getString("appcode"))) {
                        mine.put(menu);
                    }
                }
            }
        }
        return new JSONObject().put("code", "1").put("msg", "success")
                .put("data", new JSONObject().put("portalAuthapp", mine));
    }

    private JSONObject sendBindSms(JSONObject user, JSONObject in) throws JSONException {
        String phone = in.optString("mobileNo");
        if (phone.isEmpty() || in.optString("oldPwd").isEmpty()) {
            return fail("14000", "incomplete");
        }
        if (!user.getString("password").equals(in.optString("oldPwd"))) {
            return fail("15009", "wrong password");
        }
        if (takenByOther(user, phone)) {
            return fail("15022", "phone used by someone else");
        }
        return sendCode(phone);
    }

    private JSONObject verifyBindCode(JSONObject user, JSONObject in) throws JSONException {
        String phone = in.optString("mobileNo");
        if (!user.getString("password").equals(in.optString("oldPwd"))) {
            return fail("15009", "wrong password");
        }
        if (takenByOther(user, phone)) {
            return fail("15013", "phone used by someone else");
        }
        String wrong = checkCode(phone, in.optString("verificationCode"));
        if (wrong != null) {
            return fail(wrong, "wrong or expired code");
        }
        user.put("MOBILEPHONE", phone);
        return ok(true);
    }

    private JSONObject modifyPassword(JSONObject user, JSONObject in) throws JSONException {
        if (!user.getString("password").equals(in.optString("oldPwd"))) {
            return fail("15009", "wrong password");
        }
        if (!in.optString("mobileNo").equals(user.optString("MOBILEPHONE"))) {
            return fail("15020", "not the bound phone");
        }
        String wrong = checkCode(in.optString("mobileNo"), in.optString("verificationCode"));
        if (wrong != null) {
            return fail("C8010", "wrong or expired code");
        }
        if (in.optString("newPassword").isEmpty()) {
            return fail("14000", "new password missing");
        }
        user.put("password", in.getString("newPassword"));
        return ok(true);
    }

    private JSONObject sendBindSmsNoPassword(JSONObject user, JSONObject in) throws JSONException {
        String phone = in.optString("mobileNo");
        if (phone.isEmpty()) {
            return fail("14000", "incomplete");
        }
        if (takenByOther(user, phone)) {
            return fail("15022", "phone used by someone else");
        }
        return sendCode(phone);
    }

    private JSONObject bindPhone(JSONObject user, JSONObject in, boolean rebind) throws JSONException {
        String phone = in.optString("newMobileNo");
        String bound = user.optString("MOBILEPHONE");
        if (phone.isEmpty() || in.optString("verificationCode").isEmpty()) {
            return fail("14000", "incomplete");
        }
        if (!rebind && !bound.isEmpty()) {
            return fail("15024", "a phone is bound already");
        }
        if (rebind && !bound.equals(in.optString("oldMobileNo"))) {
            return fail("15023", "old phone does not match");
        }
        if (takenByOther(user, phone)) {
            return fail("15022", "phone used by someone else");
        }
        if (checkCode(phone, in.optString("verificationCode")) != null) {
            return fail("C8010", "wrong or expired code");
        }
        user.put("MOBILEPHONE", phone);
        return ok(true);
    }

    private JSONObject confirmQr(JSONObject user, String qrCode) throws JSONException {
        Object[] qr = qrCodes.get(qrCode);
        if (qr == null || qr[1] != null || System.currentTimeMillis() - (Long) qr[0] > QR_LIFETIME) {
            return ok("expired");
        }
        qr[1] = user.getString("EMPNO");
        StandIn.log("QR code " + qrCode + " confirmed by " + qr[1]);
        return ok("confirm");
    }

    // ------------------------------------------------------------------ GETs

    private void get(HttpExchange ex, String path) throws Exception {
        String[] parts = path.split("/");
        JSONObject reply = null;
        if (path.equals("/im-business/authentication/getServiceAddressMoblie")) {
            reply = startUp();
        } else if (path.equals("/im-business/cache/get/app/last/version")) {
            synchronized (seed) {
                reply = new JSONObject().put("code", "1").put("data", new JSONObject()
                        .put("version", seed.app.optString("Version"))
                        .put("discription", seed.app.optString("Discription"))
                        .put("downloadUrl", seed.app.optString("DownloadUrl"))
                        .put("createTime", seed.app.optString("CreateTime"))
                        .put("mandatoryUpdate", seed.app.optString("MandatoryUpdate")));
            }
        } else if (path.startsWith("/im-business/portal/") && parts.length == 5) {
            reply = portal(parts[3], seed.user(parts[4]));
        } else if (path.equals("/qrAuth/web/qrCode")) {
            reply = ok(newQrCode());
        }
        if (reply != null) {
            send(ex, 200, reply.toString());
        } else {
            file(ex, path);
        }
    }

    private JSONObject startUp() throws JSONException {
        JSONArray addresses = new JSONArray();
        addresses.put(address("0001", "IM", "127.0.0.1", String.valueOf(imPort), ""));
        for (int code = 2; code <= 15; code++) {
            addresses.put(address(String.format("%04d", code), "stand-in", "127.0.0.1", "",
                    code == 3 ? fileBase : imBase));
        }
        synchronized (seed) {
            JSONObject version = new JSONObject(seed.app.toString());
            JSONObject ads = version.getJSONObject("adMoblie");
            ads.put("total", ads.getJSONArray("mbAds").length());
            String status = (String) version.remove("serviceStatus");
            String statusMsg = (String) version.remove("serviceStatusMsg");
            version.remove("adMoblie");
            return new JSONObject().put("code", 1).put("data", new JSONObject()
                    .put("androidVersionin", version).put("serviceStatus", status)
                    .put("serviceStatusMsg", statusMsg).put("serviceAddress", addresses).put("adMoblie", ads));
        }
    }

    private static JSONObject address(String code, String name, String url, String port, String urlPort)
            throws JSONException {
        return new JSONObject().put("id", code).put("serviceCode", code).put("serviceName", name)
                .put("serviceUrl", url).put("servicePort", port).put("serviceUrlPort", urlPort)
                .put("state", 1).put("type", 1);
    }

    /** Portal counts (todocount, notice, notify, newscount, emailcount) and single sign-on keys. */
    private JSONObject portal(String kind, JSONObject user) throws JSONException {
        if (user == null) {
            return new JSONObject().put("code", 0).put("msg", "no such user");
        }
        synchronized (seed) {
            JSONObject counts = user.optJSONObject("portal");
            if (counts != null && counts.has(kind)) {
                return new JSONObject().put("code", 1).put("data", counts.getInt(kind));
            }
        }
        switch (kind) {
            case "fk":
                return new JSONObject().put("code", 1).put("data", user.getString("ACOUNT"));
            case "salary":
            case "study":
            case "encryptcontract":
            case "encrypterp": {
                String ek = key();
                ssoKeys.put(ek, user.getString("EMPNO"));
                return new JSONObject().put("code", 1).put("data", new JSONObject().put("ek", ek)
                        .put("offset", String.valueOf(System.currentTimeMillis())));
            }
            default:
                return null;
        }
    }

    /** Uploaded files first, then the seed's files (stubs/data/files). */
    private void file(HttpExchange ex, String path) throws IOException {
        File found = null;
        if (!Arrays.asList(path.split("/")).contains("..")) {
            for (File root : new File[] {store, new File(Seed.DIR, "files")}) {
                File f = new File(root, path);
                if (f.isDirectory()) {
                    f = new File(f, "index.html"); // a site's start page ("/", "/weixin/")
                }
                if (f.isFile()) {
                    found = f;
                    break;
                }
            }
        }
        if (found == null) {
            send(ex, 404, "");
            return;
        }
        String type = Files.probeContentType(found.toPath());
        if (type == null && new String(Files.readAllBytes(found.toPath()), StandardCharsets.UTF_8).startsWith("<!DOCTYPE html>")) {
            type = "text/html;charset=utf-8"; // the portal's pages (.jsp, .do or no extension)
        }
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(200, found.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(found.toPath(), out);
        }
    }

    // ------------------------------------------------------------------ uploads

    private void upload(HttpExchange ex, String path, Map<String, Object> form) throws Exception {
        boolean fileCenter = path.equals("/fileCenter/file/uploadMultip.do")
                || path.equals("/fileCenter/file/uploadMultipPortrait.do");
        if (!fileCenter && !path.equals("/oa/oa/core/funcs/workflow/act/AttachmentAct/uploadFileAN.act")
                && !path.equals("/oa/oa/pda/email/act/PdaEmailAct/sendMailAttachment.act")) {
            send(ex, 404, "");
            return;
        }
        Object[] file = (Object[]) (fileCenter ? form.get("file") : form.get("formFile"));
        String empNo = (String) form.get("empNo");
        if (file == null || (fileCenter && seed.user(empNo) == null)) {
            send(ex, 200, new JSONObject().put("status", false).put("msg", "no file or no such user").toString());
            return;
        }
        String id = key();
        String name = new File((String) file[0]).getName();
        File saved = new File(store, "fileCenter/upload/" + id + "/" + name);
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), (byte[]) file[1]);
        String url = fileBase + "/fileCenter/upload/" + id + "/"
                + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        StandIn.log("stored " + saved + " as " + url);
        JSONObject reply;
        if (path.endsWith("uploadMultip.do")) {
            reply = new JSONObject().put("status", true).put("url", url);
        } else if (fileCenter) {
            synchronized (seed) {
                seed.user(empNo).put("HEADURL", url);
            }
            reply = new JSONObject().put("status", true).put("urlPortrait", url);
        } else {
            reply = new JSONObject().put("rtState", "0").put("attachmentId", id)
                    .put("attachmentName", URLEncoder.encode(name, "UTF-8")).put("url", url);
            ex.getResponseHeaders().set("rTdata", reply.toString());
        }
        send(ex, 200, reply.toString());
    }

    /** multipart/form-data: field name -> String value, or {file name, bytes} for a file part. */
    private static Map<String, Object> multipart(HttpExchange ex) throws IOException {
        Map<String, Object> form = new HashMap<>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        byte[] body = readAll(ex.getRequestBody());
        if (at < 0) {
            return form;
        }
        String boundary = type.substring(at + 9).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        int pos = indexOf(all, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;
            int next = indexOf(all, delimiter, start);
            int headersEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(all, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(all, headersEnd + 4, next);
            String name = param(headers, "name");
            String fileName = param(headers, "filename");
            if (name != null) {
                form.put(name, fileName == null ? new String(content, StandardCharsets.UTF_8)
                        : new Object[] {fileName, content});
            }
            pos = next;
        }
        return form;
    }

    private static String param(String headers, String key) {
        int at = headers.indexOf("; " + key + "=\"");
        if (at < 0) {
            return null;
        }
        int start = at + key.length() + 4;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ helpers

    private JSONObject sendCode(String phone) throws JSONException {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, new Object[] {code, System.currentTimeMillis()});
        StandIn.log("SMS to " + phone + ": your verification code is " + code);
        return ok(true);
    }

    /** null if this is the phone's current code; else C8009 (expired) or C8010 (wrong or none sent). */
    private String checkCode(String phone, String code) {
        Object[] sent = smsCodes.get(phone);
        if (sent == null || !sent[0].equals(code)) {
            return "C8010";
        }
        return System.currentTimeMillis() - (Long) sent[1] > CODE_LIFETIME ? "C8009" : null;
    }

    private boolean takenByOther(JSONObject user, String phone) {
        JSONObject owner = seed.userByPhone(phone);
        return owner != null && owner != user;
    }

    private JSONObject byUserToken(String userToken, String empNo) {
        String owner = userTokens.get(userToken);
        return owner != null && owner.equals(empNo) ? seed.user(owner) : null;
    }

    /** The app's own rule for a password that needs no change: letters and digits, 8 to 32. */
    private static boolean strong(String password) {
        return password.matches("^[a-zA-Z0-9]{8,32}$") && password.matches(".*[0-9].*")
                && password.matches(".*[a-zA-Z].*");
    }

    private String key() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("code", "000000").put("msg", "success").put("data", data);
    }

    private static JSONObject fail(String code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
