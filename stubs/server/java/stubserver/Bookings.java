/*
 * Stand-in for the app's own backend, part 2: quotes, bookings whose status moves on by itself
 * (on a clock that the system property stubserver.clockFactor speeds up), driver tracking,
 * ratings, payment cards with a 3-D Secure page, balances and vouchers, referrals, location
 * sharing, push tokens and messages, taxi companies.
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import stubserver.Backend.Account;

import static stubserver.Backend.list;
import static stubserver.Backend.map;
import static stubserver.Backend.nextId;
import static stubserver.Backend.num;
import static stubserver.Backend.round2;
import static stubserver.Backend.str;
import static stubserver.Backend.user;
import static stubserver.Backend.self;

final class Bookings {

    /** A booking: the app's request, its quote, the assigned driver and what happened since. */
    static final class Booking {
        int id, customerId, quoteId, ratingId = -1;
        Map<String, Object> req, quote, driver, category, area, rating;
        List<Object> options = new ArrayList<>();
        long created, date, pickupAt, journeyMs, eta;
        boolean cancelled;
        /** The last booking event pushed to the customer's device (116 driver on the way, 150 done). */
        int pushedEvent;
    }

    private static final String DATE = "yyyy-MM-dd HH:mm:ss";
    private static final long MIN = 60000;
    private static Map<String, Object> data;
    private static final List<Booking> BOOKINGS = new ArrayList<>();
    private static final Map<Integer, Map<String, Object>> QUOTES = new LinkedHashMap<>();
    private static final List<Map<String, Object>> CARDS = new ArrayList<>();
    private static final Map<String, Map<String, Object>> SECURE = new LinkedHashMap<>();
    private static final Map<String, Map<String, Object>> SHARES = new LinkedHashMap<>();
    private static final List<String> USED_VOUCHERS = new ArrayList<>();
    /** Card payments whose 3-D Secure check passed ("customerId:transactionId"), until a booking uses them. */
    private static final List<String> CONFIRMED = new ArrayList<>();
    /** Card top-ups paid towards a booking ("customerId:transactionId" to amount), until a booking uses them. */
    private static final Map<String, Double> PARTIAL = new LinkedHashMap<>();
    private static final Map<String, Object> TOKENS = new LinkedHashMap<>();
    /** References of the push messages acknowledged, oldest first. */
    static final List<String> ACKNOWLEDGED = new ArrayList<>();
    private static byte[] portrait;
    /** Reviews of taxi companies by company id, newest first. */
    private static final Map<String, List<Object>> COMPANY_RATINGS = new LinkedHashMap<>();

    private Bookings() {
    }

    static void register(Map<String, Object> backendData) {
        data = backendData;
        StubServer.route("POST", "quote", Bookings::quote);
        StubServer.route("POST", "book", r -> user(r, a -> book(a, r.json())));
        StubServer.route("GET", "bookings", r -> user(r, a -> bookingList(a, r)));
        StubServer.route("GET", "bookings/*/details", r -> user(r, a -> {
            Booking b = booking(a, r.arg(0));
            return b == null ? null : json(b);
        }));
        StubServer.route("POST", "bookings/*/cancel", r -> user(r, a -> cancel(booking(a, r.arg(0)))));
        StubServer.route("POST", "bookings/*/options", r -> user(r, a -> options(booking(a, r.arg(0)), r.json())));
        // tracking
        StubServer.route("GET", "tracking/drivers/byBoundingBox", r -> nearby(r.qd("lat"), r.qd("lon"),
                r.qd("minLat"), r.qd("maxLat"), r.qd("minLng"), r.qd("maxLng"), r.q("vehicleCategoryId")));
        StubServer.route("GET", "tracking/liveDrivers/nearbyDrivers", r -> nearby(r.qd("lat"), r.qd("lon"),
                r.qd("latLow"), r.qd("latHigh"), r.qd("lngLow"), r.qd("lngHigh"), ""));
        StubServer.route("GET", "tracking/drivers/forLiveBooking/*", r -> user(r, a -> track(booking(a, r.arg(0)))));
        StubServer.route("GET", "digitalassets/Driver/*/portrait", r -> Json.obj("url",
                "https://" + r.host + "/digitalassets/Driver/" + r.args.get(0) + "/portrait.png"));
        StubServer.route("GET", "digitalassets/Driver/*/portrait.png", r -> new StubServer.Resp(200, "image/png", portrait()));
        // ratings
        StubServer.route("POST", "ratings/fromCustomer", r -> user(r, a -> rate(a, r.json())));
        StubServer.route("GET", "ratings/forBooking/*", r -> user(r, a -> {
            Booking b = booking(a, r.arg(0));
            return b == null ? null : b.rating;
        }));
        // payments
        StubServer.route("GET", "paymentProfiles", r -> user(r, Bookings::cards));
        StubServer.route("POST", "paymentProfiles", r -> user(r, a -> addCard(a, r.json())));
        StubServer.route("POST", "paymentProfiles/authenticateProfile", r -> user(r, a -> {
            Map<String, Object> card = card(a, str(r.json(), "paymentProfileId"));
            return card == null ? Json.obj("text", "Unknown card.") : secure(r, a, "profile", card.get("id"));
        }));
        StubServer.route("POST", "paymentTransactions", r -> user(r, a -> {
            Map<String, Object> b = r.json();
            if (card(a, str(b, "paymentProfileId")) == null) return Json.obj("text", "Please choose one of your cards.");
            int id = nextId();
            Map<String, Object> s = secure(r, a, "transaction", id);
            s.put("paymentTransactionId", String.valueOf(id));
            return s;
        }));
        StubServer.route("POST", "acs", Bookings::acsPage);
        StubServer.route("POST", "paymentProfiles/callback3d", r -> user(r, a -> callback3d(a, r.json(), "paymentProfileId")));
        StubServer.route("POST", "paymentTransactions/callback3d", r -> user(r, a -> callback3d(a, r.json(), "paymentTransactionId")));
        StubServer.route("POST", "customers/*/topupCustomerAccount", r -> self(r, a -> topUp(a, r.json())));
        // referrals and sharing
        StubServer.route("GET", "referralService", r -> {
            Map<String, Object> ref = map(data, "referral");
            return Json.obj("referralAmount", ref.get("referralAmount"), "referrerAmount", ref.get("referrerAmount"));
        });
        StubServer.route("GET", "referralService/inviteMessage", r -> user(r, a -> Json.obj("messageText",
                str(map(data, "referral"), "inviteMessage").replace("{code}", a.referralCode))));
        StubServer.route("POST", "referralService/inviteFriends", r -> user(r, a -> invite(a, r.json())));
        StubServer.route("GET", "messages/factory/shareMyLocation", r -> user(r, a -> shareMessages(a, r)));
        StubServer.route("POST", "customers/*/shareLocation/byBooking/*", r -> self(r, a -> share(a, r, r.arg(1))));
        StubServer.route("POST", "customers/*/shareLocation/directSharing", r -> self(r, a -> share(a, r, -1)));
        StubServer.route("POST", "customers/*/shareLocation/disableDirectSharing", r -> self(r, a -> unshare(a, -1)));
        StubServer.route("POST", "customers/*/shareLocation/disableForBooking/*", r -> self(r, a -> unshare(a, r.arg(1))));
        StubServer.route("POST", "customers/*/myLocation", r -> self(r, a -> myLocation(a, r.json())));
        StubServer.route("GET", "sharedLocation/*", r -> {
            synchronized (Backend.class) {
                return SHARES.get(r.args.get(0));
            }
        });
        // push
        StubServer.route("POST", "pushNotification/updateNotificationToken", r -> pushToken(r, StubServer.form(r.body)));
        StubServer.route("POST", "pushNotification/updatePushNotificationToken", r -> pushToken(r, r.json()));
        StubServer.route("POST", "messages/*/acknowledge", r -> ack(r.args.get(0)));
        StubServer.route("POST", "pushNotification/acknowledgeMessage/*", r -> ack(r.args.get(0)));
        StubServer.route("POST", "tests/pushNotifications/send/device/*", r -> {
            Map<String, String> m = new LinkedHashMap<>();
            m.put("ref", "test-" + nextId());
            m.put("text", "Test notification. Push messages reach this device.");
            m.put("requires_ack", "true");
            StubServer.queuePush(r.args.get(0), m);
            return Json.obj("text", "A test notification is queued for device " + r.args.get(0) + ".");
        });
        // companies
        StubServer.route("GET", "companies/getByLocation", Bookings::companies);
        StubServer.route("GET", "ratings/forCompany/*", r -> {
            List<Object> l = COMPANY_RATINGS.get(r.args.get(0));
            return l == null ? null : Json.obj("rating", l);
        });
        StubServer.route("POST", "ratings/forCompany/*", r -> rateCompany(r.args.get(0), r.json()));
        StubServer.route("POST", "companies/*/callLog", r -> {
            StubServer.append("calllog.txt", r.args.get(0));
            return Json.obj("text", "ok");
        });
    }

    // ---- quotes and bookings ----

    private static Map<String, Object> category(Map<String, Object> area, Object id) {
        for (Map<String, Object> c : list(area, "vehicleCategory")) if (str(c, "id").equals(String.valueOf(id).replaceAll("\\.0$", ""))) return c;
        return list(area, "vehicleCategory").get(0);
    }

    /** A price for the journey of a quote or booking request: distance, time and the area's tariff. */
    private static Object quote(StubServer.Req r) {
        Map<String, Object> b = r.json(), q = price(b);
        if (q == null) return Json.obj("text", "Sorry, we do not cover this pickup address yet.");
        voucher(q, str(b, "voucherCode"));
        synchronized (Backend.class) {
            QUOTES.put((Integer) q.get("quoteId"), q);
        }
        return q;
    }

    private static Map<String, Object> price(Map<String, Object> b) {
        Map<String, Object> area = Backend.area(num(b, "originLatitude"), num(b, "originLongitude"));
        if (area == null || list(area, "vehicleCategory").isEmpty()) return null; // no area, or no vehicles in it
        Map<String, Object> t = map(area, "tariff"), cat = category(area, b.get("vehicleCategoryId"));
        double km = num(b, "destinationLatitude") == 0 && num(b, "destinationLongitude") == 0 ? 0
                : ThirdParty.km(num(b, "originLatitude"), num(b, "originLongitude"), num(b, "destinationLatitude"), num(b, "destinationLongitude"));
        long minutes = Math.round(ThirdParty.seconds(km) / 60.0);
        double factor = map(t, "categoryFactor").containsKey(str(cat, "id")) ? num(map(t, "categoryFactor"), str(cat, "id")) : 1;
        double p = round2(Math.max(num(t, "minimum"), num(t, "pickupPrice") + km * num(t, "pricePerDistance")
                + minutes * num(t, "pricePerMin")) * factor);
        return Json.obj("quoteId", nextId(), "price", p, "minPrice", round2(p * 0.9), "maxPrice", round2(p * 1.1),
                "totalCustomerPrice", p, "currency", str(map(data, "currency"), "symbol"), "showPrice", true,
                "isAirportBooking", str(b, "originPOI").contains("Airport") || str(b, "destinationPOI").contains("Airport"),
                "serverResponseCode", "", "serverResponseParams", List.of(), "displayBookingCentre", false,
                "journeyDistance", round2(km), "journeyTimeMinutes", minutes, "vehicleCategoryId", cat.get("id"),
                "paymentType", num(b, "accountId") > 0 ? concat(list(area, "paymentType"), Json.obj("id", "on_account")) : area.get("paymentType"),
                "meteredPricing", Json.obj("pickupPrice", t.get("pickupPrice"), "pricePerMin", t.get("pricePerMin"),
                        "fromExternalMeter", false, "distanceUnit", t.get("distanceUnit"), "pricePerDistance", t.get("pricePerDistance")));
    }

    private static List<Object> concat(List<?> l, Object more) {
        List<Object> out = new ArrayList<>(l);
        out.add(more);
        return out;
    }

    /** A journey voucher's fare for each payment type (-1 where it does not apply), or its refusal as "text". */
    private static Map<String, Object> voucher(Map<String, Object> q, String code) {
        if (code.isEmpty()) return q;
        for (Map<String, Object> v : list(data, "journeyVouchers")) {
            if (str(v, "code").equalsIgnoreCase(code.trim())) {
                double fare = round2(Math.max(0, num(q, "totalCustomerPrice") - num(v, "amount")));
                List<?> types = list(v, "paymentTypes");
                q.put("cashDiscount", types.contains("cash") ? fare : -1);
                q.put("cardDiscount", types.contains("card_or_epayment") ? fare : -1);
                q.put("prepaidDiscount", types.contains("prepaid") ? fare : -1);
                return q;
            }
        }
        q.put("text", "The voucher code " + code + " is not valid.");
        return q;
    }

    private static Object book(Account a, Map<String, Object> req) {
        Map<String, Object> q = QUOTES.get((int) num(req, "quoteId"));
        Map<String, Object> fresh = price(req);
        if (fresh == null) return Json.obj("text", "Sorry, we do not cover this pickup address yet.");
        if (q == null || !str(q, "vehicleCategoryId").equals(str(fresh, "vehicleCategoryId"))) q = fresh;
        Map<String, Object> driver = nearestDriver(num(req, "originLatitude"), num(req, "originLongitude"), str(q, "vehicleCategoryId"),
                Boolean.TRUE.equals(req.get("forceToPriorityCompanies")) ? str(req, "priorityCompaniesIds") : "");
        if (driver == null) return Json.obj("text", "None of the chosen taxi companies can take this booking.");
        String pay = str(req, "paymentTypeId");
        double price = num(q, "totalCustomerPrice");
        String fare = pay.equals("card_or_epayment") ? "cardDiscount" : pay.equals("prepaid") ? "prepaidDiscount" : "cashDiscount";
        if (q.containsKey(fare) && num(q, fare) >= 0) price = num(q, fare); // the voucher's fare
        if (pay.equals("card_or_epayment") && card(a, str(req, "paymentProfileId")) == null) {
            return Json.obj("text", "Please choose one of your payment cards.");
        }
        if (pay.equals("card_or_epayment") && Boolean.TRUE.equals(data.get("threeDSecure"))
                && !CONFIRMED.remove(a.id + ":" + str(req, "paymentTransactionId"))) {
            return StubServer.Resp.json(421, Json.obj("text", "Your card issuer needs to confirm this payment."));
        }
        if (pay.equals("prepaid")) {
            Double part = PARTIAL.get(a.id + ":" + str(req, "partialPaymentTransactionId"));
            double paid = part == null ? 0 : part;
            if (a.balance + paid < price) return Json.obj("text", "Your balance is too low for this journey. Please top up your account.");
            PARTIAL.remove(a.id + ":" + str(req, "partialPaymentTransactionId"));
            a.balance += paid - price;
        }
        Booking b = new Booking();
        b.id = nextId();
        b.customerId = a.id;
        b.quoteId = (int) num(q, "quoteId");
        b.req = req;
        b.quote = new LinkedHashMap<>(q);
        b.quote.put("totalCustomerPrice", price); // the price booked, the voucher's fare if one applies
        b.area = Backend.area(num(req, "originLatitude"), num(req, "originLongitude"));
        b.category = category(b.area, req.get("vehicleCategoryId"));
        b.created = StubServer.now();
        b.date = parseDate(str(req, "date"), b.created);
        b.journeyMs = (long) num(q, "journeyTimeMinutes") * MIN;
        b.driver = driver;
        long alloc = (long) (num(data, "allocationSeconds") * 1000);
        b.eta = ThirdParty.seconds(ThirdParty.km(num(b.driver, "latitude"), num(b.driver, "longitude"),
                num(req, "originLatitude"), num(req, "originLongitude"))) * 1000;
        b.pickupAt = Math.max(b.date - b.created, alloc + b.eta);
        BOOKINGS.add(b);
        for (String end : new String[] {"origin", "destination"}) {
            if (num(req, end + "Latitude") == 0) continue;
            Map<String, Object> l = Json.obj("poi", req.get(end + "POI"), "addressDetails", req.get(end + "AddressDetails"),
                    "streetNumber", req.get(end + "StreetNumber"), "street", req.get(end + "Address"), "city", req.get(end + "City"),
                    "postcode", req.get(end + "Postcode"), "country", req.get(end + "Country"),
                    "latitude", req.get(end + "Latitude"), "longitude", req.get(end + "Longitude"), "isRecent", true);
            Backend.saveLocation(a, l);
        }
        return Json.obj("booking", List.of(json(b)));
    }

    private static long parseDate(String s, long fallback) {
        for (String p : new String[] {"yyyy-MM-dd'T'HH:mm:ss'Z'", DATE}) {
            try {
                return new SimpleDateFormat(p).parse(s).getTime();
            } catch (ParseException e) {
                // next pattern
            }
        }
        return fallback;
    }

    /** The nearest driver of the category (else of any), of the listed companies ("11,12") if any are listed; null if none. */
    private static Map<String, Object> nearestDriver(double lat, double lng, String categoryId, String companies) {
        List<Map<String, Object>> drivers = new ArrayList<>(list(data, "drivers"));
        drivers.removeIf(x -> !companies.isEmpty() && !List.of(companies.split("\\s*,\\s*")).contains(str(x, "companyId")));
        drivers.sort(Comparator.comparing((Map<String, Object> x) -> !str(x, "vehicleCategoryId").equals(categoryId))
                .thenComparingDouble(x -> ThirdParty.km(lat, lng, num(x, "latitude"), num(x, "longitude"))));
        return drivers.isEmpty() ? null : drivers.get(0);
    }

    /** Simulated milliseconds since the booking was made. */
    private static long elapsed(Booking b) {
        return (long) ((StubServer.now() - b.created) * StubServer.clockFactor());
    }

    /** 0 allocating, 1 confirmed, 2 on the way or on board (from customer_track_minutes_before_pick_up before pickup), 3 done, 4 cancelled. */
    static int status(Booking b) {
        if (b.cancelled) return 4;
        long t = elapsed(b);
        if (t < num(data, "allocationSeconds") * 1000) return 0;
        if (t < b.pickupAt - (long) (num(map(data, "appParameters"), "customer_track_minutes_before_pick_up") * MIN)) return 1;
        return t < b.pickupAt + b.journeyMs ? 2 : 3;
    }

    /** Where the booking's driver is: driving to the pickup, then to the destination. */
    private static double[] driverPosition(Booking b) {
        long t = elapsed(b);
        Map<String, Object> r = b.req;
        double[] home = {num(b.driver, "latitude"), num(b.driver, "longitude")};
        double[] from = {num(r, "originLatitude"), num(r, "originLongitude")};
        double[] to = num(r, "destinationLatitude") == 0 ? from : new double[] {num(r, "destinationLatitude"), num(r, "destinationLongitude")};
        if (t < b.pickupAt) return between(home, from, b.eta == 0 ? 1 : 1 - (double) (b.pickupAt - t) / b.eta);
        return between(from, to, b.journeyMs == 0 ? 1 : (double) (t - b.pickupAt) / b.journeyMs);
    }

    private static double[] between(double[] a, double[] b, double f) {
        f = Math.max(0, Math.min(1, f));
        return new double[] {a[0] + (b[0] - a[0]) * f, a[1] + (b[1] - a[1]) * f};
    }

    private static Map<String, Object> json(Booking b) {
        Map<String, Object> r = b.req, q = b.quote;
        int status = status(b);
        Map<String, Object> m = Json.obj("id", b.id, "quoteId", b.quoteId, "statusId", status, "creatorCustomerId", b.customerId,
                "date", Backend.format(b.date, DATE), "created", Backend.format(b.created, DATE),
                "isAsap", Boolean.TRUE.equals(r.get("isAsap")));
        for (String end : new String[] {"origin", "destination"}) {
            for (String k : new String[] {"POI", "Address", "StreetNumber", "AddressDetails", "City", "Country", "Postcode"}) {
                m.put(end + k, str(r, end + k));
            }
            m.put(end + "Latitude", num(r, end + "Latitude"));
            m.put(end + "Longitude", num(r, end + "Longitude"));
        }
        for (String k : new String[] {"numPassengers", "numLargeItems", "numSmallItems"}) m.put(k, (int) num(r, k));
        m.put("comments", str(r, "comments"));
        m.put("servicesBitmask", (int) num(r, "servicesBitmask"));
        m.put("fareType", str(r, "fareTypeId").isEmpty() ? "standard" : str(r, "fareTypeId"));
        m.put("journeyTimeMinutes", (int) num(q, "journeyTimeMinutes"));
        m.put("journeyDistance", num(q, "journeyDistance"));
        for (String k : new String[] {"totalCustomerPrice", "minPrice", "maxPrice", "currency", "meteredPricing"}) m.put(k, q.get(k));
        m.put("ratingFromCustomerId", b.ratingId);
        m.put("loyaltyTokenUsed", false);
        m.put("paymentType", Json.obj("id", str(r, "paymentTypeId").isEmpty() ? "cash" : str(r, "paymentTypeId")));
        m.put("vehicleCategory", b.category);
        m.put("options", Json.obj("bookingOption", b.options));
        if (status >= 1 && status <= 3) {
            Map<String, Object> dr = b.driver, v = map(dr, "vehicle");
            for (Map<String, Object> c : list(data, "companies")) {
                if (!str(c, "companyId").equals(str(dr, "companyId"))) continue;
                m.put("companyId", (int) num(c, "companyId"));
                m.put("companyName", c.get("companyName"));
                m.put("companyPhone", c.get("orderPhone"));
                m.put("companyEmail", c.get("orderEmail"));
                m.put("companyAddress", c.get("companyAddress1"));
                m.put("companyCity", c.get("companyCity"));
                m.put("companyPostcode", c.get("companyPostcode"));
            }
            m.put("driver", Json.obj("id", dr.get("id"), "firstName", dr.get("firstName"), "lastName", dr.get("lastName"),
                    "phone", dr.get("phone"), "phonePrefix", dr.get("phonePrefix"), "averageRating", dr.get("averageRating")));
            m.put("vehicleOnRoad", Json.obj("vehicle", Json.obj("makeName", v.get("makeName"), "model", v.get("model"),
                    "numberPlate", v.get("numberPlate"), "color", Json.obj("colorDescription", v.get("color")))));
        }
        return m;
    }

    private static Booking booking(Account a, int id) {
        for (Booking b : BOOKINGS) if (b.id == id && b.customerId == a.id) return b;
        return null;
    }

    private static Object bookingList(Account a, StubServer.Req r) {
        List<Object> out = new ArrayList<>();
        for (int k = BOOKINGS.size() - 1; k >= 0; k--) if (BOOKINGS.get(k).customerId == a.id) out.add(json(BOOKINGS.get(k)));
        int start = Math.min(out.size(), (int) r.qd("start"));
        int max = r.q("max").isEmpty() ? out.size() : (int) r.qd("max");
        return Json.obj("booking", out.subList(start, Math.min(out.size(), start + max)));
    }

    private static Object cancel(Booking b) {
        if (b == null) return null;
        if (status(b) > 2) return StubServer.Resp.json(403, Json.obj("text", "This booking can no longer be cancelled."));
        b.cancelled = true;
        Account a = Backend.byId(b.customerId);
        if (str(b.req, "paymentTypeId").equals("prepaid") && a != null) a.balance += num(b.quote, "totalCustomerPrice");
        return Json.obj("text", "Your booking is cancelled.");
    }

    @SuppressWarnings("unchecked")
    private static Object options(Booking b, Map<String, Object> o) {
        if (b == null) return null;
        b.options.removeIf(x -> str((Map<String, Object>) x, "name").equals(str(o, "name")));
        b.options.add(Json.obj("name", str(o, "name"), "value", str(o, "value")));
        return Json.obj("bookingOption", b.options);
    }

    // ---- tracking ----

    private static Object nearby(double lat, double lng, double latLow, double latHigh, double lngLow, double lngHigh, String cat) {
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (Backend.class) {
            for (Map<String, Object> dr : list(data, "drivers")) {
                double[] at = {num(dr, "latitude"), num(dr, "longitude")};
                for (Booking b : BOOKINGS) if (b.driver == dr && status(b) == 2) at = driverPosition(b);
                if (at[0] < Math.min(latLow, latHigh) || at[0] > Math.max(latLow, latHigh)
                        || at[1] < Math.min(lngLow, lngHigh) || at[1] > Math.max(lngLow, lngHigh)) continue;
                if (!cat.isEmpty() && !cat.equals(str(dr, "vehicleCategoryId"))) continue;
                Map<String, Object> c = category(list(data, "areas").get(0), dr.get("vehicleCategoryId"));
                out.add(Json.obj("driverId", dr.get("id"), "latitude", at[0], "longitude", at[1],
                        "vehicleCategoryId", dr.get("vehicleCategoryId"), "vehicleCategoryCommonName", c.get("commonName"),
                        "distance", round2(ThirdParty.km(lat, lng, at[0], at[1]))));
            }
        }
        out.sort(Comparator.comparingDouble(x -> num(x, "distance")));
        return Json.obj("vehicleOnRoad", out);
    }

    private static Object track(Booking b) {
        if (b == null || status(b) != 2) return null;
        double[] at = driverPosition(b);
        return Json.obj("latitude", at[0], "longitude", at[1], "locationAgeInMillis", 2000,
                "status", elapsed(b) >= b.pickupAt ? 50 : 30);
    }

    /** A small plain PNG (a grey head-and-shoulders outline) made once. */
    private static synchronized byte[] portrait() throws Exception {
        if (portrait == null) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    boolean head = Math.hypot(x - 32, y - 24) < 12, body = y > 40 && Math.abs(x - 32) < 22 - (64 - y) / 3;
                    img.setRGB(x, y, head || body ? 0x9e9e9e : 0xe0e0e0);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            portrait = out.toByteArray();
        }
        return portrait;
    }

    // ---- ratings ----

    private static Object rate(Account a, Map<String, Object> req) {
        Booking b = booking(a, (int) num(req, "bookingId"));
        if (b == null || status(b) != 3 || b.rating != null) return StubServer.Resp.json(403, Json.obj("text", "This booking cannot be rated now."));
        b.ratingId = nextId();
        b.rating = Json.obj("id", b.ratingId, "bookingId", b.id, "comments", str(req, "comments"),
                "dateCreated", Backend.format(StubServer.now(), DATE), "mainCriteria", str(req, "mainCriteria"),
                "mainValue", num(req, "mainValue"), "isComplaint", Boolean.TRUE.equals(req.get("isComplaint")),
                "ratingCriterias", req.containsKey("ratingCriterias") ? req.get("ratingCriterias") : Json.obj("ratingCriteria", List.of()));
        return StubServer.Resp.json(201, Json.obj("id", b.ratingId));
    }

    // ---- payments ----

    private static Map<String, Object> card(Account a, String id) {
        for (Map<String, Object> c : CARDS) if (str(c, "id").equals(id) && c.get("customerId").equals(a.id)) return c;
        return null;
    }

    private static Object cards(Account a) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : CARDS) {
            if (!c.get("customerId").equals(a.id) || !Boolean.TRUE.equals(c.get("verified"))) continue;
            out.add(Backend.without(c, "verified"));
        }
        return out.isEmpty() ? null : Json.obj("paymentProfile", out);
    }

    private static Object addCard(Account a, Map<String, Object> b) {
        String number = str(b, "cardNumber").replaceAll("\\D", ""), expiry = str(b, "cardExpiry").replaceAll("\\D", "");
        if (number.length() < 12 || number.length() > 19 || expiry.length() != 4) {
            return StubServer.Resp.json(422, Json.obj("text", "Please check the card number and expiry date."));
        }
        Map<String, Object> c = Json.obj("id", nextId(), "customerId", a.id,
                "name", number.substring(number.length() - 4), "cardExpiry", expiry,
                "cardType", number.startsWith("4") ? "visa" : "mastercard",
                "billingName", (str(b, "billingFirstNames") + " " + str(b, "billingSurName")).trim(),
                "verified", !Boolean.TRUE.equals(data.get("threeDSecure")));
        CARDS.add(c);
        return Json.obj("id", c.get("id"), "securityCheckEnabled", !Boolean.TRUE.equals(c.get("verified")));
    }

    /** Starts a 3-D Secure check: the fields the app posts to the ACS page it is given. */
    private static Map<String, Object> secure(StubServer.Req r, Account a, String kind, Object id) {
        String md = UUID.randomUUID().toString();
        SECURE.put(md, Json.obj("kind", kind, "id", id, "customerId", a.id, "pares", "PARES-" + Backend.code(8)));
        String base = "https://" + r.host + "/";
        return Json.obj("pareq", "PAREQ-" + md, "md", md, "termUrl", base + "paymentProfiles/callback3d/",
                "acsurl", base + "acs/", "udid", "udid-" + a.id, "securestatus", "OK");
    }

    /** The card issuer's 3-D Secure page: hands the result to the app's JavaScript interface. */
    private static Object acsPage(StubServer.Req r) {
        Map<String, String> f = StubServer.form(r.body);
        Map<String, Object> s;
        synchronized (Backend.class) {
            s = SECURE.get(f.getOrDefault("MD", ""));
        }
        String html = s == null ? "<html><body><p>This payment session has expired.</p></body></html>"
                : "<html><body onload=\"android.myCallback('" + s.get("pares") + "','" + f.get("MD") + "')\">"
                + "<p>Your card issuer has confirmed this payment.</p>"
                + "<button onclick=\"android.myCallback('" + s.get("pares") + "','" + f.get("MD") + "')\">Continue</button>"
                + "</body></html>";
        return new StubServer.Resp(200, "text/html; charset=ISO-8859-1", html.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static Object callback3d(Account a, Map<String, Object> b, String idKey) {
        Map<String, Object> s = SECURE.get(str(b, "md"));
        if (s == null || !s.get("customerId").equals(a.id) || !str(s, "pares").equals(str(b, "pares"))
                || !str(s, "id").equals(str(b, idKey))) {
            return StubServer.Resp.json(403, Json.obj("text", "Your card issuer could not confirm this payment."));
        }
        SECURE.remove(str(b, "md"));
        Map<String, Object> c = card(a, str(s, "id"));
        if (c != null) c.put("verified", true);
        if (str(s, "kind").equals("transaction")) CONFIRMED.add(a.id + ":" + str(s, "id"));
        return Json.obj("text", "Your card is confirmed.");
    }

    private static Object topUp(Account a, Map<String, Object> b) {
        if (b.containsKey("topupVoucher")) {
            String code = str(b, "topupVoucher").trim();
            for (Map<String, Object> v : list(data, "vouchers")) {
                if (str(v, "code").equalsIgnoreCase(code) && !USED_VOUCHERS.contains(a.id + ":" + code.toUpperCase())) {
                    USED_VOUCHERS.add(a.id + ":" + code.toUpperCase());
                    a.balance += num(v, "amount");
                    return Json.obj("text", "Your account is topped up with " + str(map(data, "currency"), "symbol")
                            + String.format("%.2f", num(v, "amount")) + ".", "topupAmount", num(v, "amount"));
                }
            }
            return StubServer.Resp.json(403, Json.obj("text", "This voucher code is not valid or has been used already."));
        }
        double amount = num(b, "amount");
        if (card(a, str(b, "paymentProfileId")) == null || amount <= 0) {
            return StubServer.Resp.json(422, Json.obj("text", "Please choose a card and an amount."));
        }
        String id = String.valueOf(nextId());
        if (Boolean.TRUE.equals(b.get("partialPayment"))) PARTIAL.put(a.id + ":" + id, amount);
        else a.balance += amount;
        return Json.obj("text", "Your account is topped up with " + str(map(data, "currency"), "symbol")
                + String.format("%.2f", amount) + ".", "transactionId", id);
    }

    // ---- referrals and sharing ----

    private static Object invite(Account a, Map<String, Object> b) {
        int n = 0;
        for (Map<String, Object> i : list(b, "referralInvite")) {
            String to = !str(i, "email").isEmpty() ? str(i, "email") : !str(i, "facebookEmail").isEmpty() ? str(i, "facebookEmail") : str(i, "phone");
            if (to.isEmpty()) continue;
            a.invited.add(to.toLowerCase());
            n++;
            StubServer.send(to.contains("@") ? "email" : "sms", to,
                    str(map(data, "referral"), "inviteMessage").replace("{code}", a.referralCode), a.referralCode);
        }
        a.invites += n;
        return Json.obj("text", n == 1 ? "Your invitation is sent." : "Your " + n + " invitations are sent.");
    }

    private static Object shareMessages(Account a, StubServer.Req r) {
        String link = "https://api.taxiservice.example/sharedLocation/" + r.q("key");
        String who = (a.firstName + " " + a.lastName).trim();
        String text = who + " is sharing their journey with you. Follow it here: " + link;
        List<Object> l = new ArrayList<>();
        for (String p : new String[] {"email", "sms", "facebook"}) {
            l.add(Json.obj("messageSubject", who + " shares a location", "messageText", text, "messageProtocol", p));
        }
        return Json.obj("messages", l);
    }

    private static Object share(Account a, StubServer.Req r, int bookingId) {
        Map<String, Object> b = r.json();
        String key = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        List<Object> positions = new ArrayList<>();
        positions.add(position(b));
        SHARES.put(key, Json.obj("key", key, "customerId", a.id, "bookingId", bookingId, "active", true,
                "minutesShare", (int) num(b, "minutesShare"), "positions", positions));
        return Json.obj("text", key);
    }

    private static Map<String, Object> position(Map<String, Object> b) {
        return Json.obj("latitude", num(b, "customerLocationLatitude"), "longitude", num(b, "customerLocationLongitude"),
                "precision", num(b, "customerLocationPrecision"), "ageInMillis", (long) num(b, "customerLocationAgeInMillis"),
                "received", Backend.format(StubServer.now(), DATE));
    }

    private static Object unshare(Account a, int bookingId) {
        for (Map<String, Object> s : SHARES.values()) {
            if (s.get("customerId").equals(a.id) && s.get("bookingId").equals(bookingId)) s.put("active", false);
        }
        return Json.obj("text", "Location sharing is stopped.");
    }

    @SuppressWarnings("unchecked")
    private static Object myLocation(Account a, Map<String, Object> b) {
        Map<String, Object> s = SHARES.get(str(b, "randomKey"));
        if (s == null || !s.get("customerId").equals(a.id) || !Boolean.TRUE.equals(s.get("active"))) return null;
        List<Object> positions = (List<Object>) s.get("positions");
        positions.add(position(b));
        if (positions.size() > 50) positions.remove(0);
        return Json.obj("text", "ok");
    }

    // ---- push ----

    private static Object pushToken(StubServer.Req r, Map<String, ?> b) {
        Account a = Backend.who(r);
        synchronized (Backend.class) {
            TOKENS.put(r.header("DeviceId"), Json.obj("token", String.valueOf(b.get("notificationToken")),
                    "platform", String.valueOf(b.get("platform")), "customerId", a == null ? -1 : a.id));
        }
        return Json.obj("text", "ok");
    }

    /** Links a device that has a push token to the customer who signs up or logs in on it. */
    static void linkDevice(String deviceId, Account a) {
        synchronized (Backend.class) {
            if (TOKENS.containsKey(deviceId)) map(TOKENS, deviceId).put("customerId", a.id);
        }
    }

    /** Queues for a device the booking events its customer has not been pushed yet. */
    static void queueBookingEvents(String deviceId) {
        synchronized (Backend.class) {
            Object customer = map(TOKENS, deviceId).get("customerId");
            for (Booking b : BOOKINGS) {
                int status = status(b), event = status == 2 ? 116 : status == 3 ? 150 : 0;
                if (!Integer.valueOf(b.customerId).equals(customer) || event <= b.pushedEvent) continue;
                b.pushedEvent = event;
                Map<String, String> push = new LinkedHashMap<>();
                push.put("ref", "booking-" + b.id + "-" + event);
                push.put("text", event == 116 ? "Your driver is on the way. " + str(b.driver, "firstName") + " will pick you up soon."
                        : "Thanks for travelling with us. Please rate your journey.");
                push.put("booking_id", String.valueOf(b.id));
                push.put("event_id", String.valueOf(event));
                push.put("requires_ack", "true");
                StubServer.queuePush(deviceId, push);
            }
        }
    }

    /** The push token held for a device id, or null. */
    static String token(String deviceId) {
        synchronized (Backend.class) {
            return TOKENS.containsKey(deviceId) ? str(map(TOKENS, deviceId), "token") : null;
        }
    }

    private static Object ack(String ref) {
        synchronized (ACKNOWLEDGED) {
            ACKNOWLEDGED.add(ref);
        }
        StubServer.append("acknowledged.txt", ref);
        return Json.obj("text", "ok");
    }

    // ---- companies ----

    private static Object companies(StubServer.Req r) {
        double lat = r.qd("latitude"), lng = r.qd("longitude");
        double radius = r.q("radius").isEmpty() ? 50 : r.qd("radius");
        int max = r.q("max").isEmpty() ? 10 : (int) r.qd("max");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> c : list(data, "companies")) {
            double dist = ThirdParty.km(lat, lng, num(c, "companyLatitude"), num(c, "companyLongitude"));
            if (dist > radius) continue;
            Map<String, Object> m = new LinkedHashMap<>(c);
            m.put("distance", round2(dist));
            m.put("rowFromWeb", "false");
            out.add(m);
        }
        out.sort(Comparator.comparingDouble(x -> num(x, "distance")));
        return out.isEmpty() ? null : Json.obj("company", out.subList(0, Math.min(max, out.size())));
    }

    /** Keeps a review of a company (0 to 10) and folds it into the company's average and count. */
    private static Object rateCompany(String id, Map<String, Object> req) {
        for (Map<String, Object> c : list(data, "companies")) {
            if (!str(c, "companyId").equals(id)) continue;
            double n = num(c, "numRatings"), v = num(req, "rating");
            c.put("rating", String.valueOf(Math.round((num(c, "rating") * n + v) / (n + 1) * 10) / 10.0));
            c.put("numRatings", String.valueOf((int) n + 1));
            COMPANY_RATINGS.computeIfAbsent(id, k -> new ArrayList<>()).add(0, Json.obj("rating", String.valueOf((int) v),
                    "comment", str(req, "comment"), "date", Backend.format(StubServer.now(), DATE)));
            return StubServer.Resp.json(201, Json.obj("text", "ok"));
        }
        return StubServer.Resp.json(404, Json.obj("text", "No such company"));
    }
}
