/*
 * Stand-in for the app's own backend (the api.*.example hosts): accounts and sessions from the
 * encrypted Token header, configuration, coverage, places, quotes, bookings whose status moves on
 * by itself, tracking, ratings, payment cards and 3-D Secure, balances and vouchers, referrals,
 * location sharing, push tokens and messages, companies. State is kept in memory; fixed data
 * comes from stubs/data/backend.json and the gazetteer.
 */
package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

final class Backend {

    static final class Account {
        int id, serviceLevel = 1, invites, joins, rewards, tokens;
        String firstName = "", lastName = "", email = "", phone = "", phoneCode = "", password = "", fbEmail = "";
        String smsCode = "", resetCode = "", referralCode = "";
        boolean verified;
        double balance, rewardAmount;
        Set<String> invited = new HashSet<>();
    }

    static final String AUTH_TEXT = "Only authenticated users can do this. Please log in again.";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Map<String, Object> data;
    private static final List<Account> ACCOUNTS = new ArrayList<>();
    private static final List<Map<String, Object>> LOCATIONS = new ArrayList<>();
    private static final List<Object> REPORTS = new ArrayList<>();
    private static int nextId = 1000;
    /** The publisher each device chose (publishers/{id}/sendApiKeyToXApp), by DeviceId. */
    private static final Map<String, Map<String, Object>> CHOSEN = new ConcurrentHashMap<>();

    private Backend() {
    }

    @SuppressWarnings("unchecked")
    static void register(File file) throws Exception {
        data = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // accounts and sessions
        StubServer.route("POST", "customers", Backend::registerCustomer);
        StubServer.route("GET", "auth/validateUserToken", Backend::login);
        StubServer.route("POST", "userauth/login", Backend::facebookLogin);
        StubServer.route("POST", "userauth/link", r -> user(r, a -> {
            a.fbEmail = str(r.json(), "email");
            return Json.obj("text", "Your Facebook account is linked.");
        }));
        StubServer.route("POST", "userauth/unlink", r -> user(r, a -> {
            a.fbEmail = "";
            return Json.obj("text", "Your Facebook account is unlinked.");
        }));
        StubServer.route("GET", "customers/*/extendedProfile", r -> self(r, Backend::profile));
        StubServer.route("PUT", "customers/*", r -> self(r, a -> updateProfile(a, r.json())));
        StubServer.route("POST", "auth/changePassword", Backend::changePassword);
        StubServer.route("GET", "auth/sendPasswordReminder", Backend::sendReminder);
        StubServer.route("PUT", "auth/updatePassword", Backend::updatePassword);
        StubServer.route("GET", "verification/sendCustomerShortcodeBySms", r -> user(r, a -> {
            a.smsCode = code(4);
            StubServer.send("sms", a.phoneCode + a.phone, "Your verification code is " + a.smsCode, a.smsCode);
            return Json.obj("text", "We have sent you a code by SMS.");
        }));
        StubServer.route("GET", "verification/verifyAccountShortKey", r -> user(r, a -> {
            if (a.smsCode.isEmpty() || !a.smsCode.equals(r.q("shortKey").trim())) return null;
            a.verified = true;
            a.smsCode = "";
            return Json.obj("text", "Your phone number is verified.");
        }));
        StubServer.route("GET", "customers/isCustomerPhoneVerified", r -> user(r, a -> a.verified ? "true" : "false"));
        StubServer.route("GET", "utils/verifyPhoneNumber", Backend::splitPhone);
        StubServer.route("GET", "serviceLevels", r -> Json.obj("serviceLevel", data.get("serviceLevels")));
        // configuration
        StubServer.route("GET", "applicationInstanceConfig", Backend::config);
        StubServer.route("GET", "setting/appParameter", r -> {
            Object v = map(data, "appParameters").get(r.q("paramName"));
            return v == null ? null : Json.obj("parameterValue", v);
        });
        StubServer.route("GET", "coverage/forLocation", Backend::coverage);
        StubServer.route("GET", "countryTimezoneService", Backend::timezone);
        StubServer.route("GET", "publishers/getListForXApps", Backend::publishers);
        StubServer.route("GET", "publishers/*/sendApiKeyToXApp", Backend::sendApiKey);
        StubServer.route("GET", "messaging/settings", r -> data.get("messaging"));
        StubServer.route("GET", "terms", r -> {
            Map<String, Object> c = configEntry("terms_and_conditions_html");
            return c == null ? null : new StubServer.Resp(200, "text/html; charset=UTF-8", str(c, "valueText").getBytes(StandardCharsets.UTF_8));
        });
        StubServer.route("GET", "messaging/contacts", r -> user(r, a -> Json.obj("currentUserMessagingContact",
                Json.obj("id", "customer-" + a.id, "name", (a.firstName + " " + a.lastName).trim()))));
        StubServer.route("POST", "systemReports", r -> {
            synchronized (REPORTS) {
                REPORTS.add(r.json());
                return StubServer.Resp.json(201, Json.obj("id", REPORTS.size()));
            }
        });
        // places
        StubServer.route("GET", "locations", Backend::locations);
        StubServer.route("POST", "locations", r -> user(r, a -> Json.obj("id", saveLocation(a, r.json()).get("id"))));
        StubServer.route("POST", "locations/*", Backend::toggleFavourite);
        StubServer.route("GET", "places/search", r -> r.q("latLow").isEmpty() ? places(ThirdParty.PLACES, r.qd("lat"), r.qd("long"), true)
                : places(ThirdParty.PLACES, (r.qd("latLow") + r.qd("latHigh")) / 2, (r.qd("lngLow") + r.qd("lngHigh")) / 2, true));
        StubServer.route("GET", "maps/search", r -> places(ThirdParty.search(r.q("q")), r.qd("lat"), r.qd("long"), false));
        Bookings.register(data);
    }

    // ---- helpers shared with Bookings and ThirdParty ----

    static Map<String, Object> data() {
        return data;
    }

    /** Sets a parameter the server hands out (a setting/appParameter or a configuration entry); returns the old value. */
    static synchronized Object setParameter(String name, Object value) {
        Map<String, Object> app = map(data, "appParameters");
        if (app.containsKey(name)) return app.put(name, value);
        Map<String, Object> c = configEntry(name);
        if (c == null) throw new IllegalArgumentException("No parameter " + name);
        return c.put(value instanceof Boolean ? "valueBoolean" : value instanceof Number ? "valueNumeric" : "valueText", value);
    }

    /** The entry of that name in the configuration lists (application, instance and publisher parameters), or null. */
    static Map<String, Object> configEntry(String name) {
        for (String set : new String[] {"applicationConfigParameters", "applicationInstanceParameters", "publisherParameters"}) {
            for (Map<String, Object> c : list(map(data, "config"), set)) {
                if (str(c, "name").equals(name)) return c;
            }
        }
        return null;
    }

    interface Action {
        Object run(Account a) throws Exception;
    }

    /** Runs the action for the caller of the Token header; otherwise no content (GET) or a message. */
    static Object user(StubServer.Req r, Action action) throws Exception {
        Account a = who(r);
        if (a != null) {
            synchronized (Backend.class) {
                return action.run(a);
            }
        }
        return r.method.equals("GET") ? null : Json.obj("text", AUTH_TEXT);
    }

    /** As user(), for paths customers/{id}/...: only the caller's own id. */
    static Object self(StubServer.Req r, Action action) throws Exception {
        return user(r, a -> String.valueOf(a.id).equals(r.args.get(0)) ? action.run(a) : null);
    }

    /** The account of the Token header (user or phone;password, or Facebook e-mail;token). */
    static Account who(StubServer.Req r) {
        String[] cred = decrypt(r.header("Token"));
        if (cred == null || cred[0].isEmpty() || cred[1].isEmpty()) return null;
        synchronized (Backend.class) {
            if (r.header("TokenType").equalsIgnoreCase("oauth")) return byFacebook(cred[0]);
            Account a = byLogin(cred[0]);
            return a != null && !a.password.isEmpty() && a.password.replaceAll(" +$", "").equals(cred[1]) ? a : null;
        }
    }

    /** The inverse of the app's MessageCipher: AES/CBC, no padding, hex, trailing spaces. */
    static String[] decrypt(String hex) {
        try {
            if (hex.isEmpty() || hex.length() % 32 != 0) return null;
            byte[] in = new byte[hex.length() / 2];
            for (int k = 0; k < in.length; k++) in[k] = (byte) Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec("YOUR_CIPHER_KEY_".getBytes(StandardCharsets.US_ASCII), "AES"),
                    new IvParameterSpec("fedcba9876543210".getBytes(StandardCharsets.US_ASCII)));
            String plain = new String(c.doFinal(in), StandardCharsets.UTF_8).replaceAll(" +$", "");
            int semi = plain.indexOf(';');
            return semi < 0 ? null : new String[] {plain.substring(0, semi), plain.substring(semi + 1)};
        } catch (Exception e) {
            return null;
        }
    }

    static Account byLogin(String login) {
        for (Account a : ACCOUNTS) {
            if (a.email.equalsIgnoreCase(login.trim()) || samePhone(a.phoneCode + a.phone, login) || samePhone(a.phone, login)) return a;
        }
        return null;
    }

    static Account byId(int id) {
        for (Account a : ACCOUNTS) if (a.id == id) return a;
        return null;
    }

    private static Account byFacebook(String email) {
        for (Account a : ACCOUNTS) if (a.fbEmail.equalsIgnoreCase(email)) return a;
        return null;
    }

    /** Phone numbers are the same when their digits match, ignoring a leading 0 or country code. */
    static boolean samePhone(String a, String b) {
        String x = a.replaceAll("\\D", "").replaceAll("^0+", ""), y = b.replaceAll("\\D", "").replaceAll("^0+", "");
        if (x.length() < 6 || y.length() < 6) return false;
        return x.equals(y) || (x.endsWith(y) && x.length() - y.length() <= 3) || (y.endsWith(x) && y.length() - x.length() <= 3);
    }

    static String code(int digits) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < digits; k++) b.append(RANDOM.nextInt(10));
        return b.toString();
    }

    static synchronized int nextId() {
        return ++nextId;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v instanceof List ? (List<Map<String, Object>>) v : new ArrayList<>();
    }

    static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? "" : v.toString();
    }

    /** A number or numeric string (a decimal comma is read as a point); 0 when absent or not numeric. */
    static double num(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (v instanceof Number) return ((Number) v).doubleValue();
        try {
            return Double.parseDouble(str(m, k).trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A copy of the map without one key. */
    static Map<String, Object> without(Map<String, Object> m, String key) {
        Map<String, Object> out = new LinkedHashMap<>(m);
        out.remove(key);
        return out;
    }

    static double round2(double d) {
        return Math.round(d * 100) / 100.0;
    }

    static String format(long ms, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(ms));
    }

    // ---- accounts ----

    private static Object registerCustomer(StubServer.Req r) {
        Map<String, Object> b = r.json();
        String email = str(b, "email").trim(), phone = str(b, "phoneNumber").trim();
        if (email.isEmpty() || phone.isEmpty() || str(b, "password").isEmpty()) {
            return StubServer.Resp.json(400, Json.obj("text", "E-mail, phone number and password are required."));
        }
        synchronized (Backend.class) {
            if (byLogin(email) != null || byLogin(phone) != null || byFacebook(email) != null) {
                return StubServer.Resp.json(403, Json.obj("text", "This e-mail or phone number is already registered."));
            }
            Account a = newAccount(email, str(b, "firstName"), str(b, "lastName"), phone);
            a.password = str(b, "password");
            Bookings.linkDevice(r.header("DeviceId"), a);
            return StubServer.Resp.json(201, Json.obj("id", a.id));
        }
    }

    private static Account newAccount(String email, String first, String last, String phone) {
        Account a = new Account();
        a.id = nextId();
        a.email = email;
        a.firstName = first;
        a.lastName = last;
        setPhone(a, phone);
        a.referralCode = "CAB" + a.id;
        ACCOUNTS.add(a);
        Map<String, Object> referral = map(data, "referral");
        for (Account inviter : ACCOUNTS) {
            if (inviter != a && (inviter.invited.contains(email.toLowerCase()) || inviter.invited.stream().anyMatch(p -> samePhone(p, phone)))) {
                inviter.joins++;
                inviter.rewards++;
                inviter.tokens++;
                inviter.rewardAmount += num(referral, "referrerAmount");
                inviter.balance += num(referral, "referrerAmount");
                a.balance += num(referral, "referralAmount");
            }
        }
        return a;
    }

    /** Keeps the number's country calling code apart from it. */
    private static void setPhone(Account a, String phone) {
        a.phone = phone.trim();
        a.phoneCode = "";
        try {
            a.phoneCode = "+" + PhoneNumberUtil.getInstance().parse(a.phone, "ZZ").getCountryCode();
            a.phone = a.phone.substring(a.phoneCode.length()).trim();
        } catch (NumberParseException e) {
            // no country code: the number is kept whole
        }
    }

    private static Object login(StubServer.Req r) {
        Account a = who(r);
        if (a != null) Bookings.linkDevice(r.header("DeviceId"), a);
        return a == null ? new StubServer.Resp(200, "application/json", new byte[0])
                : Json.obj("text", a.id + ";" + a.firstName);
    }

    /** Facebook sign-in: the e-mail comes from the Token; 201 for a known user, 200 for a new one. */
    private static Object facebookLogin(StubServer.Req r) {
        String[] cred = decrypt(r.header("Token"));
        if (cred == null || cred[0].isEmpty() || cred[1].isEmpty() || !r.header("AuthProvider").equals("Facebook")) {
            return null;
        }
        Map<String, Object> b = r.json();
        synchronized (Backend.class) {
            Account a = byFacebook(cred[0]);
            if (a == null) a = byLogin(cred[0]);
            boolean known = a != null;
            if (!known) a = newAccount(cred[0], str(b, "firstName"), str(b, "lastName"), str(b, "phoneNumber"));
            a.fbEmail = cred[0];
            Bookings.linkDevice(r.header("DeviceId"), a);
            return StubServer.Resp.json(known ? 201 : 200, Json.obj("text", a.id + ";" + a.firstName));
        }
    }

    private static Map<String, Object> profile(Account a) {
        Map<String, Object> referral = map(data, "referral");
        Map<String, Object> p = Json.obj("id", a.id, "firstName", a.firstName, "lastName", a.lastName, "email", a.email,
                "phoneNumber", a.phone, "phoneNumberCountryCode", a.phoneCode.replace("+", ""), "verified", a.verified,
                "verificationRequiredBeforeBooking", Boolean.TRUE.equals(map(data, "appParameters").get("verification_required_before_booking")),
                "serviceLevel", Json.obj("id", a.serviceLevel),
                "loyaltyTokens", a.tokens,
                "customerAccounts", Json.obj("customerAccount", List.of(Json.obj("balance", round2(a.balance),
                        "currency", Json.obj("currencyCode", str(map(data, "currency"), "code"),
                                "currencySymbol", str(map(data, "currency"), "symbol"))))),
                "referralCode", Json.obj("referralCodeValue", a.referralCode, "totalInviteCount", a.invites,
                        "totalJoinCount", a.joins, "totalRewardCount", a.rewards,
                        "totalRewardAmount", round2(a.rewardAmount), "referralAmount", num(referral, "referralAmount")));
        for (Map<String, Object> b : list(data, "businessAccounts")) { // the business account of the e-mail's domain
            if (a.email.toLowerCase().endsWith("@" + str(b, "emailDomain"))) p.put("account", Json.obj("id", b.get("id"), "name", b.get("name")));
        }
        if (!a.fbEmail.isEmpty()) {
            p.put("userAuths", Json.obj("userAuth", List.of(Json.obj("authProviderName", "Facebook", "userAuthEmail", a.fbEmail))));
        }
        for (Map<String, Object> l : LOCATIONS) {
            if (l.get("customerId").equals(a.id) && Boolean.TRUE.equals(l.get("isHome"))) p.put("homeLocation", without(l, "customerId"));
        }
        return p;
    }

    private static Object updateProfile(Account a, Map<String, Object> b) {
        String email = str(b, "email").trim(), phone = str(b, "phoneNumber").trim();
        Account other = email.isEmpty() ? null : byLogin(email);
        Account otherPhone = phone.isEmpty() ? null : byLogin(phone);
        if ((other != null && other != a) || (otherPhone != null && otherPhone != a)) {
            return StubServer.Resp.json(403, Json.obj("text", "This e-mail or phone number belongs to another account."));
        }
        if (b.containsKey("firstName")) a.firstName = str(b, "firstName");
        if (b.containsKey("lastName")) a.lastName = str(b, "lastName");
        if (!email.isEmpty() && !a.email.equalsIgnoreCase(email)) a.email = email;
        if (!phone.isEmpty() && !samePhone(a.phoneCode + a.phone, phone)) {
            setPhone(a, phone);
            a.verified = false;
        }
        if (b.containsKey("defaultServiceLevel")) a.serviceLevel = (int) num(b, "defaultServiceLevel");
        return Json.obj("text", "Your profile is updated.");
    }

    private static Object changePassword(StubServer.Req r) throws Exception {
        return user(r, a -> {
            Map<String, Object> b = r.json();
            if (!a.password.equals(str(b, "oldPassword"))) return StubServer.Resp.json(403, Json.obj("text", "The current password is not correct."));
            if (str(b, "newPassword").isEmpty()) return StubServer.Resp.json(403, Json.obj("text", "Please enter a new password."));
            a.password = str(b, "newPassword");
            return StubServer.Resp.json(201, Json.obj("text", "Your password is changed."));
        });
    }

    /** Sends a reset code by e-mail or SMS; answers the same whether or not the user exists. */
    private static Object sendReminder(StubServer.Req r) {
        String user = r.q("username").trim();
        synchronized (Backend.class) {
            Account a = byLogin(user);
            if (a != null) {
                a.resetCode = code(6);
                boolean mail = user.contains("@");
                StubServer.send(mail ? "email" : "sms", mail ? a.email : a.phoneCode + a.phone,
                        "Your password reset code is " + a.resetCode, a.resetCode);
            }
        }
        return Json.obj("text", "If the account exists, a reset code is on its way.");
    }

    private static Object updatePassword(StubServer.Req r) {
        Map<String, Object> b = r.json();
        synchronized (Backend.class) {
            Account a = byLogin(str(b, "username"));
            if (a == null || a.resetCode.isEmpty() || !a.resetCode.equals(str(b, "resetCode").trim()) || str(b, "newPassword").isEmpty()) {
                return null;
            }
            a.password = str(b, "newPassword");
            a.resetCode = "";
            return Json.obj("text", "Your password is changed.");
        }
    }

    private static Object splitPhone(StubServer.Req r) {
        String n = r.q("localNumber").trim(), prefix = r.q("countryPrefix").trim();
        Account tmp = new Account();
        setPhone(tmp, n);
        if (!tmp.phoneCode.isEmpty()) prefix = tmp.phoneCode;
        String local = tmp.phone.replaceAll("\\D", "");
        return Json.obj("localNumber", local.startsWith("0") || prefix.isEmpty() ? local : "0" + local, "countryPrefix", prefix.replace("+", ""));
    }

    // ---- configuration ----

    /** The coverage area holding a point, or null. */
    static Map<String, Object> area(double lat, double lng) {
        for (Map<String, Object> a : list(data, "areas")) {
            if (lat >= num(a, "minLat") && lat <= num(a, "maxLat") && lng >= num(a, "minLng") && lng <= num(a, "maxLng")) return a;
        }
        return null;
    }

    /** The entries of an area's list whose ids are listed under another key (or all of them). */
    private static List<Object> pick(Map<String, Object> area, String all, String ids) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : list(area, all)) {
            if (!area.containsKey(ids) || ((List<?>) area.get(ids)).contains(m.get("id"))) out.add(m);
        }
        return out;
    }

    private static Object coverage(StubServer.Req r) {
        Map<String, Object> a = area(r.qd("lat"), r.qd("lng"));
        if (a == null) return null;
        if (r.query.containsKey("sensor")) { // the older shape, by service level
            List<Object> levels = new ArrayList<>();
            for (Map<String, Object> l : list(data, "serviceLevels")) {
                levels.add(Json.obj("id", l.get("id"), "name", l.get("name"), "description", l.get("description"),
                        "vehicleCategories", Json.obj("vehicleCategory", pick(a, "vehicleCategory", ""))));
            }
            return Json.obj("serviceLevel", levels);
        }
        boolean pre = !"false".equals(r.q("forPreBooking")) && Boolean.TRUE.equals(a.get("preBookingEnabled"));
        boolean hail = !"false".equals(r.q("forHailing")) && Boolean.TRUE.equals(a.get("hailingEnabled"));
        return Json.obj("displayBookingCentre", a.get("displayBookingCentre"), "bookingCentre", a.get("bookingCentre"),
                "defaultMinutesForEta", a.get("defaultMinutesForEta"), "hailingEnabled", hail, "preBookingEnabled", pre,
                "vehicleCategory", pre ? pick(a, "vehicleCategory", "") : List.of(),
                "fareType", pre ? pick(a, "fareType", "") : List.of(),
                "vehicleCategoryHailing", hail ? pick(a, "vehicleCategory", "vehicleCategoryHailing") : List.of(),
                "fareTypeHailing", hail ? pick(a, "fareType", "fareTypeHailing") : List.of());
    }

    /** The configuration; for a device that chose a publisher, with that publisher's name and parameters. */
    private static Object config(StubServer.Req r) {
        Map<String, Object> p = CHOSEN.get(r.header("DeviceId"));
        if (p == null) return data.get("config");
        Map<String, Object> own = new LinkedHashMap<>(map(p, "parameters")), config = new LinkedHashMap<>(map(data, "config"));
        own.put("publisher_name", p.get("name"));
        List<Object> params = new ArrayList<>();
        for (Map<String, Object> c : list(config, "publisherParameters")) {
            Map<String, Object> x = new LinkedHashMap<>(c);
            if (own.containsKey(str(c, "name"))) x.put("valueText", own.get(str(c, "name")));
            params.add(x);
        }
        config.put("publisherParameters", params);
        return config;
    }

    private static Object timezone(StubServer.Req r) {
        Map<String, Object> a = area(r.qd("lat"), r.qd("lng"));
        for (Map<String, Object> x : list(data, "areas")) {
            if (a == null && str(x, "country").equalsIgnoreCase(r.q("country"))) a = x;
        }
        if (a == null) return null;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(TimeZone.getTimeZone(str(a, "timezone")));
        return Json.obj("currentTime", f.format(new Date(StubServer.now())), "timezone", str(a, "timezone"));
    }

    private static Object publishers(StubServer.Req r) {
        List<Map<String, Object>> out = new ArrayList<>();
        String q = r.q("q").toLowerCase();
        for (Map<String, Object> p : list(data, "publishers")) {
            if (!str(p, "name").toLowerCase().contains(q)) continue;
            double d = ThirdParty.km(r.qd("lat"), r.qd("lng"), num(p, "latitude"), num(p, "longitude"));
            out.add(Json.obj("id", p.get("id"), "name", p.get("name"), "distance", round2(d)));
        }
        out.sort(Comparator.comparingDouble(p -> num(p, "distance")));
        return Json.obj("publishers", out);
    }

    /** Sends the publisher's API key to the device by push (the screen waits for that push). */
    private static Object sendApiKey(StubServer.Req r) {
        for (Map<String, Object> p : list(data, "publishers")) {
            if (str(p, "id").equals(r.args.get(0))) {
                CHOSEN.put(r.header("DeviceId"), p);
                Map<String, String> push = new LinkedHashMap<>();
                push.put("ref", "init-" + nextId());
                push.put("text", "Welcome to " + p.get("name") + ".");
                push.put("api_key", "publisher-" + p.get("id") + "-key");
                push.put("event_id", "1000");
                push.put("requires_ack", "false");
                StubServer.queuePush(r.header("DeviceId"), push);
                return Json.obj("text", "The key is on its way.");
            }
        }
        return null;
    }

    // ---- places ----

    /** Saves a place of the customer (or updates the one at the same point). */
    static Map<String, Object> saveLocation(Account a, Map<String, Object> b) {
        double lat = num(b, "latitude"), lng = num(b, "longitude");
        boolean home = str(b, "isHome").equals("1") || Boolean.TRUE.equals(b.get("isHome"));
        Map<String, Object> l = null;
        for (Map<String, Object> x : LOCATIONS) {
            if (x.get("customerId").equals(a.id) && ThirdParty.km(lat, lng, num(x, "latitude"), num(x, "longitude")) < 0.02) l = x;
            if (home && x.get("customerId").equals(a.id)) x.put("isHome", false);
        }
        if (l == null) {
            l = Json.obj("id", nextId(), "customerId", a.id, "isFavourite", false, "isHome", false, "isRecent", false);
            LOCATIONS.add(l);
        }
        for (String k : new String[] {"poi", "addressDetails", "streetNumber", "street", "postcode", "city", "country", "category"}) {
            String v = str(b, k);
            if (!v.isEmpty() || !l.containsKey(k)) l.put(k, v.equals("NA") ? "" : v);
        }
        l.put("latitude", lat);
        l.put("longitude", lng);
        if (home) l.put("isHome", true);
        if (!str(b, "isFavourite").isEmpty()) l.put("isFavourite", str(b, "isFavourite").equals("1") || str(b, "isFavourite").equals("true"));
        if (Boolean.TRUE.equals(b.get("isRecent"))) l.put("isRecent", true);
        l.put("updated", format(StubServer.now(), "yyyy-MM-dd HH:mm:ss"));
        return l;
    }

    private static Object locations(StubServer.Req r) throws Exception {
        return user(r, a -> {
            List<Object> out = new ArrayList<>();
            int max = r.q("max").isEmpty() ? 30 : (int) r.qd("max");
            for (int k = LOCATIONS.size() - 1; k >= 0 && out.size() < max; k--) {
                Map<String, Object> l = LOCATIONS.get(k);
                double lat = num(l, "latitude"), lng = num(l, "longitude");
                boolean inBox = r.q("latLow").isEmpty() || (lat >= r.qd("latLow") && lat <= r.qd("latHigh")
                        && lng >= r.qd("lngLow") && lng <= r.qd("lngHigh"));
                if (l.get("customerId").equals(a.id) && inBox) out.add(without(l, "customerId"));
            }
            return Json.obj("location", out);
        });
    }

    private static Object toggleFavourite(StubServer.Req r) throws Exception {
        return user(r, a -> {
            for (Map<String, Object> l : LOCATIONS) {
                if (l.get("customerId").equals(a.id) && str(l, "id").equals(r.args.get(0))) {
                    l.put("isFavourite", str(r.json(), "isFavourite").equals("1"));
                    return without(l, "customerId");
                }
            }
            return null;
        });
    }

    /** Gazetteer places nearest first, as {"place":[...]}; public ones: named places within 30 km, or no content. */
    private static Object places(List<ThirdParty.Place> from, double lat, double lng, boolean publicOnly) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (ThirdParty.Place p : from) {
            double d = ThirdParty.km(lat, lng, p.lat, p.lng);
            if (publicOnly && (p.category.isEmpty() || d > 30)) continue;
            out.add(Json.obj("id", p.id, "poi", p.name, "streetNumber", p.number, "street", p.street,
                    "city", p.town, "postcode", p.postcode, "country", "GB", "category", p.category, "placeCategory",
                    Json.obj("name", p.category.equals("Airports") ? "Airport" : p.category.equals("Stations") ? "Train Station" : p.category), // the app's types
                    "latitude", p.lat, "longitude", p.lng, "distance", round2(d)));
        }
        out.sort(Comparator.comparingDouble(p -> num(p, "distance")));
        return out.isEmpty() && publicOnly ? null : Json.obj("place", out);
    }
}
