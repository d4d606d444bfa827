/*
 * Runs a loopback HTTP server that logs each request path and query, then routes it to one
 * endpoint method. Routing uses the query's type for /node.php, and for other paths the second
 * path segment, with the Base64 zone in the third, the latitude in the fourth and dates or a year
 * and month after. It returns the JSON text that method builds, 404 for a route it does not know
 * and 400 when parsing throws.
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
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the astrology web API (https://api.service.example/...), which can't be had here.
 * A small HTTP server on loopback answering the eight endpoints the app calls, in the shapes and
 * time formats its parsing code reads. Every answer is computed from the request (its date, Base64
 * time zone, place and birth date) with a plain linear model of the Moon: no real astronomy.
 * Point the app at it with the system property api.service.url = url().
 */
public final class AstrologyApi {

    static final String[] SIGNS = {"Aries", "Taurus", "Gemini", "Cancer", "Leo", "Virgo", "Libra", "Scorpio",
            "Sagittarius", "Capricorn", "Aquarius", "Pisces"};
    static final String[] STARS = {"Ashwini", "Bharani", "Krittika", "Rohini", "Mrigasira", "Ardra", "Punarvasu",
            "Pushya", "Ashlesha", "Magha", "PurvaPhalguni", "UttaraPhalguni", "Hasta", "Chitra", "Swati", "Vishakha",
            "Anuradha", "Jyeshta", "Moola", "Purvashada", "Uttarashada", "Shravana", "Dhanishta", "Shatabhisha",
            "Purvabhadra", "Uttarabhadra", "Revati"};
    static final String[] TITHIS = {"ShuklaPratipada", "ShuklaDvitiya", "ShuklaTritiya", "ShuklaChaturti",
            "ShuklaPanchami", "ShuklaShashti", "ShuklaSaptami", "ShuklaAshtami", "ShuklaNavami", "ShuklaDasami",
            "ShuklaEkadasi", "ShuklaDvadasi", "ShuklaTrayodasi", "ShuklaChaturdasi", "Paurnami", "KrishnaPratipada",
            "KrishnaDvitiya", "KrishnaTritiya", "KrishnaChaturti", "KrishnaPanchami", "KrishnaShashti",
            "KrishnaSaptami", "KrishnaAshtami", "KrishnaNavami", "KrishnaDasami", "KrishnaEkadasi", "KrishnaDvadasi",
            "KrishnaTrayodasi", "KrishnaChaturdasi", "Amavasya"};
    static final String[] PHASES = {"new-moon", "waxing-crescent", "first-quarter", "waxing-gibbous", "full-moon",
            "waning-gibbous", "last-quarter", "waning-crescent"};
    /** Hora lords in their hourly order; a day's first hora belongs to its weekday's lord. */
    static final String[] HORA_ORDER = {"Sun", "Venus", "Mercury", "Moon", "Saturn", "Jupiter", "Mars"};
    static final String[] DASA_ORDER = {"Ketu", "Venus", "Sun", "Moon", "Mars", "Rahu", "Jupiter", "Saturn", "Mercury"};
    static final String[] TRANSIT_PLANETS = {"Sun", "Moon", "Venus", "Mars", "Mercury", "Jupiter", "Saturn", "Rahu", "Ketu"};
    static final double[] TRANSIT_DAYS = {30, 2.25, 26, 45, 21, 365, 900, 540, 540};
    static final List<String> AUSPICIOUS_TITHIS = Arrays.asList("ShuklaDvitiya", "ShuklaTritiya", "ShuklaPanchami",
            "ShuklaSaptami", "ShuklaDasami", "ShuklaEkadasi", "ShuklaTrayodasi", "KrishnaDvitiya", "KrishnaPanchami");
    static final Map<String, String> FESTIVALS = new HashMap<String, String>() {{
        put("ShuklaEkadasi", "Vaikunta Ekadasi");
        put("KrishnaEkadasi", "Ekadasi Vratam");
        put("Paurnami", "Pournami Pooja");
        put("Amavasya", "Amavasya Tarpanam");
        put("KrishnaChaturti", "Sankatahara Chaturthi");
    }};

    /** The model's reference new moon, and the daily motions of the Moon and of the Sun-Moon angle. */
    static final long EPOCH = Instant.parse("2000-01-06T18:14:00Z").toEpochMilli();
    static final double MOON_AT_EPOCH = 255.0;
    static final double MOON_PER_DAY = 13.176358;
    static final double ELONGATION_PER_DAY = 12.190749;
    static final double DAY = 86400000.0;
    /** Spans are found from a moment a minute past the previous one's end. */
    static final long MINUTE = 60000;

    static final DateTimeFormatter ZONED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    static final DateTimeFormatter PLAIN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter OFFSET = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx");

    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private AstrologyApi(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on a free loopback port. */
    public static AstrologyApi start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AstrologyApi api = new AstrologyApi(server);
        server.createContext("/", api::handle);
        server.start();
        return api;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The paths (with queries) requested so far. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(query == null ? uri : uri + "?" + query);
        String body;
        int status = 200;
        try {
            body = answer(uri, query);
        } catch (RuntimeException | JSONException e) {
            body = "{\"error\":\"" + e + "\"}";
            status = 400;
        }
        if (body == null) {
            body = "{\"error\":\"not found\"}";
            status = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    String answer(String path, String rawQuery) throws JSONException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String[] p = path.split("/");
        if (path.equals("/node.php")) {
            if ("festivals_yearly".equals(query.get("type"))) {
                return festivals(zone(query.get("timezone")), Integer.parseInt(query.get("year")));
            }
            if ("daily_horoscope".equals(query.get("type"))) {
                ZoneId zone = zone(query.get("timezone"));
                return horoscope(query.get("sign"), LocalDateTime.parse(query.get("date")).atZone(zone));
            }
            return null;
        }
        if (p.length < 6 || !p[1].equals("node")) return null;
        ZoneId zone = zone(p[3]);
        double lat = Double.parseDouble(p[4]);
        switch (p[2]) {
            case "newpanchangam":
                return panchangam(LocalDateTime.parse(p[6]).atZone(zone), lat);
            case "moonphase":
                return moonphases(zone, Integer.parseInt(p[6]), Integer.parseInt(p[7]));
            case "chandrastama":
                return chandrashtama(zone, Integer.parseInt(p[6]));
            case "ad":
                return auspiciousDays(zone, lat, Integer.parseInt(p[6]), Integer.parseInt(p[7]));
            case "dasabhuktiprediction":
                return dasaBhukti(LocalDateTime.parse(p[6]).atZone(zone),
                        LocalDateTime.parse(query.get("date")).atZone(zone));
            case "transitreport":
                return transits(LocalDateTime.parse(p[6]).atZone(zone), ZonedDateTime.now(zone));
        }
        return null;
    }

    static ZoneId zone(String base64) {
        return ZoneId.of(new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8));
    }

    // ---- the model: the Moon's longitude and the Sun-Moon angle grow linearly with time ----

    static double moon(long millis) {
        return mod(MOON_AT_EPOCH + MOON_PER_DAY * (millis - EPOCH) / DAY, 360);
    }

    static double elongation(long millis) {
        return mod(ELONGATION_PER_DAY * (millis - EPOCH) / DAY, 360);
    }

    static double mod(double value, double by) {
        return ((value % by) + by) % by;
    }

    /** The span [start, end), to the minute, of the arc of the given width in which an angle moving at rate lies at millis. */
    static long[] span(double angle, double width, double perDay, long millis) {
        // With these fixed rates every nakshatra span lasts about 24 h 17 min (13.33 degrees at
        // 13.176 a day) and every tithi about 23 h 37 min (12 degrees at 12.19 a day), while real
        // ones vary by hours as the Moon's speed changes.
        double start = millis - angle % width / perDay * DAY;
        double end = start + width / perDay * DAY;
        return new long[]{Math.round(start / MINUTE) * MINUTE, Math.round(end / MINUTE) * MINUTE};
    }

    static int star(long millis) {
        return (int) (moon(millis) / (360.0 / 27));
    }

    static long[] starSpan(long millis) {
        return span(moon(millis), 360.0 / 27, MOON_PER_DAY, millis);
    }

    static int tithi(long millis) {
        return (int) (elongation(millis) / 12);
    }

    static long[] tithiSpan(long millis) {
        return span(elongation(millis), 12, ELONGATION_PER_DAY, millis);
    }

    static String phase(int tithi) {
        return PHASES[(int) (mod(tithi * 12 + 6 + 22.5, 360) / 45)];
    }

    static String zoned(long millis, ZoneId zone) {
        return Instant.ofEpochMilli(millis).atZone(zone).format(ZONED);
    }

    /** Sunrise of a day at the place: 06:00 plus a minute per degree of latitude. */
    static ZonedDateTime sunrise(LocalDate day, ZoneId zone, double lat) {
        return day.atTime(LocalTime.of(6, 0)).plusMinutes((long) Math.abs(lat)).atZone(zone);
    }

    // ---- the endpoints ----

    static String panchangam(ZonedDateTime now, double lat) throws JSONException {
        ZoneId zone = now.getZone();
        LocalDate day = now.toLocalDate();
        if (now.isBefore(sunrise(day, zone, lat))) day = day.minusDays(1);
        long rise = sunrise(day, zone, lat).toInstant().toEpochMilli();
        long nextRise = sunrise(day.plusDays(1), zone, lat).toInstant().toEpochMilli();
        long hora = (nextRise - rise) / 24;
        long dayPart = (nextRise - rise) / 16;
        // Sunset is put exactly halfway between the two sunrises, so day and night always get the
        // same length here, which real sunsets give only near the equinoxes.
        long set = rise + dayPart * 8;
        int weekday = day.getDayOfWeek().getValue() % 7;
        JSONObject answer = new JSONObject();
        answer.put("SunriseTime", zoned(rise, zone));
        answer.put("NextSunriseTime", zoned(nextRise, zone));
        answer.put("SunsetTime", zoned(set, zone));

        JSONArray horas = new JSONArray();
        int lord = Arrays.asList(HORA_ORDER).indexOf(new String[]{"Sun", "Moon", "Mars", "Mercury", "Jupiter", "Venus", "Saturn"}[weekday]);
        // the day's 24 horas and the next day's first
        for (int i = 0; i < 25; i++) {
            horas.put(new JSONObject().put("HoraName", HORA_ORDER[(lord + i) % 7])
                    .put("StartTime", zoned(rise + i * hora, zone)).put("EndTime", zoned(rise + (i + 1) * hora, zone)));
        }
        answer.put("Horas", horas);

        // Rahu (danger), Yama (poison) and Gulika (good) periods: one of the eight parts of the day.
        int rahu = new int[]{7, 1, 6, 4, 5, 3, 2}[weekday];
        int yama = new int[]{4, 3, 2, 1, 0, 6, 5}[weekday];
        int gulika = new int[]{6, 5, 4, 3, 2, 1, 0}[weekday];
        answer.put("specialKalas", new JSONObject()
                .put("GoodTimeStart", zoned(rise + gulika * dayPart, zone)).put("GoodTimeEnd", zoned(rise + (gulika + 1) * dayPart, zone))
                .put("PoisonTimeStart", zoned(rise + yama * dayPart, zone)).put("PoisonTimeEnd", zoned(rise + (yama + 1) * dayPart, zone))
                .put("DangerTimeStart", zoned(rise + rahu * dayPart, zone)).put("DangerTimeEnd", zoned(rise + (rahu + 1) * dayPart, zone)));

        String[] gowri = {"Worst", "Bad", "Good", "Poor", "Excellent", "Best"};
        JSONArray dayTimes = new JSONArray();
        JSONArray nightTimes = new JSONArray();
        for (int i = 0; i < 6; i++) {
            String name = gowri[(i + weekday) % 6];
            String quality = name.equals("Good") ? "Best" : name.equals("Worst") || name.equals("Bad") ? "Bad" : name.equals("Poor") ? "Poor" : "Good";
            long slot = (set - rise) / 6;
            dayTimes.put(new JSONObject().put("Name", name).put("Quality", quality)
                    .put("StartTime", zoned(rise + i * slot, zone)).put("EndTime", zoned(rise + (i + 1) * slot, zone)));
            nightTimes.put(new JSONObject().put("Name", name).put("Quality", quality)
                    .put("StartTime", zoned(set + i * slot, zone)).put("EndTime", zoned(set + (i + 1) * slot, zone)));
        }
        answer.put("GowriTimes", new JSONObject().put("DayTimes", dayTimes).put("NightTimes", nightTimes));

        long at = now.toInstant().toEpochMilli();
        long[] star = starSpan(at);
        long[] nextStar = starSpan(star[1] + MINUTE);
        long[] nextToNextStar = starSpan(nextStar[1] + MINUTE);
        answer.put("nakshatra", new JSONObject()
                .put("NakshatraName", STARS[star(at)]).put("NakshatraEnd", zoned(star[1], zone))
                .put("NextNakshatraName", STARS[star(star[1] + MINUTE)]).put("NextNakshatraEnd", zoned(nextStar[1], zone))
                .put("NextToNextNakshatraName", STARS[star(nextStar[1] + MINUTE)]).put("NextToNextNakshatraEnd", zoned(nextToNextStar[1], zone)));
        long[] tithi = tithiSpan(at);
        long[] nextTithi = tithiSpan(tithi[1] + MINUTE);
        long[] nextToNextTithi = tithiSpan(nextTithi[1] + MINUTE);
        answer.put("tithi", new JSONObject()
                .put("TithiName", TITHIS[tithi(at)]).put("TithiEnd", zoned(tithi[1], zone))
                .put("NextTithiName", TITHIS[tithi(tithi[1] + MINUTE)]).put("NextTithiEnd", zoned(nextTithi[1], zone))
                .put("NextToNextTithiName", TITHIS[tithi(nextTithi[1] + MINUTE)]).put("NextToNextTithiEnd", zoned(nextToNextTithi[1], zone)));

        answer.put("PositionList", new JSONArray()
                .put(new JSONObject().put("PlanetPlanetName", "Sun").put("LongitudeCalculations",
                        new JSONObject().put("LongitudeValue", mod(moon(at) - elongation(at), 360))))
                .put(new JSONObject().put("PlanetPlanetName", "Moon").put("LongitudeCalculations",
                        new JSONObject().put("LongitudeValue", moon(at)))));
        return answer.toString();
    }

    static String moonphases(ZoneId zone, int year, int month) throws JSONException {
        long monthStart = LocalDate.of(year, month, 1).atStartOfDay(zone).toInstant().toEpochMilli();
        long monthEnd = LocalDate.of(year, month, 1).plusMonths(1).atStartOfDay(zone).toInstant().toEpochMilli();
        JSONArray tithis = new JSONArray();
        // the month's tithis and the first of the next month
        for (long[] span = tithiSpan(monthStart), last = null; last == null || last[0] < monthEnd; last = span, span = tithiSpan(span[1] + MINUTE)) {
            int tithi = tithi(span[0] + MINUTE);
            tithis.put(new JSONObject().put("tithiName", TITHIS[tithi]).put("moonPhase", phase(tithi))
                    .put("startDate", zoned(span[0], zone)).put("endDate", zoned(span[1], zone))
                    .put("tithiDate", Instant.ofEpochMilli(span[0]).atZone(zone).toLocalDate().atStartOfDay().format(ZONED)));
        }
        return new JSONObject().put("Moonphase", tithis).toString();
    }

    /** Every day of the year with its tithi at sunrise, and a festival on the tithis that have one. */
    static String festivals(ZoneId zone, int year) throws JSONException {
        JSONArray days = new JSONArray();
        int id = 0;
        for (LocalDate day = LocalDate.of(year, 1, 1); day.getYear() == year; day = day.plusDays(1)) {
            String tithi = TITHIS[tithi(day.atTime(6, 0).atZone(zone).toInstant().toEpochMilli())];
            JSONArray events = new JSONArray();
            events.put(new JSONObject().put("Id", ++id).put("EntryType", 1).put("EventName", tithi)
                    .put("Description", tithi.replaceAll("(?<=[a-z])(?=[A-Z])", " ")));
            String festival = FESTIVALS.get(tithi);
            if (festival != null) {
                events.put(new JSONObject().put("Id", ++id).put("EntryType", 2).put("EventName", festival)
                        .put("Description", festival)
                        .put("url", "festivals/" + festival.toLowerCase().replace(' ', '-')));
            }
            days.put(new JSONObject().put("CurrentDate", day.toString()).put("Events", events));
        }
        return days.toString();
    }

    static String horoscope(String sign, ZonedDateTime now) throws JSONException {
        int signIndex = Arrays.asList(SIGNS).indexOf(sign);
        if (signIndex < 0) throw new IllegalArgumentException("unknown sign " + sign);
        String[] outlooks = {"Health is bound to improve", "Avoid worry and anxiety", "Good news from relatives",
                "Finances need care", "Travel brings gains", "Defeat over challenging opponents"};
        String[] days = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
        JSONArray answer = new JSONArray();
        for (int i = 0; i < 2; i++) {
            LocalDate day = now.toLocalDate().plusDays(i);
            int pick = signIndex + day.getDayOfYear();
            String text = sign + ": " + outlooks[pick % outlooks.length] + " - " + outlooks[(pick + 3) % outlooks.length]
                    + "\n<br><b>LUCKY DAYS</b> : " + days[pick % 7] + "\n<b>LUCKY NUMBERS</b> : " + (pick % 9 + 1);
            answer.put(new JSONObject().put("sno", String.valueOf(i + 1)).put("Rashi", sign.toUpperCase())
                    .put("StartDate", day.atStartOfDay().format(PLAIN)).put("EndDate", day.atTime(23, 59, 59).format(PLAIN))
                    .put("prediction_general", text));
        }
        return answer.toString();
    }

    /**
     * For each sign, the spans of the year in which the Moon stands in the 17th star from each of
     * that sign's stars: the chandrashtama of people born under that star.
     */
    static String chandrashtama(ZoneId zone, int year) throws JSONException {
        long yearStart = LocalDate.of(year, 1, 1).atStartOfDay(zone).toInstant().toEpochMilli();
        long yearEnd = LocalDate.of(year + 1, 1, 1).atStartOfDay(zone).toInstant().toEpochMilli();
        List<long[]> spans = new ArrayList<>();
        // the year's spans, and a month into the next
        for (long[] span = starSpan(yearStart); span[0] < yearEnd + 28 * 86400000L; span = starSpan(span[1] + MINUTE)) spans.add(span);
        JSONArray answer = new JSONArray();
        for (int sign = 0; sign < 12; sign++) {
            JSONArray stars = new JSONArray();
            for (long[] span : spans) {
                int birthStar = (star(span[0] + MINUTE) + 27 - 16) % 27;
                if (birthStar >= (int) (sign * 30 / (360.0 / 27)) && birthStar <= (int) ((sign * 30 + 29.99) / (360.0 / 27))) {
                    stars.put(new JSONObject().put("nkt", birthStar + 1).put("nakshatra", STARS[birthStar])
                            .put("startDate", zoned(span[0], zone)).put("endDate", zoned(span[1], zone)));
                }
            }
            answer.put(new JSONObject().put("sng", sign + 1).put("sign", SIGNS[sign]).put("nakshatras", stars));
        }
        return answer.toString();
    }

    static String auspiciousDays(ZoneId zone, double lat, int year, int month) {
        JSONArray answer = new JSONArray();
        for (LocalDate day = LocalDate.of(year, month, 1); day.getMonthValue() == month; day = day.plusDays(1)) {
            if (AUSPICIOUS_TITHIS.contains(TITHIS[tithi(sunrise(day, zone, lat).toInstant().toEpochMilli())])) {
                answer.put(day.toString());
            }
        }
        return answer.toString();
    }

    /**
     * Dasas of 360 days, each of nine Bhuktis of 40 days, counted from the birth moment; the first
     * Dasa's lord follows the birth star.
     */
    static String dasaBhukti(ZonedDateTime birth, ZonedDateTime date) throws JSONException {
        long born = birth.toInstant().toEpochMilli();
        long elapsed = date.toInstant().toEpochMilli() - born;
        // Every dasa lasts 360 days and every bhukti 40 here, whereas the Vimshottari dasas, whose
        // lord order DASA_ORDER follows, last from 6 to 20 years.
        long dasaLength = 360L * 86400000L;
        long bhuktiLength = dasaLength / 9;
        long dasa = Math.floorDiv(elapsed, dasaLength);
        long dasaStart = born + dasa * dasaLength;
        long bhukti = (date.toInstant().toEpochMilli() - dasaStart) / bhuktiLength;
        long bhuktiStart = dasaStart + bhukti * bhuktiLength;
        int dasaLord = (int) ((star(born) + dasa) % 9);
        int bhuktiLord = (int) ((dasaLord + bhukti) % 9);
        ZoneId zone = birth.getZone();
        return new JSONObject()
                .put("Dasa", period(DASA_ORDER[dasaLord], dasaStart, dasaStart + dasaLength, zone))
                .put("Bhukti", period(DASA_ORDER[bhuktiLord], bhuktiStart, bhuktiStart + bhuktiLength, zone))
                .put("Prediction", DASA_ORDER[dasaLord] + " Dasa, " + DASA_ORDER[bhuktiLord] + " Bhukti")
                .toString();
    }

    private static JSONObject period(String planet, long start, long end, ZoneId zone) throws JSONException {
        return new JSONObject().put("Planet", planet)
                .put("StartDate", Instant.ofEpochMilli(start).atZone(zone).format(OFFSET))
                .put("EndDate", Instant.ofEpochMilli(end).atZone(zone).format(OFFSET));
    }

    /** Each planet's transit in progress and its next one, with periods counted from the birth moment. */
    static String transits(ZonedDateTime birth, ZonedDateTime now) throws JSONException {
        long born = birth.toInstant().toEpochMilli();
        int birthSign = (int) (moon(born) / 30);
        JSONArray answer = new JSONArray();
        for (int p = 0; p < TRANSIT_PLANETS.length; p++) {
            long length = Math.round(TRANSIT_DAYS[p] * DAY);
            long current = Math.floorDiv(now.toInstant().toEpochMilli() - born, length);
            for (long k = current; k <= current + 1; k++) {
                // Transit boundaries fall at whole multiples of the planet's period after the
                // birth moment, while real transits begin when the planet itself enters a new
                // sign.
                long start = born + k * length;
                int house = (int) mod(k + birthSign + p, 12) + 1;
                String ordinal = house + (house == 1 ? "st" : house == 2 ? "nd" : house == 3 ? "rd" : "th");
                answer.put(new JSONObject()
                        .put("NatalReport", new JSONObject().put("CodeDescription",
                                TRANSIT_PLANETS[p] + " transits the " + ordinal + " house from your Moon"))
                        .put("TransitStartDate", zoned(start, now.getZone()))
                        .put("TransitEndDate", zoned(start + length, now.getZone())));
            }
        }
        return answer.toString();
    }
}
