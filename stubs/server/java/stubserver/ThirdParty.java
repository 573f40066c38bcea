/*
 * Stand-in for third-party web services the app calls: Google's geocoding, place text search,
 * place details, directions and distance matrix (maps.googleapis.com, maps.google.com), the UK
 * postcode lookup (lookup.postcodes.example), the Slack webhook (hooks.slack.com) and Twitter's
 * OAuth and status update (api.twitter.com). Lookups run over the gazetteer file; distances are
 * great-circle distances, durations come from a fixed speed, routes are straight lines.
 */
package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class ThirdParty {

    /** One gazetteer entry. */
    static final class Place {
        int id;
        String name, category, number, street, postcode, town;
        double lat, lng;
        String words;

        String label() {
            return name.isEmpty() ? (number + " " + street).trim() : name;
        }

        String address() {
            String a = (number + " " + street).trim() + ", " + town + " " + postcode + ", United Kingdom";
            return name.isEmpty() ? a : name + ", " + a;
        }
    }

    static final List<Place> PLACES = new ArrayList<>();
    private static final Map<String, String> TWEETS = new HashMap<>();

    private ThirdParty() {
    }

    static void register(File gazetteer) throws Exception {
        for (String line : Files.readAllLines(gazetteer.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.trim().isEmpty()) continue;
            String[] c = line.split("\\|", -1);
            Place p = new Place();
            p.id = Integer.parseInt(c[0]);
            p.name = c[1];
            p.category = c[2];
            p.number = c[3];
            p.street = c[4];
            p.postcode = c[5];
            p.town = c[6];
            p.lat = Double.parseDouble(c[7]);
            p.lng = Double.parseDouble(c[8]);
            p.words = " " + norm(String.join(" ", p.name, p.category, p.number, p.street, p.postcode,
                    p.postcode.replace(" ", ""), p.town, "united kingdom uk gb england")) + " ";
            PLACES.add(p);
        }
        StubServer.route("GET", "maps/api/geocode/json", ThirdParty::geocode);
        StubServer.route("GET", "maps/api/place/textsearch/json", ThirdParty::textSearch);
        StubServer.route("GET", "maps/api/place/details/json", ThirdParty::details);
        StubServer.route("GET", "maps/api/directions/json", ThirdParty::directions);
        StubServer.route("GET", "maps/api/distancematrix/json", ThirdParty::matrix);
        StubServer.route("GET", "service/postcode", ThirdParty::postcode);
        // Any webhook path is accepted here and the body is only appended to slack.txt, so every
        // post answers 200 "ok"; Slack itself rejects a webhook URL it does not know.
        StubServer.route("POST", "services/*/*/*", r -> {
            StubServer.append("slack.txt", r.body);
            return new StubServer.Resp(200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        });
        // Only the presence of the configured consumer key in the Authorization header is checked
        // here; Twitter also verifies the OAuth signature, timestamp and nonce, none of which this
        // route looks at.
        StubServer.route("POST", "oauth/request_token", r -> r.header("Authorization").contains("oauth_consumer_key=\""
                + twitterKey() + "\"") ? oauth("oauth_callback_confirmed=true") : StubServer.Resp.json(401,
                Json.obj("errors", List.of(Json.obj("code", 32, "message", "Could not authenticate you.")))));
        // The authorize page here asks for no sign-in or consent and already carries a fresh
        // verifier in its link, unlike Twitter, which shows its login and consent page first.
        StubServer.route("GET", "oauth/authorize", r -> {
            StubServer.Resp resp = new StubServer.Resp(200, "text/html", ("<html><body><a href=\"oauth://rideshare.example?oauth_token="
                    + r.q("oauth_token") + "&oauth_verifier=" + UUID.randomUUID() + "\">Authorize app</a></body></html>").getBytes(StandardCharsets.UTF_8));
            return resp;
        });
        // The token exchange here checks neither the request token nor the verifier and always
        // answers with the same user id and screen name, whereas Twitter rejects a token or
        // verifier it did not issue.
        StubServer.route("POST", "oauth/access_token", r -> oauth("user_id=1001&screen_name=rider"));
        StubServer.route("POST", "1.1/statuses/update.json", ThirdParty::tweet);
        StubServer.route("GET", "*/me", ThirdParty::facebookMe);
        StubServer.route("GET", "*/me/friends", ThirdParty::facebookFriends);
        StubServer.route("GET", "me", ThirdParty::facebookMe);
    }

    /** The app's Twitter consumer key, from the configuration the backend hands out. */
    private static String twitterKey() {
        Map<String, Object> c = Backend.configEntry("twitter_consumer_key");
        return c == null ? "" : Backend.str(c, "valueText");
    }

    /** Facebook Graph /me for the access token of one of the data file's Facebook test users. */
    private static Object facebookMe(StubServer.Req r) {
        for (Map<String, Object> u : Backend.list(Backend.data(), "facebookTestUsers")) {
            if (Backend.str(u, "token").equals(r.q("access_token"))) return Backend.without(u, "token");
        }
        return StubServer.Resp.json(400, Json.obj("error", Json.obj("message", "Invalid OAuth access token.",
                "type", "OAuthException", "code", 190)));
    }

    /** Facebook Graph /me/friends: the data file's Facebook test users are each other's friends. */
    @SuppressWarnings("unchecked")
    private static Object facebookFriends(StubServer.Req r) {
        Object me = facebookMe(r);
        if (me instanceof StubServer.Resp) return me;
        List<Object> friends = new ArrayList<>();
        for (Map<String, Object> u : Backend.list(Backend.data(), "facebookTestUsers")) {
            if (!Backend.str(u, "id").equals(Backend.str((Map<String, Object>) me, "id"))) {
                friends.add(Json.obj("name", Backend.str(u, "name"), "id", Backend.str(u, "id")));
            }
        }
        return Json.obj("data", friends, "summary", Json.obj("total_count", friends.size()));
    }

    /** Words of a text, lower case, without punctuation. */
    static String norm(String s) {
        return s.toLowerCase(Locale.ROOT).replace("'", "").replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** Places whose words start with every word of the query (empty query: none). */
    static List<Place> search(String query) {
        List<Place> out = new ArrayList<>();
        String[] q = norm(query).split(" ");
        if (q[0].isEmpty()) return out;
        for (Place p : PLACES) {
            boolean all = true;
            for (String w : q) all &= p.words.contains(" " + w);
            if (all) out.add(p);
        }
        return out;
    }

    static Place nearest(double lat, double lng) {
        return Collections.min(PLACES, Comparator.comparingDouble(p -> km(lat, lng, p.lat, p.lng)));
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static Map<String, Object> latLng(double lat, double lng) {
        return Json.obj("lat", lat, "lng", lng);
    }

    private static Map<String, Object> component(String longName, String shortName, String... types) {
        return Json.obj("long_name", longName, "short_name", shortName, "types", List.of((Object[]) types));
    }

    /** A Google geocoding / place result for a gazetteer entry. */
    private static Map<String, Object> result(Place p) {
        List<Object> comps = new ArrayList<>();
        if (!p.number.isEmpty()) comps.add(component(p.number, p.number, "street_number"));
        comps.add(component(p.street, p.street, "route"));
        if (!p.name.isEmpty()) comps.add(component(p.name, p.name, "establishment", "point_of_interest"));
        comps.add(component(p.town, p.town, "postal_town"));
        // Every result gets "Greater London" as its county-level component and ROOFTOP as its
        // location type, whatever its coordinates; Google works out both for each address.
        comps.add(component("Greater London", "Greater London", "administrative_area_level_2", "political"));
        comps.add(component("United Kingdom", "GB", "country", "political"));
        comps.add(component(p.postcode, p.postcode, "postal_code"));
        return Json.obj("address_components", comps, "formatted_address", p.address(), "name", p.label(),
                "geometry", Json.obj("location", latLng(p.lat, p.lng), "location_type", "ROOFTOP"),
                "place_id", "gaz-" + p.id,
                "types", p.name.isEmpty() ? List.of("street_address") : List.of("point_of_interest", "establishment"));
    }

    private static Map<String, Object> results(List<Place> found) {
        List<Object> l = new ArrayList<>();
        for (Place p : found.subList(0, Math.min(10, found.size()))) l.add(result(p));
        return Json.obj("results", l, "status", l.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    private static Object geocode(StubServer.Req r) {
        double[] at = point(r.q("latlng"));
        if (at != null) {
            Place p = nearest(at[0], at[1]);
            // the gazetteer knows one city: a point far from all of it has no address
            return results(km(at[0], at[1], p.lat, p.lng) > 20 ? List.of() : List.of(p));
        }
        return results(search(r.q("address")));
    }

    private static Object textSearch(StubServer.Req r) {
        List<Place> found = search(r.q("query"));
        double[] at = point(r.q("location"));
        if (at != null) {
            double radiusKm = r.q("radius").isEmpty() ? 50 : r.qd("radius") / 1000;
            found.removeIf(p -> km(at[0], at[1], p.lat, p.lng) > radiusKm);
            found.sort(Comparator.comparingDouble(p -> km(at[0], at[1], p.lat, p.lng)));
        }
        return results(found);
    }

    private static Object details(StubServer.Req r) {
        for (Place p : PLACES) {
            if (("gaz-" + p.id).equals(r.q("placeid"))) return Json.obj("result", result(p), "status", "OK");
        }
        return Json.obj("status", "NOT_FOUND");
    }

    /** "lat,lng" as two numbers, else null. */
    static double[] point(String s) {
        String[] p = s.split(",");
        try {
            return p.length == 2 ? new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A coordinate pair or the first gazetteer match of an address. */
    private static double[] locate(String s) {
        double[] at = point(s);
        if (at != null) return at;
        List<Place> found = search(s);
        return found.isEmpty() ? null : new double[] {found.get(0).lat, found.get(0).lng};
    }

    /** Seconds to drive a distance at the fixed speed (speedKmh of the backend data file). */
    static long seconds(double km) {
        return Math.round(km / Backend.num(Backend.data(), "speedKmh") * 3600);
    }

    private static Map<String, Object> distance(double km) {
        long m = Math.round(km * 1000);
        return Json.obj("text", m < 1000 ? m + " m" : String.format(Locale.ROOT, "%.1f km", km), "value", m);
    }

    private static Map<String, Object> duration(long s) {
        long min = Math.max(1, (s + 59) / 60), h = min / 60;
        String mins = (min % 60) + ((min % 60) == 1 ? " min" : " mins");
        String text = h == 0 ? mins : h + (h == 1 ? " hour " : " hours ") + mins;
        return Json.obj("text", text, "value", s);
    }

    /**
     * The mode, waypoints and alternatives parameters are ignored here, so every answer is one
     * DRIVING route with a single leg and a single step, whereas Google's Directions API honours
     * those parameters.
     */
    private static Object directions(StubServer.Req r) {
        double[] a = locate(r.q("origin")), b = locate(r.q("destination"));
        if (a == null || b == null) return Json.obj("routes", List.of(), "status", "NOT_FOUND");
        double km = km(a[0], a[1], b[0], b[1]);
        Map<String, Object> dist = distance(km), dur = duration(seconds(km));
        Map<String, Object> start = latLng(a[0], a[1]), end = latLng(b[0], b[1]);
        String poly = polyline(a, b);
        Map<String, Object> step = Json.obj("distance", dist, "duration", dur, "start_location", start,
                "end_location", end, "polyline", Json.obj("points", poly), "travel_mode", "DRIVING");
        Map<String, Object> leg = Json.obj("distance", dist, "duration", dur, "start_location", start, "end_location", end,
                "start_address", nearest(a[0], a[1]).address(), "end_address", nearest(b[0], b[1]).address(), "steps", List.of(step));
        Map<String, Object> bounds = Json.obj("northeast", latLng(Math.max(a[0], b[0]), Math.max(a[1], b[1])),
                "southwest", latLng(Math.min(a[0], b[0]), Math.min(a[1], b[1])));
        return Json.obj("routes", List.of(Json.obj("summary", "Direct", "legs", List.of(leg), "bounds", bounds,
                "overview_polyline", Json.obj("points", poly))), "status", "OK");
    }

    private static Object matrix(StubServer.Req r) {
        List<Object> rows = new ArrayList<>(), origins = new ArrayList<>(), dests = new ArrayList<>();
        // Origin and destination addresses are echoed back exactly as sent, while Google's
        // Distance Matrix returns the formatted addresses it geocoded them to.
        String[] os = r.q("origins").split("\\|"), ds = r.q("destinations").split("\\|");
        for (String d : ds) dests.add(d);
        for (String o : os) {
            origins.add(o);
            List<Object> elements = new ArrayList<>();
            double[] a = locate(o);
            for (String d : ds) {
                double[] b = locate(d);
                if (a == null || b == null) {
                    elements.add(Json.obj("status", "NOT_FOUND"));
                    continue;
                }
                double km = km(a[0], a[1], b[0], b[1]);
                elements.add(Json.obj("distance", distance(km), "duration", duration(seconds(km)), "status", "OK"));
            }
            rows.add(Json.obj("elements", elements));
        }
        return Json.obj("origin_addresses", origins, "destination_addresses", dests, "rows", rows, "status", "OK");
    }

    /** Google's encoded polyline of the straight line between two points. */
    static String polyline(double[]... pts) {
        StringBuilder b = new StringBuilder();
        long pLat = 0, pLng = 0;
        for (double[] p : pts) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(b, lat - pLat);
            encode(b, lng - pLng);
            pLat = lat;
            pLng = lng;
        }
        return b.toString();
    }

    private static void encode(StringBuilder b, long v) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            b.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        b.append((char) (v + 63));
    }

    private static Object postcode(StubServer.Req r) {
        String want = r.q("search").replace(" ", "").toUpperCase(Locale.ROOT);
        List<Object> premises = new ArrayList<>();
        Place first = null;
        for (Place p : PLACES) {
            if (!p.postcode.replace(" ", "").equals(want)) continue;
            if (first == null) first = p;
            premises.add(Json.obj("org", p.name, "building", "", "number", p.number));
        }
        if (first == null) return Json.obj("ok", false);
        return Json.obj("ok", true, "data", Json.obj("address_1", first.street, "town", first.town,
                "postcode", first.postcode, "premise_data", premises));
    }

    private static StubServer.Resp oauth(String extra) {
        String body = "oauth_token=" + UUID.randomUUID() + "&oauth_token_secret=" + UUID.randomUUID() + "&" + extra;
        return new StubServer.Resp(200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Twitter's statuses/update: the status object, or 403 code 187 for a repeated text. */
    private static Object tweet(StubServer.Req r) {
        // No OAuth Authorization header is checked here, unlike Twitter, which rejects an unsigned
        // update, and every status is attributed to the same fixed user whoever posts it.
        String text = StubServer.form(r.body).getOrDefault("status", r.q("status"));
        synchronized (TWEETS) {
            if (TWEETS.containsValue(text)) {
                return StubServer.Resp.json(403, Json.obj("errors", List.of(Json.obj("code", 187, "message", "Status is a duplicate."))));
            }
            String id = String.valueOf(1000000 + TWEETS.size());
            TWEETS.put(id, text);
            SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
            return Json.obj("id", Long.parseLong(id), "id_str", id, "text", text, "created_at", f.format(new Date()),
                    "user", Json.obj("id", 1001, "id_str", "1001", "name", "Rider", "screen_name", "rider",
                            "created_at", f.format(new Date())));
        }
    }
}
