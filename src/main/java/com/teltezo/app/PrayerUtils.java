/*
 * Computes daily prayer times from the sun's position for a place, date and method id. It also
 * reads timings and fields out of JSON text by plain string scanning, picks a method id from a
 * method string or a country and city, finds the next prayer after a given instant in a time zone,
 * and formats clock times and Arabic durations. The static maps are filled once by the static
 * block. countryMethods is filled through registerCountry, which stores keys in normalizeKey form.
 * getCalculationMethod looks countries up with the same normalization, so a lookup only hits when
 * both sides normalize to the same text.
 */
package com.teltezo.app;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public abstract class PrayerUtils {
    /**
     * getNextPrayer scans prayers in this order. Sunrise is not listed, so it is never returned as
     * the next prayer.
     */
    public static final String[] prayerKeys = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};

    /**
     * Arabic display texts keyed by the same English prayer keys used in prayerKeys and in the
     * maps returned by calculatePrayerTimes and parseTimings.
     */
    public static final LinkedHashMap<String, String> adhanTexts = new LinkedHashMap<>();
    public static final LinkedHashMap<String, String> prayerNamesArabic = new LinkedHashMap<>();
    /**
     * Keys are normalizeKey output, and insertion order follows registration. A second
     * registration of a name that normalizes to an existing key replaces its method.
     */
    public static final LinkedHashMap<String, Integer> countryMethods = new LinkedHashMap<>();

    static {
        adhanTexts.put("Fajr", "أذان الفجر");
        adhanTexts.put("Dhuhr", "أذان الظهر");
        adhanTexts.put("Asr", "أذان العصر");
        adhanTexts.put("Maghrib", "أذان المغرب");
        adhanTexts.put("Isha", "أذان العشاء");

        prayerNamesArabic.put("Fajr", "الفجر");
        prayerNamesArabic.put("Dhuhr", "الظهر");
        prayerNamesArabic.put("Asr", "العصر");
        prayerNamesArabic.put("Maghrib", "المغرب");
        prayerNamesArabic.put("Isha", "العشاء");

        // Default calculation method per country name (Arabic and English)
        registerCountry(5, "مصر");
        registerCountry(4, "السعودية");
        registerCountry(23, "الأردن");
        registerCountry(3, "فلسطين");
        registerCountry(3, "لبنان");
        registerCountry(3, "سوريا");
        registerCountry(3, "العراق");
        registerCountry(3, "اليمن");
        registerCountry(16, "الإمارات");
        registerCountry(10, "قطر");
        registerCountry(8, "البحرين");
        registerCountry(9, "الكويت");
        // normalizeKey strips the diacritic mark in this name, so user input spelled with or
        // without it finds the same entry.
        registerCountry(8, "عُمان");
        registerCountry(3, "ليبيا");
        registerCountry(18, "تونس");
        registerCountry(19, "الجزائر");
        registerCountry(21, "المغرب");
        registerCountry(3, "موريتانيا");
        registerCountry(3, "السودان");
        registerCountry(3, "الصومال");
        registerCountry(3, "جيبوتي");
        registerCountry(3, "جزر القمر");
        registerCountry(13, "تركيا");
        registerCountry(20, "إندونيسيا");
        registerCountry(17, "ماليزيا");
        registerCountry(1, "باكستان");
        registerCountry(1, "الهند");
        registerCountry(1, "بنغلاديش");
        registerCountry(3, "نيجيريا");
        registerCountry(3, "السنغال");
        registerCountry(3, "مالي");
        registerCountry(3, "النيجر");
        registerCountry(3, "تشاد");
        registerCountry(3, "إثيوبيا");
        registerCountry(3, "كينيا");
        registerCountry(3, "تنزانيا");
        registerCountry(3, "أوغندا");
        registerCountry(2, "أمريكا");
        registerCountry(2, "كندا");
        registerCountry(2, "بريطانيا");
        registerCountry(12, "فرنسا");
        registerCountry(3, "ألمانيا");
        registerCountry(3, "هولندا");
        registerCountry(3, "السويد");
        registerCountry(3, "إسبانيا");
        registerCountry(3, "إيطاليا");
        registerCountry(14, "روسيا");
        registerCountry(3, "الصين");
        registerCountry(3, "أستراليا");
        registerCountry(3, "البرازيل");
        registerCountry(3, "جنوب أفريقيا");
        registerCountry(7, "إيران");
        registerCountry(1, "أفغانستان");
        registerCountry(3, "أذربيجان");
        registerCountry(3, "كازاخستان");
        registerCountry(3, "أوزبكستان");
        registerCountry(3, "البوسنة");
        registerCountry(3, "ألبانيا");
        registerCountry(3, "كوسوفو");
        // English names need not be lowercase here, because normalizeKey lowercases them both at
        // registration and at lookup, which makes the lookup case-insensitive.
        registerCountry(5, "egypt");
        registerCountry(4, "saudi arabia");
        registerCountry(4, "saudi");
        registerCountry(23, "jordan");
        registerCountry(3, "palestine");
        registerCountry(3, "lebanon");
        registerCountry(3, "syria");
        registerCountry(3, "iraq");
        registerCountry(3, "yemen");
        registerCountry(16, "united arab emirates");
        registerCountry(16, "uae");
        registerCountry(16, "emirates");
        registerCountry(10, "qatar");
        registerCountry(8, "bahrain");
        registerCountry(9, "kuwait");
        registerCountry(8, "oman");
        registerCountry(3, "libya");
        registerCountry(18, "tunisia");
        registerCountry(19, "algeria");
        registerCountry(21, "morocco");
        registerCountry(3, "mauritania");
        registerCountry(3, "sudan");
        registerCountry(3, "somalia");
        registerCountry(3, "djibouti");
        registerCountry(3, "comoros");
        registerCountry(13, "turkey");
        registerCountry(13, "turkiye");
        registerCountry(20, "indonesia");
        registerCountry(17, "malaysia");
        registerCountry(1, "pakistan");
        registerCountry(1, "india");
        registerCountry(1, "bangladesh");
        registerCountry(3, "nigeria");
        registerCountry(3, "senegal");
        registerCountry(3, "mali");
        registerCountry(3, "niger");
        registerCountry(3, "chad");
        registerCountry(3, "ethiopia");
        registerCountry(3, "kenya");
        registerCountry(3, "tanzania");
        registerCountry(3, "uganda");
        registerCountry(2, "united states");
        registerCountry(2, "usa");
        registerCountry(2, "america");
        registerCountry(2, "canada");
        registerCountry(2, "united kingdom");
        registerCountry(2, "uk");
        registerCountry(2, "britain");
        registerCountry(2, "england");
        registerCountry(12, "france");
        registerCountry(3, "germany");
        registerCountry(3, "netherlands");
        registerCountry(3, "holland");
        registerCountry(3, "sweden");
        registerCountry(3, "spain");
        registerCountry(3, "italy");
        registerCountry(14, "russia");
        registerCountry(3, "china");
        registerCountry(3, "australia");
        registerCountry(3, "brazil");
        registerCountry(3, "south africa");
        registerCountry(7, "iran");
        registerCountry(1, "afghanistan");
        registerCountry(3, "azerbaijan");
        registerCountry(3, "kazakhstan");
        registerCountry(3, "uzbekistan");
        registerCountry(3, "bosnia");
        registerCountry(3, "bosnia and herzegovina");
        registerCountry(3, "albania");
        registerCountry(3, "kosovo");
    }

    /**
     * month is 1-based and date is the day of the month. The result holds Fajr, Sunrise, Dhuhr,
     * Asr, Maghrib and Isha in that order as "HH:mm" local clock strings. methodId selects
     * twilight angles and minute offsets, and ids with no case of their own fall back to the
     * default angles with zero offsets.
     */
    public static LinkedHashMap<String, String> calculatePrayerTimes(double latitude, double longitude, int methodId, int year, int month, int date, String timeZoneId) {
        LinkedHashMap<String, String> times = new LinkedHashMap<>();
        // Out-of-range or NaN coordinates give an empty map rather than null, so callers must test
        // isEmpty.
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude) &&
                latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180) {
            
            java.util.TimeZone tz;
            // A null or empty zone id means the device default zone.
            if (timeZoneId != null && !timeZoneId.isEmpty()) {
                tz = java.util.TimeZone.getTimeZone(timeZoneId);
            } else {
                tz = java.util.TimeZone.getDefault();
            }
            java.util.Calendar checkCal = java.util.Calendar.getInstance(tz);
            // Calendar months are zero-based, hence month - 1. Sampling at local noon gives the
            // offset, daylight saving included, that applies on the requested day.
            checkCal.set(year, month - 1, date, 12, 0, 0);
            checkCal.set(java.util.Calendar.MILLISECOND, 0);
            // UTC offset in hours at local noon of the requested day
            double timezone = tz.getOffset(checkCal.getTimeInMillis()) / 3600000.0;
            
            // January and February count as months 13 and 14 of the previous year, as the Julian
            // day formula requires. For example, February 2024 becomes jdMonth = 14 with
            // year = 2023. year is a local copy, so the caller's value is unchanged.
            int jdMonth = month;
            if (jdMonth <= 2) {
                year--;
                jdMonth += 12;
            }
            // Days since J2000.0 from the Julian day number
            int a = year / 100;
            // Gregorian century correction. For year 2023, a = 20 and b = 5 + (2 - 20) = -13.
            int b = a / 4 + (2 - a);
            // The -1524.5 term puts jd at midnight starting the date, and subtracting 2451545.0
            // counts days from J2000.0, so dates before 2000 give a negative jd.
            double jd = Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (jdMonth + 1)) + date + b - 1524.5 - 2451545.0;
            // Mean anomaly and mean longitude of the sun
            double g = (357.529 + 0.98560028 * jd) % 360;
            // Java's % keeps the sign of its left operand, so negative jd values need the +360 to
            // land in [0, 360).
            if (g < 0) g += 360;
            double q = (280.459 + 0.98564736 * jd) % 360;
            if (q < 0) q += 360;
            // Apparent ecliptic longitude: the mean longitude plus the two-term equation of
            // center.
            double l = q + 1.915 * Math.sin(toRadians(g)) + 0.020 * Math.sin(toRadians(2 * g));
            l = l % 360; if (l < 0) l += 360;
            // Obliquity of the ecliptic in degrees, drifting slowly with jd.
            double e = 23.439 - 0.00000036 * jd;
            // Right ascension, converted from degrees to hours by the division by 15.
            double ra = Math.atan2(Math.cos(toRadians(e)) * Math.sin(toRadians(l)), Math.cos(toRadians(l))) * 180.0 / Math.PI / 15.0;
            ra = ra % 24; if (ra < 0) ra += 24;
            double decl = Math.asin(Math.sin(toRadians(e)) * Math.sin(toRadians(l))) * 180.0 / Math.PI;
            // Equation of time in hours. Both terms lie in [0, 24), so after wrapping it is moved
            // into (-12, 12]. For example, q/15 = 23.95 and ra = 0.02 give 23.93, which becomes
            // -0.07.
            double eqTime = q/15.0 - ra;
            eqTime = eqTime % 24; if (eqTime < 0) eqTime += 24;
            if (eqTime > 12) eqTime -= 24;
            // Local clock hour of solar transit. At longitude 31.25 with a zone offset of 2, noon
            // = 12 + 2 - 2.083 - eqTime, which is about 11.92 - eqTime.
            double noon = 12 + timezone - (longitude / 15.0) - eqTime;
            
            // A single depression of 0.833 degrees serves for both sunrise and Maghrib.
            double fajrAngle, eshaAngle, maghribAngle = 0.833;
            double[] angles;
            // Fajr and Isha twilight angles per method; a negative Isha angle means a fixed interval after Maghrib
            switch (methodId) {
                // Ids 6 and 19, and any other id without a case, fall to the default 18/17. Ids 4,
                // 8 and 10 use -1 for Isha, which triggers the fixed 90-minute interval below.
                case 0:
                    angles = new double[]{16, 14};
                    break;
                case 1:
                case 18:
                case 15:
                case 22:
                case 23:
                    angles = new double[]{18, 18};
                    break;
                case 2:
                    angles = new double[]{15, 15};
                    break;
                case 3:
                    angles = new double[]{18, 17};
                    break;
                case 4:
                    angles = new double[]{18.5, -1};
                    break;
                case 5:
                    angles = new double[]{19.5, 17.5};
                    break;
                case 7:
                    angles = new double[]{17.7, 14};
                    break;
                case 8:
                    angles = new double[]{19.5, -1};
                    break;
                case 9:
                    angles = new double[]{18, 17.5};
                    break;
                case 10:
                    angles = new double[]{18, -1};
                    break;
                case 11:
                case 20:
                case 17:
                    angles = new double[]{20, 18};
                    break;
                case 12:
                    angles = new double[]{12, 12};
                    break;
                case 13:
                    angles = new double[]{18, 17};
                    break;
                case 14:
                    angles = new double[]{16, 15};
                    break;
                case 16:
                    angles = new double[]{18.2, 18.2};
                    break;
                case 21:
                    angles = new double[]{19, 17};
                    break;
                default:
                    angles = new double[]{18, 17};
            }
            
            fajrAngle = angles[0];
            eshaAngle = angles[1];
            
            // getSunHourAngle returns hours from transit, so Fajr lies that far before noon.
            double fajrHourAngle = getSunHourAngle(latitude, decl, -fajrAngle);
            double T_fajr = noon - fajrHourAngle;
            
            // The same hour angle serves sunrise before noon and Maghrib after it, because the
            // path is symmetric about transit.
            double horizonHourAngle = getSunHourAngle(latitude, decl, -maghribAngle);
            double T_sunrise = noon - horizonHourAngle;
            double T_maghrib = noon + horizonHourAngle;
            
            double T_isha;
            if (eshaAngle < 0) {
                // A fixed 90 minutes after Maghrib. Maghrib at 18.5 gives Isha at 20.0.
                T_isha = T_maghrib + 90.0 / 60.0;
            } else {
                double h = -eshaAngle;
                double ishaHourAngle = getSunHourAngle(latitude, decl, h);
                T_isha = noon + ishaHourAngle;
            }
            
            // Asr: shadow length equals object height plus its noon shadow
            double term = toRadians(Math.abs(latitude - decl));
            // This is the cotangent of the Asr altitude, taken as the inverse of 1 + tan(|lat -
            // decl|). When lat equals decl, term is 0, asrShad is 1 and the altitude is 45
            // degrees.
            double asrShad = 1.0 / (Math.tan(term) + 1.0);
            double angle_Asr = Math.atan(asrShad) * 180.0 / Math.PI;
            // A positive altitude is passed here, unlike the negative depressions used for the
            // twilight times.
            double T_asr = noon + getSunHourAngle(latitude, decl, angle_Asr);

            // Per-method minute adjustments: Fajr, Sunrise, Dhuhr, Asr, Maghrib, Isha
            int[] offsets;
            // Only ids 13, 16, 21 and 22 shift any time. Id 13, for example, moves sunrise 7
            // minutes earlier and Dhuhr 5 minutes later.
            if (methodId == 13) {
                offsets = new int[]{0, -7, 5, 4, 7, 0};
            } else if (methodId == 16) {
                offsets = new int[]{0, 0, 3, 0, 3, 0};
            } else if (methodId == 21) {
                offsets = new int[]{0, 0, 5, 0, 5, 0};
            } else if (methodId == 22) {
                offsets = new int[]{0, 0, 5, 0, 0, 0};
            } else {
                offsets = new int[]{0, 0, 0, 0, 0, 0};
            }
            
            // Offsets are in minutes and the times in hours, hence the division by 60.
            double fajrTime = T_fajr + (offsets[0] / 60.0);
            double sunriseTime = T_sunrise + (offsets[1] / 60.0);
            double dhuhrTime = noon + (offsets[2] / 60.0);
            double asrTime = T_asr + (offsets[3] / 60.0);
            double maghribTime = T_maghrib + (offsets[4] / 60.0);
            double ishaTime = T_isha + (offsets[5] / 60.0);

            // formatTime wraps values past 24 or below 0 into the day, so an Isha computed as 24.2
            // shows as 00:12.
            times.put("Fajr", formatTime(fajrTime));
            times.put("Sunrise", formatTime(sunriseTime));
            times.put("Dhuhr", formatTime(dhuhrTime));
            times.put("Asr", formatTime(asrTime));
            times.put("Maghrib", formatTime(maghribTime));
            times.put("Isha", formatTime(ishaTime));
        }
        return times;
    }

    /**
     * For 1 and 2 only the word is returned, without the number. Values from 3 to 10 get the
     * number plus few, and everything else (0, 11 and up, negatives) gets the number plus many.
     * For example, 5 gives "5 " + few and 11 gives "11 " + many.
     */
    public static String pluralize(long value, String singular, String dual, String few, String many) {
        if (value == 1) return singular;
        if (value == 2) return dual;
        if (value >= 3 && value <= 10) return value + " " + few;
        return value + " " + many;
    }

    /**
     * Degrees to radians, used throughout the solar formulas.
     */
    public static double toRadians(double degrees) {
        return degrees * Math.PI / 180.0;
    }

    /**
     * Matches the first occurrence of the quoted key anywhere in the text, nested objects
     * included. A string value is returned without quotes, ending at the next double quote, and
     * true or false come back as text. Numbers, null, objects and arrays give null.
     */
    public static String getJsonValue(String json, String key) {
        if (json == null) return null;
        String search = "\"" + key + "\"";
        int start = json.indexOf(search);
        if (start < 0) return null;
        int colon = json.indexOf(':', start + search.length());
        if (colon < 0) return null;
        int i = colon + 1;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        if (i >= json.length()) return null;
        if (json.charAt(i) == '"') {
            int end = json.indexOf('"', i + 1);
            if (end < 0) return null;
            return json.substring(i + 1, end);
        }
        if (json.startsWith("true", i)) return "true";
        if (json.startsWith("false", i)) return "false";
        return null;
    }

    /**
     * No colon is checked: the first '{' after the key is taken. The result includes both braces,
     * because findClosingBrace returns the index just past the closing one. Unbalanced braces give
     * null.
     */
    public static String getJsonObject(String json, String key) {
        if (json == null) return null;
        String search = "\"" + key + "\"";
        int start = json.indexOf(search);
        if (start < 0) return null;
        int brace = json.indexOf('{', start + search.length());
        if (brace < 0) return null;
        
        int end = findClosingBrace(brace, json);
        if (end < 0) return null;
        return json.substring(brace, end);
    }

    /**
     * Like getJsonValue but restricted to string values: anything that is not a quoted string
     * after the colon gives null.
     */
    public static String getJsonString(String json, String key) {
        if (json == null) return null;
        String search = "\"" + key + "\"";
        int start = json.indexOf(search);
        if (start < 0) return null;
        int colon = json.indexOf(':', start + search.length());
        if (colon < 0) return null;
        int i = colon + 1;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        if (i >= json.length() || json.charAt(i) != '"') return null;
        int end = json.indexOf('"', i + 1);
        if (end < 0) return null;
        return json.substring(i + 1, end);
    }

    /**
     * Never returns null. Missing input or a missing "timings" object gives an empty map, and keys
     * not found are simply absent. If the closing brace is never found, scanning runs to the end
     * of the text.
     */
    public static HashMap<String, String> parseTimings(String json) {
        HashMap<String, String> result = new HashMap<>();
        if (json == null) return result;
        int tIdx = json.indexOf("\"timings\"");
        if (tIdx < 0) return result;
        int brace = json.indexOf('{', tIdx);
        if (brace < 0) return result;
        int end = findClosingBrace(brace, json);
        String timingsJson = json.substring(brace, end < 0 ? json.length() : end);
        
        String[] keys = {"Fajr", "Sunrise", "Dhuhr", "Asr", "Maghrib", "Isha"};
        for (String key : keys) {
            String timeVal = getJsonString(timingsJson, key);
            if (timeVal != null) {
                // Drops a trailing suffix after the first space, so "05:12 (EET)" becomes "05:12".
                int spaceIdx = timeVal.indexOf(' ');
                if (spaceIdx > 0) timeVal = timeVal.substring(0, spaceIdx);
                result.put(key, timeVal.trim());
            }
        }
        return result;
    }

    /**
     * Expects start to point at an opening brace and counts nesting depth. It returns the index
     * just past the matching '}', which suits substring as an exclusive end, or -1 when the text
     * ends first.
     */
    public static int findClosingBrace(int start, String text) {
        int depth = 0;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{') depth++;
            else if (c == '}') {
                depth--;
                if (depth == 0) return i + 1;
            }
        }
        return -1;
    }

    /**
     * Wraps hours into [0, 24) and rounds to the nearest minute. 25.5 gives "01:30" and -0.25
     * gives "23:45". 23.999 rounds to 1440 minutes, which the check turns into "00:00".
     */
    public static String formatTime(double time) {
        time = time % 24.0;
        if (time < 0) time += 24.0;
        int totalMin = (int) Math.round(time * 60);
        if (totalMin >= 1440) totalMin -= 1440;
        int h = totalMin / 60;
        int m = totalMin % 60;
        return String.format("%02d:%02d", h, m);
    }

    /**
     * Minutes are truncated, not rounded, and anything under one minute gives the fixed text.
     * 3,900,000 ms is 65 minutes, so h = 1 and m = 5, giving the singular hour form + " و " + "5 "
     * plus the few form of minutes.
     */
    public static String formatDuration(long millis) {
        if (millis <= 0) return "أقل من دقيقة";
        long totalMin = millis / 60000L;
        if (totalMin <= 0) return "أقل من دقيقة";
        
        long h = totalMin / 60;
        long m = totalMin % 60;
        
        if (h == 0) {
            return pluralize(m, "دقيقة واحدة", "دقيقتان", "دقائق", "دقيقة");
        }
        if (m == 0) {
            return pluralize(h, "ساعة واحدة", "ساعتان", "ساعات", "ساعة");
        }
        return pluralize(h, "ساعة واحدة", "ساعتان", "ساعات", "ساعة") + " و " + pluralize(m, "دقيقة واحدة", "دقيقتان", "دقائق", "دقيقة");
    }

    /**
     * Hours between transit and the moment the sun reaches altitude angle (negative means below
     * the horizon). When the sun never reaches that altitude, val leaves [-1, 1]. The clamp then
     * yields 0 or 12 hours instead of NaN, so the time collapses onto noon or lands 12 hours away.
     */
    public static double getSunHourAngle(double lat, double decl, double angle) {
        double val = (Math.sin(toRadians(angle)) - Math.sin(toRadians(lat)) * Math.sin(toRadians(decl)))
                   / (Math.cos(toRadians(lat)) * Math.cos(toRadians(decl)));
        if (val > 1) val = 1;
        if (val < -1) val = -1;
        return Math.acos(val) * 180.0 / Math.PI / 15.0;
    }

    /**
     * Either the country or the city alone is enough. Both pass through normalizeKey, so case,
     * surrounding spaces and Arabic diacritics do not affect the match.
     */
    public static boolean isEgyptLocation(String country, String city) {
        String countryKey = normalizeKey(country);
        String cityKey = normalizeKey(city);
        return "مصر".equals(countryKey) || "egypt".equals(countryKey) ||
               "القاهرة".equals(cityKey) || "cairo".equals(cityKey);
    }

    /**
     * The weekday is judged in the given zone, or the default zone when the id is null or empty,
     * so the same instant can be Friday in one zone and not in another.
     */
    public static boolean isFriday(long timeMillis, String timeZoneId) {
        java.util.TimeZone tz = (timeZoneId != null && !timeZoneId.isEmpty()) ? java.util.TimeZone.getTimeZone(timeZoneId) : java.util.TimeZone.getDefault();
        java.util.Calendar cal = java.util.Calendar.getInstance(tz);
        cal.setTimeInMillis(timeMillis);
        return cal.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.FRIDAY;
    }

    /**
     * Each time string is placed on the current day in the zone, and the first prayer in
     * prayerKeys order that falls strictly after currentMillis wins. Entries that are missing are
     * skipped. Returns null when timings is null or empty, or when every prayer has passed and
     * Fajr is absent.
     */
    public static PrayerInfo getNextPrayer(Map<String, String> timings, String timeZoneId, long currentMillis) {
        if (timings == null || timings.isEmpty()) return null;
        for (String key : prayerKeys) {
            String timeStr = timings.get(key);
            if (timeStr == null) continue;
            long timeMillis = parseTimeToMillis(currentMillis, timeStr, timeZoneId);
            if (timeMillis > currentMillis) {
                return new PrayerInfo(timeMillis, key, timeStr);
            }
        }
        // All prayers of today have passed: next is tomorrow's Fajr
        String fajrStr = timings.get("Fajr");
        if (fajrStr == null) return null;
        long fajrMillis = parseTimeToMillis(currentMillis, fajrStr, timeZoneId);
        // Adding a calendar day rather than 24 hours keeps the same wall-clock time across a
        // daylight-saving change.
        if (fajrMillis <= currentMillis) {
            java.util.TimeZone tz = (timeZoneId != null && !timeZoneId.isEmpty()) ? java.util.TimeZone.getTimeZone(timeZoneId) : java.util.TimeZone.getDefault();
            java.util.Calendar cal = java.util.Calendar.getInstance(tz);
            cal.setTimeInMillis(fajrMillis);
            cal.add(java.util.Calendar.DAY_OF_YEAR, 1);
            fajrMillis = cal.getTimeInMillis();
        }
        return new PrayerInfo(fajrMillis, "Fajr", fajrStr);
    }

    /**
     * Puts the wall-clock hour and minute onto the calendar day of baseMillis in the zone, with
     * seconds and milliseconds cleared. "13:05 (EET)" gives 13:05. A null or unparseable string
     * leaves hour and minute at 0, so the result is midnight of that day. Since hm is filled only
     * after both parts parse, a bad minute also discards the hour.
     */
    public static long parseTimeToMillis(long baseMillis, String timeStr, String timeZoneId) {
        java.util.TimeZone tz = (timeZoneId != null && !timeZoneId.isEmpty()) ? java.util.TimeZone.getTimeZone(timeZoneId) : java.util.TimeZone.getDefault();
        java.util.Calendar cal = java.util.Calendar.getInstance(tz);
        cal.setTimeInMillis(baseMillis);
        
        int[] hm = {0, 0};
        try {
            if (timeStr != null) {
                String t = timeStr.trim();
                int space = t.indexOf(' ');
                if (space > 0) t = t.substring(0, space);
                String[] parts = t.split(":");
                int hour = Integer.parseInt(parts[0].trim());
                int minute = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
                hm[0] = hour;
                hm[1] = minute;
            }
        } catch (Exception e) { }
        
        cal.set(java.util.Calendar.HOUR_OF_DAY, hm[0]);
        cal.set(java.util.Calendar.MINUTE, hm[1]);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    // Lowercases, strips Arabic tatweel and diacritics, and collapses whitespace
    public static String normalizeKey(String text) {
        // Null becomes the empty string, which matches no registered country. Whitespace runs
        // collapse to one space after trimming, so "  United   States " becomes "united states".
        if (text == null) return "";
        String t = text.trim().toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '\u0640' || c == '\u0670' || (c >= '\u064B' && c <= '\u0652')) continue;
            sb.append(c);
        }
        return sb.toString().replaceAll("\\s+", " ");
    }

    /**
     * Zero-pads a hyphenated date, so "2024-3-5" becomes "2024-03-05". Ranges are not checked, and
     * anything that does not split into three integers gives null.
     */
    public static String normalizeDate(String dateText) {
        int[] parts = parseDateParts(dateText);
        if (parts == null) return null;
        return String.format("%04d-%02d-%02d", parts[0], parts[1], parts[2]);
    }

    /**
     * Only the whole text is trimmed, so a part with inner spaces such as "2024-03- 05" fails to
     * parse and gives null. Extra or missing hyphens also give null.
     */
    public static int[] parseDateParts(String dateText) {
        if (dateText == null) return null;
        String[] parts = dateText.trim().split("-");
        if (parts.length != 3) return null;
        try {
            int y = Integer.parseInt(parts[0]);
            int m = Integer.parseInt(parts[1]);
            int d = Integer.parseInt(parts[2]);
            return new int[]{y, m, d};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Stores the normalized name, so lookups must normalize too. A later call with an equal key
     * overwrites the earlier method.
     */
    public static void registerCountry(int method, String name) {
        countryMethods.put(normalizeKey(name), method);
    }

    /**
     * Priority runs in this order. First comes a numeric method from 1 to 23. A numeric string
     * outside that range, such as "0" or "99", is ignored and skips the name matching below. A
     * non-numeric string is matched by keyword. After that come the Egypt check, then the country
     * table, and finally the default. The text "null", in any case, counts as no method.
     */
    public static int getCalculationMethod(String methodStr, String country, String city) {
        Integer method = null;
        if (methodStr != null) {
            String mStr = methodStr.trim();
            if (!mStr.isEmpty() && !mStr.equalsIgnoreCase("null")) {
                try {
                    int mVal = Integer.parseInt(mStr);
                    if (mVal >= 1 && mVal <= 23) method = mVal;
                } catch (NumberFormatException e) {
                    // Not a number: match the method by its name
                    String lower = mStr.toLowerCase(Locale.ROOT);
                    // The first matching keyword in this chain wins, so the order matters.
                    // "Egyptian General Survey" gives 5 before any later keyword is tried. Arabic
                    // keywords are unaffected by lowercasing.
                    if (lower.contains("egypt") || lower.contains("survey") || lower.contains("مصر")) method = 5;
                    else if (lower.contains("karachi")) method = 1;
                    else if (lower.contains("north america") || lower.contains("isna")) method = 2;
                    else if (lower.contains("muslim world league")) method = 3;
                    else if (lower.contains("umm al-qura") || lower.contains("makkah") || lower.contains("مكة")) method = 4;
                    else if (lower.contains("tehran") || lower.contains("iran") || lower.contains("إيران")) method = 7;
                    else if (lower.contains("gulf")) method = 8;
                    else if (lower.contains("kuwait")) method = 9;
                    else if (lower.contains("qatar")) method = 10;
                    else if (lower.contains("singapore")) method = 11;
                    else if (lower.contains("france") || lower.contains("union organization")) method = 12;
                    else if (lower.contains("turkey") || lower.contains("turkiye")) method = 13;
                    else if (lower.contains("russia")) method = 14;
                    else if (lower.contains("moonsighting")) method = 15;
                    else if (lower.contains("dubai")) method = 16;
                    else if (lower.contains("malaysia")) method = 17;
                    else if (lower.contains("tunisia")) method = 18;
                    else if (lower.contains("algeria")) method = 19;
                    else if (lower.contains("indonesia")) method = 20;
                    else if (lower.contains("morocco")) method = 21;
                    else if (lower.contains("lisbon")) method = 22;
                    else if (lower.contains("jordan") || lower.contains("الأردن")) method = 23;
                }
            }
        }
        if (method != null) return method;
        // This is checked before the country table, so a city of Cairo gives 5 even when the
        // country names a place registered with another method.
        if (isEgyptLocation(country, city)) return 5;
        if (country != null) {
            // Normalized like the registered keys, so "Saudi Arabia" becomes "saudi arabia", which
            // maps to 4.
            Integer countryMethod = countryMethods.get(normalizeKey(country));
            if (countryMethod != null) return countryMethod;
        }
        // Unknown, null or empty countries fall back to 3.
        return 3;
    }
}
