// Stand-in for the app's server (the API in com.lorretec.api.api.Api and com.lorretec.api.wechat.WXWebApi).
// Runs on 127.0.0.1 only, keeps all state in memory, and is used by the Robolectric tests and the README's start command.
package com.syrirex.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in server. Start it with {@link #start(int)} (0 = any free port) or from {@link #main(String[])}.
 * Every handler runs under this object's lock, so state needs no further synchronisation.
 */
public final class StubServer {

    // ---- error codes (the app checks 1005, 1111 and 6044; the others are this stand-in's choice) ----
    public static final int ERR_ACCOUNT_EXISTS = 1001;
    public static final int ERR_WRONG_PASSWORD = 1004;
    public static final int ERR_UNREGISTERED = 1005;      // PhoneLoginFragment offers registration
    public static final int ERR_BAD_TOKEN = 1010;
    public static final int ERR_BAD_REQUEST = 1100;
    public static final int ERR_SMS_CODE = 1111;          // LoginFragment / RegisterFragment re-enable "send code"
    public static final int ERR_NOT_FOUND = 1404;
    public static final int ERR_UNKNOWN_ORGANIZATION = 6043;
    public static final int ERR_OTHER_ORGANIZATION = 6044; // LoginViewModel / PhoneLoginViewModel ask, then retry with force

    public static final int ARTICLE_PAGE_SIZE = 10;     // ArticleDataSource.PAGE_SIZE
    public static final long SMS_CODE_TTL_MILLIS = 5 * 60 * 1000L;

    // ---- in-memory model ----

    public static final class Organization {
        public final String code;
        public final String name;
        public String logoUrl;

        Organization(String code, String name) { this.code = code; this.name = name; }
    }

    public static final class User {
        public final long id;
        public String phone;                    // null for accounts created by WeChat login until a phone is bound
        public String password;                 // null for accounts created by SMS-code login
        public String name;
        public String avatar;
        public String birthday;
        public String roleName = "家长";
        public String organizationCode;         // null = no organisation
        public boolean bindWeChat;
        public boolean bindGlass;
        public int signinDays;
        public final String referralCode;
        public final List<String> tokens = new ArrayList<>();

        User(long id, String phone, String password, String referralCode) {
            this.id = id; this.phone = phone; this.password = password; this.referralCode = referralCode;
        }

        /** The newest auth token, or null if the user never logged in. */
        public String token() { return tokens.isEmpty() ? null : tokens.get(tokens.size() - 1); }
    }

    /** A child profile ("patient" in the API). */
    public static final class Patient {
        public final long id;
        public final long userId;
        public String name;
        public String birthday;
        public Integer sex;
        public Float weight;
        public Float height;
        public String school;
        public String address;
        public String avatar;
        public String idCard;
        public Integer momVision;
        public Integer fatherVision;
        /** The latest test date, and the visions and astigmatisms, as sent; tests recorded later win. */
        public String checkTime;
        public Float leftEye, rightEye, leftAstigmatism, rightAstigmatism;
        /** The report's api_version. */
        public String reportVersion = "1";
        public final String createdAt;
        public String updatedAt;
        public final long recordId;
        public final List<Record> records = new ArrayList<>();
        /** Days (epoch day) on which the child finished a training exercise. */
        public final List<Long> exerciseDays = new ArrayList<>();

        Patient(long id, long userId, String name, String birthday, Integer sex, long recordId, String now) {
            this.id = id; this.userId = userId; this.name = name; this.birthday = birthday; this.sex = sex;
            this.recordId = recordId; this.createdAt = now; this.updatedAt = now;
        }

        Record latest() { return records.isEmpty() ? null : records.get(records.size() - 1); }
    }

    /** One vision test result. checkTime is in seconds, as RespGetVTHistory.History.check_time. */
    public static final class Record {
        public final long id;
        public final long patientId;
        public final long checkTime;
        public final float leftEye;
        public final float rightEye;
        public final String leftDegree;
        public final String rightDegree;

        Record(long id, long patientId, long checkTime, float leftEye, float rightEye, String leftDegree, String rightDegree) {
            this.id = id; this.patientId = patientId; this.checkTime = checkTime; this.leftEye = leftEye;
            this.rightEye = rightEye; this.leftDegree = leftDegree; this.rightDegree = rightDegree;
        }
    }

    private static final class SmsCode {
        final String code;
        long expiresAt;
        SmsCode(String code, long expiresAt) { this.code = code; this.expiresAt = expiresAt; }
    }

    private static final class AppVersion {
        final int id;
        final String number;
        final int forceUpgrade;
        final String downloadLink;
        final String changeLog;
        final String createdAt;
        AppVersion(int id, String number, int forceUpgrade, String downloadLink, String changeLog, String createdAt) {
            this.id = id; this.number = number; this.forceUpgrade = forceUpgrade; this.downloadLink = downloadLink;
            this.changeLog = changeLog; this.createdAt = createdAt;
        }
    }

    private static final class WeChatAccount {
        final String openid, unionid, nickname, avatar, accessToken;
        final int sex;
        WeChatAccount(String openid, String unionid, String nickname, String avatar, int sex, String accessToken) {
            this.openid = openid; this.unionid = unionid; this.nickname = nickname; this.avatar = avatar;
            this.sex = sex; this.accessToken = accessToken;
        }
    }

    private final Map<String, Organization> organizations = new LinkedHashMap<>();
    private final Map<String, User> usersByPhone = new LinkedHashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<Long, Patient> patients = new LinkedHashMap<>();
    private final Map<String, SmsCode> smsCodes = new HashMap<>();
    private final List<JsonObject> articles = new ArrayList<>();
    private final List<JsonObject> banners = new ArrayList<>();
    private final Map<String, AppVersion> latestVersions = new HashMap<>();   // by device_type
    private final Map<String, WeChatAccount> weChatCodes = new HashMap<>();
    private final Map<String, WeChatAccount> weChatTokens = new HashMap<>();
    private long nextId = 1;

    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final HttpServer http;
    private final ExecutorService executor;
    private final List<Route> routes = new ArrayList<>();

    // ---- lifecycle ----

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.createContext("/", this::uploadOrApi);
        defineRoutes();
        seed();
    }

    /** Starts the server on 127.0.0.1:port; 0 picks a free port. */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    /** "http://127.0.0.1:PORT/" — the app's base URL. */
    public String url() { return "http://127.0.0.1:" + port() + "/"; }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = start(port);
        log("stub server listening on " + server.url());
    }

    private void seed() {
        addOrganization("ORG001", "示范学校");
        addBanner("http://127.0.0.1/banner/1.png", "护眼小知识", "http://127.0.0.1/banner/1", "article");
        addBanner("http://127.0.0.1/banner/2.png", "视力训练", "http://127.0.0.1/banner/2", "product");
        for (int i = 1; i <= 12; i++) {
            addArticle("护眼文章 " + i, "副标题 " + i, "http://127.0.0.1/articles/" + i,
                    "http://127.0.0.1/articles/" + i + ".png", "文章 " + i + " 的简介");
        }
    }

    // ---- public Java API for tests ----

    /** The code last "sent" to this phone (still stored, possibly expired), or null. */
    public synchronized String lastSmsCode(String phone) {
        SmsCode code = smsCodes.get(phone);
        return code == null ? null : code.code;
    }

    /** Makes the phone's stored SMS code expired, so the next use fails with 1111. */
    public synchronized void expireSmsCode(String phone) {
        SmsCode code = smsCodes.get(phone);
        if (code != null) code.expiresAt = 0;
    }

    /** Registers a phone/password account and logs it in once, so user.token() is set. */
    public synchronized User addUser(String phone, String password) {
        if (usersByPhone.containsKey(phone)) throw new IllegalStateException("phone already registered: " + phone);
        User user = createUser(phone, password);
        newToken(user);
        return user;
    }

    public synchronized User user(String phone) { return usersByPhone.get(phone); }

    public synchronized Organization addOrganization(String invitationCode, String name) {
        Organization org = new Organization(invitationCode, name);
        organizations.put(invitationCode, org);
        return org;
    }

    /** Puts the user's account in an organisation (null = none). */
    public synchronized void setOrganization(User user, String invitationCode) {
        if (invitationCode != null && !organizations.containsKey(invitationCode))
            throw new IllegalArgumentException("unknown organisation " + invitationCode);
        user.organizationCode = invitationCode;
    }

    /** Adds a child profile to the user; sex as ApiSex's numbers. */
    public synchronized Patient addPatient(User user, String name, String birthday, Integer sex) {
        long id = nextId++;
        Patient p = new Patient(id, user.id, name, birthday, sex, nextId++, now());
        patients.put(id, p);
        return p;
    }

    public synchronized Patient patient(long id) { return patients.get(id); }

    /** Adds a vision test result; checkTimeSeconds is epoch seconds. Degrees may be null. */
    public synchronized Record addRecord(long patientId, long checkTimeSeconds, float leftEye, float rightEye,
                                         String leftDegree, String rightDegree) {
        Patient p = patients.get(patientId);
        if (p == null) throw new IllegalArgumentException("no patient " + patientId);
        Record r = new Record(nextId++, patientId, checkTimeSeconds, leftEye, rightEye, leftDegree, rightDegree);
        p.records.add(r);
        p.records.sort(Comparator.comparingLong(x -> x.checkTime));
        return r;
    }

    /** Marks one finished training exercise for the patient on the given epoch day. */
    public synchronized void addExercise(long patientId, long epochDay) {
        Patient p = patients.get(patientId);
        if (p == null) throw new IllegalArgumentException("no patient " + patientId);
        if (!p.exerciseDays.contains(epochDay)) p.exerciseDays.add(epochDay);
    }

    public synchronized void addArticle(String title, String subtitle, String linkUrl, String imgUrl, String description) {
        JsonObject a = new JsonObject();
        a.addProperty("id", articles.size() + 1);
        a.addProperty("title", title);
        a.addProperty("subtitle", subtitle);
        a.addProperty("link_url", linkUrl);
        a.addProperty("img_url", imgUrl);
        a.addProperty("description", description);
        articles.add(a);
    }

    public synchronized void clearArticles() { articles.clear(); }

    public synchronized void addBanner(String imageUrl, String description, String linkUrl, String productType) {
        JsonObject b = new JsonObject();
        String now = now();
        b.addProperty("id", banners.size() + 1);
        b.addProperty("url", imageUrl);
        b.addProperty("description", description);
        b.addProperty("created_at", now);
        b.addProperty("updated_at", now);
        b.addProperty("sorting", String.valueOf(banners.size() + 1));
        b.addProperty("link_url", linkUrl);
        b.addProperty("product_type", productType);
        banners.add(b);
    }

    /** Registers the newest app version for a device_type ("android", "pad"); version_check offers it to older apps. */
    public synchronized void setLatestVersion(String deviceType, String versionNumber, int forceUpgrade,
                                              String downloadLink, String changeLog) {
        latestVersions.put(deviceType, new AppVersion((int) nextId++, versionNumber, forceUpgrade, downloadLink, changeLog, now()));
    }

    /** Makes a WeChat authorisation code valid for /sns/oauth2/access_token; returns the access token it yields. */
    public synchronized String addWeChatCode(String code, String openid, String unionid, String nickname, String avatarUrl, int sex) {
        WeChatAccount account = new WeChatAccount(openid, unionid, nickname, avatarUrl, sex, randomToken());
        weChatCodes.put(code, account);
        return account.accessToken;
    }

    // ---- endpoints ----

    private interface Handler { Object handle(Request req); }

    private static final class Route {
        final String method;
        final Pattern path;
        final Handler handler;
        Route(String method, String path, Handler handler) {
            this.method = method; this.path = Pattern.compile(path); this.handler = handler;
        }
    }

    private static final class Request {
        String method;
        Matcher path;
        Map<String, String> query = new HashMap<>();
        JsonObject body = new JsonObject();

        /** A value from the JSON body, else from the query string. */
        String param(String name) {
            JsonElement e = body.get(name);
            if (e != null && !e.isJsonNull()) return e.getAsString();
            return query.get(name);
        }

        Boolean bool(String name) {
            String v = param(name);
            return v == null ? null : Boolean.valueOf(v);
        }
    }

    private void defineRoutes() {
        routes.add(new Route("GET", "/api/v1/send_sms_auth_code", this::sendSmsCode));
        routes.add(new Route("POST", "/api/v1/tapsbook_sdk_users/verification_code_login", this::smsCodeLogin));
        routes.add(new Route("POST", "/api/v1/tapsbook_sdk_users/sign_in", this::passwordLogin));
        routes.add(new Route("POST", "/api/v1/register_phone", this::register));
        routes.add(new Route("POST", "/api/v1/forget_password_helloaeye", this::resetPassword));
        routes.add(new Route("GET", "/api/v1/user_profile/([^/]+)", this::userInfo));
        routes.add(new Route("GET", "/api/v1/user_frontpage/([^/]+)", this::userFrontPage));
        routes.add(new Route("GET", "/api/v1/front_page", this::frontPage));
        routes.add(new Route("GET", "/api/v1/records/history/([^/]+)/([^/]+)/([^/]+)", this::vtHistory));
        routes.add(new Route("GET", "/api/v1/helloaeye_articles", this::articles));
        routes.add(new Route("GET", "/api/v1/helloaeye_banners", this::banners));
        routes.add(new Route("POST", "/api/v1/version_check", this::versionCheck));
        routes.add(new Route("GET", "/sns/oauth2/access_token", this::weChatAccessToken));
        routes.add(new Route("GET", "/sns/userinfo", this::weChatUserInfo));
        // user, settings, glasses and WeChat
        routes.add(new Route("POST", "/api/v1/tapsbook_sdk_users/third_party_login", this::thirdPartyLogin));
        routes.add(new Route("POST", "/api/v1/bind_phone_helloaeye", this::bindPhone));
        routes.add(new Route("POST", "/api/v1/bind_wechat", this::bindWeChat));
        routes.add(new Route("POST", "/api/v1/bind_hardware", this::bindGlasses));
        routes.add(new Route("PUT", "/api/v1/user_profile", this::updateUserProfile));
        routes.add(new Route("GET", "/api/v1/upload_token", this::uploadToken));
        // tablet binding
        routes.add(new Route("POST", "/helloaeye/devices", this::bindTablet));
        // tablet screening and hospital
        routes.add(new Route("POST", "/helloaeye/active_plans/device_replay", this::deviceReplay));
        routes.add(new Route("POST", "/helloaeye/encounters", this::addEncounter));
        routes.add(new Route("GET", "/helloaeye/devices/patient", this::hospitalPatient));
        // vision test results
        routes.add(new Route("POST", "/api/v1/records/vision", this::recordVision));
        // profiles, reports and uploads
        routes.add(new Route("POST", "/api/v1/patients", this::createPatient));
        routes.add(new Route("PUT", "/api/v1/patients", this::updatePatient));
        routes.add(new Route("GET", "/api/v1/patients/([^/]+)", this::patientList));
        routes.add(new Route("GET", "/api/v1/patients/([^/]+)/([^/]+)", this::patientDetails));
        routes.add(new Route("GET", "/api/v1/schools/([^/]+)", this::schools));
        routes.add(new Route("GET", "/api/v1/patient_frontpage/([^/]+)/([^/]+)", this::patientReport));
        // home tab and update
        routes.add(new Route("PUT", "/api/v1/patients/([^/]+)/exercise", this::markExercise));
        addFile("/android_kraing_video.MP4", placeholderVideo());
        addFile("/android_help.mp4", placeholderVideo());
        // family mode
        routes.add(new Route("GET", "/api/v1/records/history_chart/([^/]+)/([^/]+)", this::historyChart));
    }

    /** GET api/v1/send_sms_auth_code?cellphone= (RespOldApi). Stores a fresh 6-digit code and "sends" it to the log. */
    private Object sendSmsCode(Request req) {
        String phone = req.param("cellphone");
        if (isBlank(phone)) return oldError(ERR_BAD_REQUEST, "手机号不能为空");
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(phone, new SmsCode(code, System.currentTimeMillis() + SMS_CODE_TTL_MILLIS));
        log("SMS code for " + phone + ": " + code);
        return oldOk("验证码已发送");
    }

    /**
     * POST api/v1/tapsbook_sdk_users/verification_code_login (RespV2Login). Creates the account on first login.
     * The code stays valid until it expires or a new one is sent: LoginViewModel's fast path logs in twice with it.
     */
    private Object smsCodeLogin(Request req) {
        String phone = req.param("cellphone");
        if (isBlank(phone)) return error(ERR_BAD_REQUEST, "手机号不能为空");
        if (!smsCodeValid(phone, req.param("auth_code"))) return error(ERR_SMS_CODE, "验证码错误或已过期");
        String orgCode = req.param("organization_invitation_code");
        if (!isBlank(orgCode) && !organizations.containsKey(orgCode)) return error(ERR_UNKNOWN_ORGANIZATION, "机构邀请码无效");
        User user = usersByPhone.get(phone);
        if (user == null) user = createUser(phone, null);
        JsonObject conflict = organizationConflict(user, orgCode, req.bool("force"));
        if (conflict != null) {
            JsonObject reply = error(ERR_OTHER_ORGANIZATION, "该账号已绑定其他机构");
            reply.add("result", conflict);
            return reply;
        }
        joinOrganization(user, orgCode);
        JsonObject result = loginResult(user, newToken(user));
        return ok("登录成功", result);
    }

    /** POST api/v1/tapsbook_sdk_users/sign_in (RespLogin, a RespOldApi). */
    private Object passwordLogin(Request req) {
        String phone = req.param("cellphone");
        User user = phone == null ? null : usersByPhone.get(phone);
        if (user == null) return oldError(ERR_UNREGISTERED, "该手机号未注册");
        String password = req.param("password");
        if (user.password == null || !user.password.equals(password)) return oldError(ERR_WRONG_PASSWORD, "密码错误");
        String orgCode = req.param("organization_invitation_code");
        if (!isBlank(orgCode) && !organizations.containsKey(orgCode)) return oldError(ERR_UNKNOWN_ORGANIZATION, "机构邀请码无效");
        JsonObject conflict = organizationConflict(user, orgCode, req.bool("force"));
        if (conflict != null) {
            // PhoneLoginViewModel reads code "6044" and parses the "result" string as RespSmsLogin.
            JsonObject reply = oldError(ERR_OTHER_ORGANIZATION, "该账号已绑定其他机构");
            reply.addProperty("result", gson.toJson(conflict));
            return reply;
        }
        joinOrganization(user, orgCode);
        JsonObject reply = oldOk("登录成功");
        reply.addProperty("authentication_token", newToken(user));
        reply.addProperty("user_id", user.id);
        return reply;
    }

    /** POST api/v1/register_phone (RespRegister, a RespOldApi). */
    private Object register(Request req) {
        String phone = req.param("cellphone");
        String password = req.param("password");
        if (isBlank(phone) || isBlank(password)) return oldError(ERR_BAD_REQUEST, "手机号和密码不能为空");
        if (!smsCodeValid(phone, req.param("auth_code"))) return oldError(ERR_SMS_CODE, "验证码错误或已过期");
        if (usersByPhone.containsKey(phone)) return oldError(ERR_ACCOUNT_EXISTS, "该手机号已注册");
        smsCodes.remove(phone);
        User user = createUser(phone, password);
        JsonObject reply = oldOk("注册成功");
        reply.addProperty("user_id", user.id);
        reply.addProperty("authentication_token", newToken(user));
        reply.addProperty("referral_code", user.referralCode);
        reply.addProperty("referral_used", false);
        return reply;
    }

    /** POST api/v1/forget_password_helloaeye (RespAEye). */
    private Object resetPassword(Request req) {
        String phone = req.param("cellphone");
        String password = req.param("password");
        if (isBlank(phone) || isBlank(password)) return error(ERR_BAD_REQUEST, "手机号和密码不能为空");
        if (!smsCodeValid(phone, req.param("auth_code"))) return error(ERR_SMS_CODE, "验证码错误或已过期");
        User user = usersByPhone.get(phone);
        if (user == null) return error(ERR_UNREGISTERED, "该手机号未注册");
        smsCodes.remove(phone);
        user.password = password;
        return ok("密码已重置", null);
    }

    /** GET api/v1/user_profile/{auth_token} (RespGetUserInfo). */
    private Object userInfo(Request req) {
        User user = usersByToken.get(req.path.group(1));
        if (user == null) return error(ERR_BAD_TOKEN, "登录已失效，请重新登录");
        return ok(null, userJson(user));
    }

    /** GET api/v1/user_frontpage/{auth_token} (RespGetUserTab): the user and their children. */
    private Object userFrontPage(Request req) {
        User user = usersByToken.get(req.path.group(1));
        if (user == null) return error(ERR_BAD_TOKEN, "登录已失效，请重新登录");
        JsonArray list = new JsonArray();
        for (Patient p : patients.values()) if (p.userId == user.id) list.add(patientJson(p));
        JsonObject result = new JsonObject();
        result.add("user", userJson(user));
        result.add("patients", list);
        return ok(null, result);
    }

    /** GET api/v1/front_page?auth_token=&patient_id= (RespFrontPageReward): score, last vision, days since last check. */
    private Object frontPage(Request req) {
        User user = usersByToken.get(nullToEmpty(req.param("auth_token")));
        if (user == null) return error(ERR_BAD_TOKEN, "登录已失效，请重新登录");
        Patient p = ownPatient(user, req.param("patient_id"));
        if (p == null) return error(ERR_NOT_FOUND, "档案不存在");
        Record last = p.latest();
        Record before = p.records.size() > 1 ? p.records.get(p.records.size() - 2) : null;
        long today = System.currentTimeMillis() / 86_400_000L;

        // The help page reads any exercise score above 0 as "trained today".
        int exerciseScore = p.exerciseDays.contains(today) ? 40 : 0;
        int leftScore = last == null ? 0 : visionScore(last.leftEye);
        int rightScore = last == null ? 0 : visionScore(last.rightEye);
        int score = exerciseScore + leftScore + rightScore;

        long lastDay = last != null ? last.checkTime / 86_400L : parseDay(p.createdAt);
        JsonObject result = new JsonObject();
        result.addProperty("score", score);
        result.addProperty("encourage", score >= 80 ? "视力很棒，继续保持！" : score >= 50 ? "继续加油，坚持训练！" : "快去测视力、做训练吧！");
        result.add("left", eyeJson(last == null ? null : last.leftEye, before == null ? null : before.leftEye, last == null ? null : last.leftDegree));
        result.add("right", eyeJson(last == null ? null : last.rightEye, before == null ? null : before.rightEye, last == null ? null : last.rightDegree));
        result.addProperty("uncheck_day", (int) Math.max(0, today - lastDay));
        JsonObject detail = new JsonObject();
        detail.addProperty("exercise_score", exerciseScore);
        detail.add("left", scoreJson(last == null ? null : last.leftEye, leftScore));
        detail.add("right", scoreJson(last == null ? null : last.rightEye, rightScore));
        result.add("score_detail", detail);
        return ok(null, result);
    }

    /** GET api/v1/records/history/{auth_token}/{patient_id}/{page_num} (RespGetVTHistory), newest first, 20 a page. */
    private Object vtHistory(Request req) {
        User user = usersByToken.get(req.path.group(1));
        if (user == null) return error(ERR_BAD_TOKEN, "登录已失效，请重新登录");
        Patient p = ownPatient(user, req.path.group(2));
        if (p == null) return error(ERR_NOT_FOUND, "档案不存在");
        int page = Math.max(1, parseInt(req.path.group(3), 1));
        List<Record> newestFirst = new ArrayList<>(p.records);
        Collections.reverse(newestFirst);
        JsonArray history = new JsonArray();
        for (int i = (page - 1) * 20; i < Math.min(newestFirst.size(), page * 20); i++) {
            Record r = newestFirst.get(i);
            JsonObject h = new JsonObject();
            h.addProperty("check_time", r.checkTime);
            h.addProperty("left_eye", r.leftEye);
            h.addProperty("right_eye", r.rightEye);
            history.add(h);
        }
        JsonObject result = new JsonObject();
        result.addProperty("total", p.records.size());
        result.add("history", history);
        return ok(null, result);
    }

    /** GET /api/v1/helloaeye_articles?page= (RespArticles), ARTICLE_PAGE_SIZE a page; total_pages is at least 1. */
    private Object articles(Request req) {
        int page = Math.max(1, parseInt(req.param("page"), 1));
        int totalPages = Math.max(1, (articles.size() + ARTICLE_PAGE_SIZE - 1) / ARTICLE_PAGE_SIZE);
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * ARTICLE_PAGE_SIZE; i < Math.min(articles.size(), page * ARTICLE_PAGE_SIZE); i++) list.add(articles.get(i));
        JsonObject result = new JsonObject();
        result.addProperty("total_pages", totalPages);
        result.addProperty("current_page", page);
        result.add("articles", list);
        return ok(null, result);
    }

    /** GET api/v1/helloaeye_banners (RespBanner). */
    private Object banners(Request req) {
        JsonArray list = new JsonArray();
        for (JsonObject b : banners) list.add(b);
        return ok(null, list);
    }

    /**
     * POST api/v1/version_check?auth_token=&device_type=&version_number= (RespUpdateAeye). Offers the version set by
     * setLatestVersion when it is newer than version_number; otherwise echoes the app's version with no download link.
     */
    private Object versionCheck(Request req) {
        if (!usersByToken.containsKey(nullToEmpty(req.param("auth_token")))) return error(ERR_BAD_TOKEN, "登录已失效，请重新登录");
        String current = nullToEmpty(req.param("version_number"));
        String deviceType = req.param("device_type") == null ? "android" : req.param("device_type");
        AppVersion latest = latestVersions.get(deviceType);
        JsonObject result = new JsonObject();
        if (latest != null && compareVersions(latest.number, current) > 0) {
            result.addProperty("id", latest.id);
            result.addProperty("version_number", latest.number);
            result.addProperty("force_upgrade", latest.forceUpgrade);
            result.addProperty("download_link", latest.downloadLink);
            result.addProperty("change_log", latest.changeLog);
            result.addProperty("change_data", 1);
            result.addProperty("created_at", latest.createdAt);
            result.addProperty("updated_at", latest.createdAt);
        } else {
            result.add("id", null);
            result.addProperty("version_number", current);
            result.addProperty("force_upgrade", 0);
            result.add("download_link", null);
            result.add("change_log", null);
            result.addProperty("change_data", 0);
            result.add("created_at", null);
            result.add("updated_at", null);
        }
        return ok(null, result);
    }

    /** GET /sns/oauth2/access_token?code=&appid=&secret=&grant_type= (RespWXAccessToken), for codes from addWeChatCode. */
    private Object weChatAccessToken(Request req) {
        // The appid, secret and grant_type parameters are never read here, so any values pass,
        // unlike WeChat, which refuses a wrong appid or secret.
        WeChatAccount account = weChatCodes.remove(nullToEmpty(req.param("code")));
        if (account == null) return weChatError(40029, "invalid code");
        weChatTokens.put(account.accessToken, account);
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", account.accessToken);
        reply.addProperty("expires_in", 7200);
        // No route here accepts this refresh token, unlike WeChat, which exchanges it for a new
        // access token at /sns/oauth2/refresh_token.
        reply.addProperty("refresh_token", randomToken());
        reply.addProperty("openid", account.openid);
        reply.addProperty("scope", "snsapi_userinfo");
        reply.addProperty("unionid", account.unionid);
        return reply;
    }

    /** GET /sns/userinfo?access_token=&openid= (RespWXUserInfo). */
    private Object weChatUserInfo(Request req) {
        WeChatAccount account = weChatTokens.get(nullToEmpty(req.param("access_token")));
        if (account == null) return weChatError(40001, "invalid access_token");
        if (!account.openid.equals(req.param("openid"))) return weChatError(40003, "invalid openid");
        JsonObject reply = new JsonObject();
        reply.addProperty("openid", account.openid);
        reply.addProperty("nickname", account.nickname);
        reply.addProperty("sex", account.sex);
        reply.addProperty("province", "");
        reply.addProperty("city", "");
        reply.addProperty("country", "CN");
        reply.addProperty("headimgurl", account.avatar);
        reply.add("privilege", new JsonArray());
        reply.addProperty("unionid", account.unionid);
        return reply;
    }

    // ---- tablet binding ----

    /** A tablet bound to an organisation by POST helloaeye/devices; its apiKey authorises its screening and hospital calls. */
    public static final class Device {
        public final long id;                   // device_id in the reply
        public final String deviceId;           // the tablet's own id (the app's DeviceHelper.getUUID())
        public final String name;               // device_name: the code the tablet shows
        public String type;
        public String connectionToken;          // the connection_token of MQTT messages meant for this tablet
        public String organizationCode;
        public Integer doctorOrPatientId;       // the QR's id, if it had one
        public String apiKey;

        Device(long id, String deviceId, String name) { this.id = id; this.deviceId = deviceId; this.name = name; }
    }

    private final Map<String, Device> devices = new LinkedHashMap<>();    // by the tablet's own id
    private final List<String> numberedOrganizations = new ArrayList<>(); // invitation codes; number = index + 1

    /** The organisation's number, as a tablet's binding QR carries it (organization_id); numbered on first use. */
    public synchronized int organizationId(String invitationCode) {
        if (!organizations.containsKey(invitationCode)) throw new IllegalArgumentException("unknown organisation " + invitationCode);
        if (!numberedOrganizations.contains(invitationCode)) numberedOrganizations.add(invitationCode);
        return numberedOrganizations.indexOf(invitationCode) + 1;
    }

    /** Binds the tablet to the organisation as the endpoint does (a new api_key each time). */
    public synchronized Device bindDevice(String deviceId, String invitationCode) {
        organizationId(invitationCode);
        Device device = devices.get(deviceId);
        if (device == null) {
            long id = nextId++;
            device = new Device(id, deviceId, String.format("AE%05d", id));
            devices.put(deviceId, device);
        }
        device.organizationCode = invitationCode;
        device.apiKey = randomToken();
        return device;
    }

    /** The binding of the tablet with this own id, or null. */
    public synchronized Device device(String deviceId) { return devices.get(deviceId); }

    /** The bound tablet this api_key belongs to, or null. */
    public synchronized Device deviceByApiKey(String apiKey) {
        for (Device d : devices.values()) if (d.apiKey.equals(apiKey)) return d;
        return null;
    }

    /**
     * POST helloaeye/devices (ReqBindingActivity, answered as RespPadMun): binds the tablet (device_id) to the
     * organisation numbered organization_id. A tablet bound to another organisation is refused (6044) unless force is true.
     */
    private Object bindTablet(Request req) {
        String deviceId = req.param("device_id");
        if (isBlank(deviceId)) return error(ERR_BAD_REQUEST, "设备号不能为空");
        int number = parseInt(req.param("organization_id"), 0);
        if (number < 1 || number > numberedOrganizations.size()) return error(ERR_UNKNOWN_ORGANIZATION, "机构不存在");
        String orgCode = numberedOrganizations.get(number - 1);
        Device bound = devices.get(deviceId);
        if (bound != null && !bound.organizationCode.equals(orgCode) && !Boolean.TRUE.equals(req.bool("force")))
            return error(ERR_OTHER_ORGANIZATION, "该设备已绑定" + organizations.get(bound.organizationCode).name + "，是否改绑？");
        Device device = bindDevice(deviceId, orgCode);
        device.type = req.param("type");
        device.connectionToken = req.param("connection_token");
        device.doctorOrPatientId = req.param("id") == null ? null : parseInt(req.param("id"), 0);
        JsonObject result = new JsonObject();
        result.addProperty("device_name", device.name);
        result.addProperty("api_key", device.apiKey);
        result.addProperty("device_id", String.valueOf(device.id));
        return ok("绑定成功", result);
    }

    // ---- vision test results ----

    /**
     * POST api/v1/records/vision (ReqGenerateReport, answered as RecordAeye): stores the test result for the
     * user's profile, where the history, the front page and the profile's record_id show it; answers its id.
     */
    private Object recordVision(Request req) {
        User user = usersByToken.get(nullToEmpty(req.param("auth_token")));
        if (user == null) return error(ERR_BAD_TOKEN, "登录已失效，请重新登录");
        Patient p = ownPatient(user, nullToEmpty(req.param("patient_id")));
        if (p == null) return error(ERR_NOT_FOUND, "档案不存在");
        Record r = addRecord(p.id, System.currentTimeMillis() / 1000, Float.parseFloat(req.param("left_eye")),
                Float.parseFloat(req.param("right_eye")), null, null);
        return ok("检测结果已保存", gson.toJsonTree(r.id));
    }

    // ---- user, settings, glasses and WeChat ----

    public static final int ERR_GLASSES_UNKNOWN = 6001;          // BindGlassProblemFragment.ERROR_CODE_INVALID_CODE
    public static final int ERR_GLASSES_BOUND_ELSEWHERE = 6002;  // shows the public-account help text
    public static final String UPLOAD_BUCKET = "avatars";

    private final Map<String, User> usersByWeChat = new HashMap<>();   // WeChat union id -> account
    private final Map<String, Long> glasses = new HashMap<>();         // barcode -> id of the account bound, 0 = none
    private final String uploadAccessKey = randomToken(), uploadSecretKey = randomToken();

    /** Makes glasses with this barcode known to the server, bound to owner (null = no account). */
    public synchronized void addGlasses(String barcode, User owner) { glasses.put(barcode, owner == null ? 0L : owner.id); }

    /** The id of the account the glasses are bound to; 0 if none, null if the barcode is unknown. */
    public synchronized Long glassesOwner(String barcode) { return glasses.get(barcode); }

    /** The account that logged in with, or was bound to, this WeChat union id; null if none. */
    public synchronized User weChatUser(String unionid) { return usersByWeChat.get(unionid); }

    /** Binds the WeChat union id to the account: WeChat login then logs into it. */
    public synchronized void bindWeChat(User user, String unionid) {
        usersByWeChat.put(unionid, user);
        user.bindWeChat = true;
    }

    /** POST api/v1/tapsbook_sdk_users/third_party_login (RespLogin, a RespOldApi): a new WeChat user gets an account with no phone. */
    private Object thirdPartyLogin(Request req) {
        String unionid = req.param("public_key");
        if (!"wechat".equals(req.param("user_from")) || isBlank(unionid)) return oldError(ERR_BAD_REQUEST, "不支持的登录方式");
        User user = usersByWeChat.get(unionid);
        if (user == null) {
            user = createUser(null, null);
            user.name = req.param("user_name");
            user.avatar = req.param("avatar");
            bindWeChat(user, unionid);
        }
        JsonObject reply = oldOk("登录成功");
        reply.addProperty("authentication_token", newToken(user));
        reply.addProperty("user_id", user.id);
        return reply;
    }

    /** POST api/v1/bind_phone_helloaeye (RespAEye): gives the account a phone checked by SMS code. */
    private Object bindPhone(Request req) {
        User user = usersByToken.get(nullToEmpty(req.param("auth_token")));
        if (user == null) return error(ERR_BAD_TOKEN, "登录已失效，请重新登录");
        String phone = req.param("cellphone");
        if (!smsCodeValid(phone, req.param("auth_code"))) return error(ERR_SMS_CODE, "验证码错误或已过期");
        if (usersByPhone.containsKey(phone)) return error(ERR_ACCOUNT_EXISTS, "该手机号已绑定其他账号");
        smsCodes.remove(phone);
        if (user.phone != null) usersByPhone.remove(user.phone);
        user.phone = phone;
        usersByPhone.put(phone, user);
        return ok("绑定成功", null);
    }

    /** POST api/v1/bind_wechat (RespAEye): public_key is the WeChat union id. */
    private Object bindWeChat(Request req) {
        User user = usersByToken.get(nullToEmpty(req.param("auth_token")));
        if (user == null) return error(ERR_BAD_TOKEN, "登录已失效，请重新登录");
        String unionid = req.param("public_key");
        if (isBlank(unionid)) return error(ERR_BAD_REQUEST, "微信账号不能为空");
        User other = usersByWeChat.get(unionid);
        if (other != null && other != user) return error(ERR_ACCOUNT_EXISTS, "该微信已绑定其他账号");
        bindWeChat(user, unionid);
        return ok("绑定成功", null);
    }

    /** POST api/v1/bind_hardware (RespAEye): binds known glasses to the account, unless another account has them. */
    private Object bindGlasses(Request req) {
        User user = usersByToken.get(nullToEmpty(req.param("auth_token")));
        if (user == null) return error(ERR_BAD_TOKEN, "登录已失效，请重新登录");
        String barcode = nullToEmpty(req.param("device_identification"));
        Long owner = glasses.get(barcode);
        if (owner == null) return error(ERR_GLASSES_UNKNOWN, "设备码无效");
        if (owner != 0 && owner != user.id) return error(ERR_GLASSES_BOUND_ELSEWHERE, "该设备已被其他账号绑定");
        glasses.put(barcode, user.id);
        user.bindGlass = true;
        return ok("绑定成功", null);
    }

    /** PUT api/v1/user_profile (RespAEye, ReqUpdateUserInfo): name, avatar and, when given, a known organisation's code. */
    private Object updateUserProfile(Request req) {
        User user = usersByToken.get(nullToEmpty(req.param("auth_token")));
        if (user == null) return error(ERR_BAD_TOKEN, "登录已失效，请重新登录");
        String orgCode = req.param("organization_invitation_code");
        if (!isBlank(orgCode) && !organizations.containsKey(orgCode)) return error(ERR_UNKNOWN_ORGANIZATION, "机构邀请码无效");
        if (req.param("username") != null) user.name = req.param("username");
        if (req.param("avatar") != null) user.avatar = req.param("avatar");
        joinOrganization(user, orgCode);
        return ok("更新成功", null);
    }

    /**
     * GET api/v1/upload_token?type= (RespUploadToken): a Qiniu upload token for the bucket (any key), valid for
     * an hour, "accessKey:sign:policy" with the policy and its HMAC-SHA1 url-safe base64; key is the folder
     * the app puts its file under.
     */
    private Object uploadToken(Request req) {
        JsonObject policy = new JsonObject();
        policy.addProperty("scope", UPLOAD_BUCKET);
        policy.addProperty("deadline", System.currentTimeMillis() / 1000 + 3600);
        java.util.Base64.Encoder base64 = java.util.Base64.getUrlEncoder();
        String encodedPolicy = base64.encodeToString(gson.toJson(policy).getBytes(StandardCharsets.UTF_8));
        String sign;
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
            mac.init(new javax.crypto.spec.SecretKeySpec(uploadSecretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            sign = base64.encodeToString(mac.doFinal(encodedPolicy.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) { throw new IllegalStateException(e); }
        JsonObject result = new JsonObject();
        result.addProperty("key", "android/" + (isBlank(req.param("type")) ? "upload" : req.param("type")));
        result.addProperty("token", uploadAccessKey + ":" + sign + ":" + encodedPolicy);
        return ok(null, result);
    }

    // ---- profiles, reports and uploads ----

    private final List<JsonObject> schoolList = new ArrayList<>();

    /** Adds a school that api/v1/schools/{city} lists. */
    public synchronized void addSchool(String province, String city, String name) {
        JsonObject s = new JsonObject();
        s.addProperty("id", nextId++);
        s.addProperty("province", province);
        s.addProperty("city", city);
        s.add("area", null);
        s.addProperty("school", name);
        s.addProperty("created_at", now());
        s.addProperty("updated_at", now());
        schoolList.add(s);
    }

    /** Sets the api_version of the patient's report ("1", the default, or "0"; any other is sent as it is). */
    public synchronized void setReportVersion(long patientId, String version) { patients.get(patientId).reportVersion = version; }

    /** The file stored under a Qiniu key by a form upload, or null. */
    public synchronized byte[] upload(String key) { return files.get("/" + key); }

    /** The user's child profiles, oldest first. */
    public synchronized List<Patient> patientsOf(User user) {
        List<Patient> list = new ArrayList<>();
        for (Patient p : patients.values()) if (p.userId == user.id) list.add(p);
        return list;
    }

    /** POST api/v1/patients (ReqNewProfile): a new child profile with every field sent; answers its id. */
    private Object createPatient(Request req) {
        User user = usersByToken.get(nullToEmpty(req.param("auth_token")));
        if (user == null) return error(ERR_BAD_TOKEN, "登录已失效，请重新登录");
        if (isBlank(req.param("patient_name")) || isBlank(req.param("birthday"))) return error(ERR_BAD_REQUEST, "姓名和出生日期不能为空");
        Patient p = addPatient(user, req.param("patient_name"), req.param("birthday"), null);
        p.checkTime = req.param("check_time");
        if (req.param("left_eye") != null) p.leftEye = Float.valueOf(req.param("left_eye"));
        if (req.param("right_eye") != null) p.rightEye = Float.valueOf(req.param("right_eye"));
        if (req.param("l_c") != null) p.leftAstigmatism = Float.valueOf(req.param("l_c"));
        if (req.param("r_c") != null) p.rightAstigmatism = Float.valueOf(req.param("r_c"));
        keepFieldsSent(p, req);
        JsonObject result = new JsonObject();
        result.addProperty("id", p.id);
        return ok("创建成功", result);
    }

    /** PUT api/v1/patients (ReqUpdateProfile): each field sent replaces the stored one, the others stay. */
    private Object updatePatient(Request req) {
        User user = usersByToken.get(nullToEmpty(req.param("auth_token")));
        if (user == null) return error(ERR_BAD_TOKEN, "登录已失效，请重新登录");
        Patient p = ownPatient(user, nullToEmpty(req.param("patient_id")));
        if (p == null) return error(ERR_NOT_FOUND, "档案不存在");
        if (!isBlank(req.param("patient_name"))) p.name = req.param("patient_name");
        if (!isBlank(req.param("birthday"))) p.birthday = req.param("birthday");
        if (req.param("last_check_time") != null) p.checkTime = req.param("last_check_time");
        keepFieldsSent(p, req);
        p.updatedAt = now();
        return ok("更新成功", null);
    }

    /** The fields create and update share. */
    private static void keepFieldsSent(Patient p, Request req) {
        if (req.param("sex") != null) p.sex = Integer.valueOf(req.param("sex"));
        if (req.param("address") != null) p.address = req.param("address");
        if (req.param("school") != null) p.school = req.param("school");
        if (req.param("image_path") != null) p.avatar = req.param("image_path");
        if (req.param("id_card") != null) p.idCard = req.param("id_card");
        if (req.param("mom_vision") != null) p.momVision = Integer.valueOf(req.param("mom_vision"));
        if (req.param("father_vision") != null) p.fatherVision = Integer.valueOf(req.param("father_vision"));
        if (req.param("weight") != null) p.weight = Float.valueOf(req.param("weight"));
        if (req.param("height") != null) p.height = Float.valueOf(req.param("height"));
    }

    /** GET api/v1/patients/{auth_token} (RespGetProfiles). */
    private Object patientList(Request req) {
        User user = usersByToken.get(req.path.group(1));
        if (user == null) return error(ERR_BAD_TOKEN, "登录已失效，请重新登录");
        JsonArray list = new JsonArray();
        for (Patient p : patientsOf(user)) list.add(patientJson(p));
        return ok(null, list);
    }

    /** GET api/v1/patients/{auth_token}/{profile_id} (RespGetProfile). */
    private Object patientDetails(Request req) {
        User user = usersByToken.get(req.path.group(1));
        if (user == null) return error(ERR_BAD_TOKEN, "登录已失效，请重新登录");
        Patient p = ownPatient(user, req.path.group(2));
        return p == null ? error(ERR_NOT_FOUND, "档案不存在") : ok(null, patientJson(p));
    }

    /** GET api/v1/schools/{city_name} (RespGetSchoolList): the schools added for that city. */
    private Object schools(Request req) {
        JsonArray list = new JsonArray();
        for (JsonObject s : schoolList) if (s.get("city").getAsString().equals(req.path.group(1))) list.add(s);
        return ok(null, list);
    }

    /**
     * GET api/v1/patient_frontpage/{auth_token}/{profile_id} (RespGetProfileReport), worked out from the latest
     * test: sphere -2.5 D per vision point under 5.0, losing 0.25 D a year more until 17; version 0 adds the
     * prediction images, the healthy-eye age and the task summaries, version 1 the per-eye prediction card and proposals.
     */
    private Object patientReport(Request req) {
        User user = usersByToken.get(req.path.group(1));
        if (user == null) return error(ERR_BAD_TOKEN, "登录已失效，请重新登录");
        Patient p = ownPatient(user, req.path.group(2));
        if (p == null) return error(ERR_NOT_FOUND, "档案不存在");
        Record last = p.latest();
        float left = last != null ? last.leftEye : p.leftEye == null ? 0f : p.leftEye;
        float right = last != null ? last.rightEye : p.rightEye == null ? 0f : p.rightEye;
        int age = java.time.Period.between(java.time.LocalDate.parse(p.birthday.substring(0, 10)), java.time.LocalDate.now()).getYears();
        String imageBase = url() + "reports/" + p.id + "/";
        JsonObject r = new JsonObject();
        r.addProperty("api_version", p.reportVersion);
        r.addProperty("report_age", age);
        r.addProperty("report_id", p.recordId);
        r.addProperty("record_id", last == null ? p.recordId : last.id);
        JsonObject vision = new JsonObject();
        vision.addProperty("eye_evaluation_time", last == null ? 0 : last.checkTime);
        vision.addProperty("image_path", p.avatar);
        vision.addProperty("name", p.name);
        vision.addProperty("left_vision", String.format("%.1f", left));
        vision.addProperty("left_degree", 0);
        vision.addProperty("right_vision", String.format("%.1f", right));
        vision.addProperty("right_degree", 0);
        r.add("vision", vision);
        if ("0".equals(p.reportVersion)) {
            JsonObject images = new JsonObject();
            images.addProperty("left_sphere", sphere(left));
            images.addProperty("right_sphere", sphere(right));
            images.addProperty("left_future_sphere", futureSphere(left, age));
            images.addProperty("right_future_sphere", futureSphere(right, age));
            images.addProperty("report_age", age);
            images.addProperty("future_age", 17);
            images.addProperty("child_vision_image_l", imageBase + "left.png");
            images.addProperty("child_vision_image_r", imageBase + "right.png");
            images.addProperty("child_level_l", left >= 5.0f ? "正常" : "偏低");
            images.addProperty("child_level_r", right >= 5.0f ? "正常" : "偏低");
            images.addProperty("left_vision", left);
            images.addProperty("right_vision", right);
            r.add("child_vision_image", images);
            JsonObject summary = new JsonObject();
            summary.addProperty("age_health_year", Math.round((Math.min(left, right) - 5.0f) * 10));
            r.add("summary", summary);
            r.add("task_summary", dailyTaskSummary(p));
            r.add("month_vision_test_summary", monthlyTestSummary(p));
        } else {
            JsonObject card = new JsonObject();
            card.add("left", eyePrediction(left, age, imageBase + "left.png"));
            card.add("right", eyePrediction(right, age, imageBase + "right.png"));
            r.add("report_model", card);
            JsonObject proposals = new JsonObject();
            proposals.add("left", proposals(left, age, imageBase + "left_proposal.png"));
            proposals.add("right", proposals(right, age, imageBase + "right_proposal.png"));
            r.add("proposals", proposals);
        }
        return ok(null, r);
    }

    private static float sphere(float vision) { return vision >= 5.0f ? 0f : Math.round((vision - 5.0f) * 250) / 100f; }

    private static float futureSphere(float vision, int age) {
        return vision >= 5.0f ? 0f : sphere(vision) - 0.25f * Math.max(0, 17 - age);
    }

    private static JsonObject eyePrediction(float vision, int age, String image) {
        boolean healthy = vision >= 5.0f;
        JsonObject o = new JsonObject();
        o.addProperty("conclusion", healthy ? "视力正常" : "有近视风险");
        o.addProperty("vision", String.format("%.1f", vision));
        o.addProperty("sphere", String.valueOf(sphere(vision)));
        o.addProperty("future_sphere", String.valueOf(futureSphere(vision, age)));
        o.addProperty("eye_level", healthy ? "符合同龄标准" : "低于同龄标准");
        o.addProperty("suggestion", healthy ? "每天户外活动两小时" : "尽快到医院验光");
        o.addProperty("stand_word", "同龄标准视力5.0");
        o.addProperty("child_vision_image", image);
        return o;
    }

    /** Two ways to slow the eye's myopia, with the sphere at 17 with each (the first halves the yearly loss, the second thirds it) and without. */
    private static JsonArray proposals(float vision, int age, String image) {
        String[][] ways = {{"户外活动", "每天户外活动两小时"}, {"角膜塑形镜", "夜间佩戴角膜塑形镜"}};
        JsonArray list = new JsonArray();
        for (int i = 0; i < ways.length; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("name", ways[i][0]);
            o.addProperty("description", ways[i][1]);
            o.addProperty("predictionURL", image);
            o.addProperty("diopter", sphere(vision));
            o.addProperty("diopterOfUsingWhen17yearsOld", sphere(vision) + (futureSphere(vision, age) - sphere(vision)) / (i + 2));
            o.addProperty("diopterOfNotUsingWhen17YearsOld", futureSphere(vision, age));
            list.add(o);
        }
        return list;
    }

    /** The last 7 days' training: one task a day, 0.1 rewarded for each finished day. */
    private static JsonObject dailyTaskSummary(Patient p) {
        long today = System.currentTimeMillis() / 86_400_000L;
        JsonArray history = new JsonArray();
        int finished = 0;
        for (long day = today - 6; day <= today; day++) {
            int count = p.exerciseDays.contains(day) ? 1 : 0;
            finished += count;
            JsonObject d = new JsonObject();
            d.addProperty("day", java.time.LocalDate.ofEpochDay(day).getDayOfMonth());
            d.addProperty("finish_count", count);
            history.add(d);
        }
        JsonObject o = new JsonObject();
        o.addProperty("total_task_count", 1);
        o.addProperty("finish_task_count", p.exerciseDays.contains(today) ? 1 : 0);
        o.add("history_finish_count", history);
        o.addProperty("acquired_rewards", finished * 0.1f);
        return o;
    }

    /** The last 3 months: state 1 for a month with a vision test, 1.0 rewarded for each. */
    private static JsonObject monthlyTestSummary(Patient p) {
        java.time.YearMonth month = java.time.YearMonth.now().minusMonths(2);
        JsonArray states = new JsonArray();
        int finished = 0;
        for (int i = 0; i < 3; i++, month = month.plusMonths(1)) {
            int state = 0;
            for (Record r : p.records) {
                if (java.time.YearMonth.from(java.time.LocalDate.ofEpochDay(r.checkTime / 86_400L)).equals(month)) state = 1;
            }
            finished += state;
            JsonObject s = new JsonObject();
            s.addProperty("month", month.getMonthValue());
            s.addProperty("state", state);
            states.add(s);
        }
        JsonObject o = new JsonObject();
        o.addProperty("finished_count", finished);
        o.addProperty("total_count", 3);
        o.add("finished_state", states);
        o.addProperty("acquired_rewards", finished * 1.0f);
        return o;
    }

    /** The upload host shares this server: Qiniu's form upload is a multipart POST at the root; addFile serves the stored file at /{key}. */
    private void uploadOrApi(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod()) && "/".equals(exchange.getRequestURI().getPath())) {
            formUpload(exchange);
        } else {
            handle(exchange);
        }
    }

    /** Fields "token", "key" and "file"; answers {"key","hash"} (hash: url-safe base64 SHA-1 of the file), or 401 {"error"}. */
    private void formUpload(HttpExchange exchange) throws IOException {
        Map<String, byte[]> fields = multipartFields(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
        String key = fields.containsKey("key") ? new String(fields.get("key"), StandardCharsets.UTF_8) : null;
        String token = fields.containsKey("token") ? new String(fields.get("token"), StandardCharsets.UTF_8) : null;
        String problem = tokenProblem(token, key);
        // A key is required here, unlike Qiniu's form upload, where the key field may be left out.
        if (problem == null && (key == null || fields.get("file") == null)) problem = "key and file are required";
        JsonObject reply = new JsonObject();
        int status = 200;
        if (problem != null) {
            status = 401;
            reply.addProperty("error", problem);
        } else {
            addFile("/" + key, fields.get("file"));
            reply.addProperty("key", key);
            try {
                reply.addProperty("hash", java.util.Base64.getUrlEncoder().encodeToString(
                        java.security.MessageDigest.getInstance("SHA-1").digest(fields.get("file"))));
            } catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
        }
        log("POST / (upload " + key + ") -> " + status + " " + reply);
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("X-Reqid", randomToken());
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /** Why Qiniu would refuse the upload token, or null: "accessKey:sign:policy", the policy url-safe base64 JSON with a deadline to come and a scope of the bucket or "bucket:key". */
    private static String tokenProblem(String token, String key) {
        // Only the token's three-part shape, its scope and its deadline are checked. The signature
        // is never compared with one made from the secret key, unlike Qiniu, which refuses a token
        // whose signature does not match.
        String[] parts = token == null ? new String[0] : token.split(":");
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty()) return "bad token";
        JsonObject policy;
        try {
            policy = JsonParser.parseString(new String(java.util.Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return "bad token";
        }
        String scope = policy.has("scope") ? policy.get("scope").getAsString() : "";
        int colon = scope.indexOf(':');
        if (scope.isEmpty() || colon >= 0 && !scope.substring(colon + 1).equals(key)) return "key doesn't match with scope";
        if (!policy.has("deadline") || policy.get("deadline").getAsLong() < System.currentTimeMillis() / 1000) return "expired token";
        return null;
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipartFields(String contentType, byte[] body) {
        Map<String, byte[]> fields = new HashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(nullToEmpty(contentType));
        if (!boundary.find()) return fields;
        String text = new String(body, StandardCharsets.ISO_8859_1);   // one char a byte, so parts keep their bytes
        for (String part : text.split(Pattern.quote("--" + boundary.group(1)))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headersEnd < 0 || !name.find() || name.start() > headersEnd || !part.endsWith("\r\n")) continue;
            fields.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return fields;
    }

    // ---- home tab and update ----

    /** Files served as they are (app downloads, videos), by path. */
    private final Map<String, byte[]> files = new HashMap<>();

    /** Serves content at path ("/downloads/app.apk"); returns its address, e.g. for setLatestVersion's download link. */
    public synchronized String addFile(String path, byte[] content) {
        if (files.put(path, content) == null) http.createContext(path, this::serveFile);
        return url() + path.substring(1);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        byte[] content;
        synchronized (this) { content = files.get(exchange.getRequestURI().getPath()); }
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + (content == null ? 404 : content.length + " bytes"));
        if (content == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, content.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(content); }
    }

    /** The videos' stand-in: an MP4 without tracks or length, which a player plays to its end at once. */
    private static byte[] placeholderVideo() {
        java.nio.ByteBuffer mp4 = java.nio.ByteBuffer.allocate(136);
        mp4.putInt(20).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200).put("isom".getBytes(StandardCharsets.US_ASCII));
        mp4.putInt(116).put("moov".getBytes(StandardCharsets.US_ASCII));
        mp4.putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(0);
        mp4.putInt(0x10000).putShort((short) 0x100).position(mp4.position() + 10);
        for (int m : new int[] {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) mp4.putInt(m);
        mp4.position(mp4.position() + 24);
        mp4.putInt(1);
        return mp4.array();
    }

    /** PUT api/v1/patients/{patient_id}/exercise?auth_token= (RespAEye): the child finished today's training. */
    private Object markExercise(Request req) {
        User user = usersByToken.get(nullToEmpty(req.param("auth_token")));
        if (user == null) return error(ERR_BAD_TOKEN, "登录已失效，请重新登录");
        Patient p = ownPatient(user, req.path.group(1));
        if (p == null) return error(ERR_NOT_FOUND, "档案不存在");
        addExercise(p.id, System.currentTimeMillis() / 86_400_000L);
        return ok("训练完成", null);
    }

    // ---- tablet screening and hospital ----

    /** A check's start or end that a tablet reported (event "start" or "end"), for the record id it was sent. */
    public static final class DeviceEvent {
        public final Device device;
        public final String event, recordId, type, glassType;

        DeviceEvent(Device device, String event, String recordId, String type, String glassType) {
            this.device = device; this.event = event; this.recordId = recordId; this.type = type; this.glassType = glassType;
        }
    }

    /** A result a tablet uploaded: type "vision" (naked eye: left/right) or another type (corrected: leftCorrected/rightCorrected). */
    public static final class Encounter {
        public final Device device;
        public final String type, recordId, left, right, leftCorrected, rightCorrected;

        Encounter(Device device, String type, String recordId, String left, String right, String leftCorrected, String rightCorrected) {
            this.device = device; this.type = type; this.recordId = recordId;
            this.left = left; this.right = right; this.leftCorrected = leftCorrected; this.rightCorrected = rightCorrected;
        }
    }

    /** A hospital patient, found by the barcode on their card. */
    public static final class HospitalPatient {
        public final String code, name;
        public final int sex; // 1 male, else female

        HospitalPatient(String code, String name, int sex) { this.code = code; this.name = name; this.sex = sex; }
    }

    private final List<DeviceEvent> deviceEvents = new ArrayList<>();
    private final List<Encounter> encounters = new ArrayList<>();
    private final Map<String, HospitalPatient> hospitalPatients = new LinkedHashMap<>();
    private boolean encountersDown;

    public synchronized HospitalPatient addHospitalPatient(String code, String name, int sex) {
        HospitalPatient patient = new HospitalPatient(code, name, sex);
        hospitalPatients.put(code, patient);
        return patient;
    }

    public synchronized List<DeviceEvent> deviceEvents() { return new ArrayList<>(deviceEvents); }

    public synchronized List<Encounter> encounters() { return new ArrayList<>(encounters); }

    /** While down, uploads of results are refused, as by a server under maintenance. */
    public synchronized void setEncountersDown(boolean down) { encountersDown = down; }

    /** The tablet whose api_key the request carries, or null. */
    private Device authorisedDevice(Request req) {
        String apiKey = req.query.get("api_key");
        return isBlank(apiKey) ? null : deviceByApiKey(apiKey);
    }

    /** POST helloaeye/active_plans/device_replay?api_key= (ReqDevRep): the tablet (device_id) reports a check's start or end. */
    private Object deviceReplay(Request req) {
        Device device = authorisedDevice(req);
        if (device == null) return error(ERR_BAD_TOKEN, "api_key无效");
        if (!String.valueOf(device.id).equals(req.param("device_id"))) return error(ERR_BAD_REQUEST, "设备号不符");
        String event = req.param("event");
        if (!"start".equals(event) && !"end".equals(event)) return error(ERR_BAD_REQUEST, "未知事件");
        deviceEvents.add(new DeviceEvent(device, event, req.param("id"), req.param("type"), req.param("glass_type")));
        return ok("ok", null);
    }

    /** POST helloaeye/encounters?api_key= (ReqPutPatientVisionFrem): a check's result, both eyes of the type it names. */
    private Object addEncounter(Request req) {
        Device device = authorisedDevice(req);
        if (device == null) return error(ERR_BAD_TOKEN, "api_key无效");
        if (encountersDown) return error(ERR_BAD_REQUEST, "服务器维护中");
        String type = req.param("type"), id = req.param("id");
        if (isBlank(type) || isBlank(id)) return error(ERR_BAD_REQUEST, "缺少类型或编号");
        boolean naked = "vision".equals(type);
        String left = req.param(naked ? "l_vision" : "l_vision_c"), right = req.param(naked ? "r_vision" : "r_vision_c");
        if (isBlank(left) || isBlank(right)) return error(ERR_BAD_REQUEST, "缺少视力值");
        encounters.add(new Encounter(device, type, id, req.param("l_vision"), req.param("r_vision"),
            req.param("l_vision_c"), req.param("r_vision_c")));
        return ok("上传成功", null);
    }

    /** GET helloaeye/devices/patient?code=&api_key= (RespPadUserData): the hospital patient whose card has this barcode. */
    private Object hospitalPatient(Request req) {
        if (authorisedDevice(req) == null) return error(ERR_BAD_TOKEN, "api_key无效");
        HospitalPatient patient = hospitalPatients.get(nullToEmpty(req.param("code")));
        if (patient == null) return error(ERR_NOT_FOUND, "未找到患者");
        JsonObject result = new JsonObject();
        result.addProperty("patient_name", patient.name);
        result.addProperty("sex", patient.sex);
        return ok("ok", result);
    }

    // ---- family mode ----

    /**
     * GET /api/v1/records/history_chart/{auth_token}/{patient_id}?start_date=yyyy-MM-dd (RespChart): the profile's
     * results tested on or after start_date (this machine's days), oldest first; "first" is the oldest of them and
     * "current" the newest, both null when there are none.
     */
    private Object historyChart(Request req) {
        User user = usersByToken.get(req.path.group(1));
        if (user == null) return error(ERR_BAD_TOKEN, "登录已失效，请重新登录");
        Patient p = ownPatient(user, req.path.group(2));
        if (p == null) return error(ERR_NOT_FOUND, "档案不存在");
        java.time.LocalDate from;
        try {
            from = java.time.LocalDate.parse(nullToEmpty(req.param("start_date")));
        } catch (java.time.format.DateTimeParseException e) {
            return error(ERR_BAD_REQUEST, "start_date 应为 yyyy-MM-dd");
        }
        JsonArray history = new JsonArray();
        Record first = null, current = null;
        for (Record r : p.records) {
            java.time.LocalDate day = java.time.Instant.ofEpochSecond(r.checkTime).atZone(java.time.ZoneId.systemDefault()).toLocalDate();
            if (day.isBefore(from)) continue;
            if (first == null) first = r;
            current = r;
            JsonObject h = new JsonObject();
            h.addProperty("left", String.valueOf(r.leftEye));
            h.addProperty("right", String.valueOf(r.rightEye));
            h.addProperty("check_time", day.toString());
            h.addProperty("id", String.valueOf(r.id));
            history.add(h);
        }
        JsonObject result = new JsonObject();
        result.add("current", bothEyes(current));
        result.add("first", bothEyes(first));
        result.add("history", history);
        return ok(null, result);
    }

    /** A result as the chart's current and first read it, or JSON null. */
    private static JsonElement bothEyes(Record r) {
        if (r == null) return com.google.gson.JsonNull.INSTANCE;
        JsonObject o = new JsonObject();
        o.addProperty("left_eye", String.valueOf(r.leftEye));
        o.addProperty("right_eye", String.valueOf(r.rightEye));
        o.addProperty("id", String.valueOf(r.id));
        return o;
    }

    // ---- domain helpers ----

    private User createUser(String phone, String password) {
        String referral = Long.toString(nextId * 7919 + random.nextInt(1000), 36).toUpperCase();
        User user = new User(nextId++, phone, password, referral);
        if (phone != null) usersByPhone.put(phone, user);
        return user;
    }

    private String newToken(User user) {
        String token = randomToken();
        user.tokens.add(token);
        usersByToken.put(token, user);
        return token;
    }

    private boolean smsCodeValid(String phone, String code) {
        SmsCode stored = phone == null ? null : smsCodes.get(phone);
        return stored != null && code != null && stored.code.equals(code) && System.currentTimeMillis() < stored.expiresAt;
    }

    /** The 6044 payload if the account is in another organisation than orgCode and force is not true; else null. */
    private JsonObject organizationConflict(User user, String orgCode, Boolean force) {
        if (isBlank(orgCode) || user.organizationCode == null || user.organizationCode.equals(orgCode)
                || Boolean.TRUE.equals(force)) return null;
        JsonObject payload = new JsonObject();
        payload.add("authentication_token", null);
        payload.addProperty("user_id", user.id);
        payload.addProperty("old_organization_name", organizations.get(user.organizationCode).name);
        payload.addProperty("new_organization_name", organizations.get(orgCode).name);
        return payload;
    }

    private void joinOrganization(User user, String orgCode) {
        if (!isBlank(orgCode)) user.organizationCode = orgCode;
    }

    private JsonObject loginResult(User user, String token) {
        JsonObject r = new JsonObject();
        r.addProperty("authentication_token", token);
        r.addProperty("user_id", user.id);
        r.add("old_organization_name", null);
        Organization org = user.organizationCode == null ? null : organizations.get(user.organizationCode);
        r.addProperty("new_organization_name", org == null ? null : org.name);
        return r;
    }

    private Patient ownPatient(User user, String id) {
        Patient p;
        try { p = patients.get(Long.parseLong(id.trim())); } catch (RuntimeException e) { return null; }
        return p != null && p.userId == user.id ? p : null;
    }

    /** Per-eye score: 30 for 5.0 and better, down to 10 below 4.8; 0 with no test. */
    private static int visionScore(float vision) {
        if (vision >= 5.0f - 1e-4f) return 30;
        if (vision >= 4.9f - 1e-4f) return 25;
        if (vision >= 4.8f - 1e-4f) return 20;
        return 10;
    }

    private JsonObject userJson(User user) {
        Organization org = user.organizationCode == null ? null : organizations.get(user.organizationCode);
        JsonObject u = new JsonObject();
        u.addProperty("id", user.id);
        u.addProperty("username", user.name);
        u.addProperty("header_image", user.avatar);
        u.addProperty("organization_invitation_code", user.organizationCode);
        u.addProperty("organization_name", org == null ? null : org.name);
        u.addProperty("logo_url", org == null ? null : org.logoUrl);
        u.addProperty("role_name", user.roleName);
        u.addProperty("birthday", user.birthday);
        u.addProperty("cellphone", user.phone);
        u.addProperty("wechat", user.bindWeChat);
        u.addProperty("bind", user.bindGlass);
        u.addProperty("signin_day", user.signinDays);
        return u;
    }

    private JsonObject patientJson(Patient p) {
        Record last = p.latest();
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("patient_name", p.name);
        o.addProperty("birthday", p.birthday);
        o.addProperty("weight", p.weight);
        o.addProperty("height", p.height);
        o.addProperty("last_examine_time", last == null ? p.checkTime : date(last.checkTime * 1000));
        o.addProperty("left_eye", last == null ? p.leftEye : (Float) last.leftEye);
        o.addProperty("school", p.school);
        o.addProperty("right_eye", last == null ? p.rightEye : (Float) last.rightEye);
        o.addProperty("l_c", p.leftAstigmatism);
        o.addProperty("r_c", p.rightAstigmatism);
        o.addProperty("tapsbook_sdk_user_id", p.userId);
        o.addProperty("sex", p.sex);
        o.addProperty("id_card", p.idCard);
        o.addProperty("mom_vision", p.momVision);
        o.addProperty("father_vision", p.fatherVision);
        o.addProperty("image_path", p.avatar);
        o.addProperty("address", p.address);
        o.add("source", null);
        o.addProperty("created_at", p.createdAt);
        o.addProperty("updated_at", p.updatedAt);
        o.addProperty("record_id", last == null ? p.recordId : last.id);
        return o;
    }

    private static JsonObject eyeJson(Float vision, Float previous, String degree) {
        JsonObject o = new JsonObject();
        o.addProperty("vision", vision == null ? null : String.format("%.1f", vision));
        String compare = null;
        if (vision != null && previous != null) compare = vision > previous ? "up" : vision < previous ? "down" : "same";
        o.addProperty("compare", compare);
        o.addProperty("degree", degree);
        return o;
    }

    private static JsonObject scoreJson(Float vision, int score) {
        JsonObject o = new JsonObject();
        o.addProperty("vision", vision == null ? null : String.format("%.1f", vision));
        o.addProperty("score", score);
        return o;
    }

    // ---- reply envelopes ----

    /** RespAEye success: {"success":true,"code":0,"message":...,"result":...}. */
    private static JsonObject ok(String message, JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("code", 0);
        o.addProperty("message", message == null ? "ok" : message);
        if (result != null) o.add("result", result);
        return o;
    }

    /** RespAEye error: {"success":false,"code":N,"message":...} with HTTP 200. */
    private static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    /** RespOldApi success: result "success", code "0000". */
    private static JsonObject oldOk(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "success");
        o.addProperty("code", "0000");
        o.addProperty("message", message);
        return o;
    }

    /** RespOldApi error: result "fail", code "N" (string), error_code N (what errorCode() reads). */
    private static JsonObject oldError(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "fail");
        o.addProperty("code", String.valueOf(code));
        o.addProperty("error_code", code);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject weChatError(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errcode", code);
        o.addProperty("errmsg", message);
        return o;
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            Request req = parse(exchange);
            String path = exchange.getRequestURI().getPath();
            Route found = null;
            boolean pathKnown = false;
            for (Route r : routes) {
                Matcher m = r.path.matcher(path);
                if (m.matches()) {
                    pathKnown = true;
                    if (r.method.equals(req.method)) { found = r; req.path = m; break; }
                }
            }
            if (found == null) {
                status = pathKnown ? 405 : 404;
                reply = gson.toJson(error(ERR_NOT_FOUND, (pathKnown ? "method not allowed: " : "no such endpoint: ") + req.method + " " + path));
            } else {
                Object result;
                synchronized (this) { result = found.handler.handle(req); }
                reply = gson.toJson(result);
            }
        } catch (RuntimeException e) {
            status = 400;
            reply = gson.toJson(error(ERR_BAD_REQUEST, "bad request: " + e));
        }
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status + " " + reply);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private Request parse(HttpExchange exchange) throws IOException {
        Request req = new Request();
        req.method = exchange.getRequestMethod();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                req.query.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        String body = readAll(exchange.getRequestBody());
        if (!body.trim().isEmpty()) {
            JsonElement json = JsonParser.parseString(body);
            if (json.isJsonObject()) req.body = json.getAsJsonObject();
        }
        return req;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (IOException e) { throw new IllegalStateException(e); }
    }

    // ---- small utilities ----

    private String randomToken() {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }

    private static String nullToEmpty(String s) { return s == null ? "" : s; }

    private static int parseInt(String s, int fallback) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return fallback; }
    }

    /** Compares dotted version numbers numerically: "1.10.0" > "1.9". */
    static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+"), y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseInt(x[i], 0) : 0, q = i < y.length ? parseInt(y[i], 0) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static String now() { return date(System.currentTimeMillis()); }

    private static String date(long millis) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(millis));
    }

    private static long parseDay(String isoDate) {
        return java.time.LocalDate.parse(isoDate.substring(0, 10)).toEpochDay();
    }

    private static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
