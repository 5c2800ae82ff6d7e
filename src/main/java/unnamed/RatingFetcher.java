package unnamed;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Talks to the ratings server (averages of a build, sending a vote) and turns build file names
 * into display names. All network methods block, so they run on worker threads.
 */
public final class RatingFetcher {

    private static final String BASE_URL = "https://romhub.example/ratings/";
    private static final String VOTE_PATH = "vote";
    private static final String KEY_BUILD = "build";
    private static final String KEY_ID = "id";
    private static final int TIMEOUT_MS = 10000;

    private RatingFetcher() {
    }

    /**
     * Display name of a build file, e.g. "lineage-15.1-20240608-nightly-bacon-signed.zip" gives
     * "LineageOS 15.1 20240608 NIGHTLY bacon": the extension and a trailing "signed" part are
     * dropped, the distribution gets its full name and the release type is upper-cased.
     */
    public static String getFullBuildName(String buildFileName) {
        if (buildFileName == null) return null;
        String base = buildFileName;
        if (base.toLowerCase(Locale.US).endsWith(".zip")) base = base.substring(0, base.length() - 4);
        List<String> parts = new ArrayList<String>(Arrays.asList(base.split("-")));
        if (parts.size() > 1 && parts.get(parts.size() - 1).equalsIgnoreCase("signed")) {
            parts.remove(parts.size() - 1);
        }
        String distribution = parts.get(0);
        if (distribution.equalsIgnoreCase("lineage")) parts.set(0, "LineageOS");
        else if (distribution.equalsIgnoreCase("cm")) parts.set(0, "CyanogenMod");
        // distribution-version-date-releasetype-device
        if (parts.size() >= 5) parts.set(3, parts.get(3).toUpperCase(Locale.US));
        StringBuilder name = new StringBuilder();
        for (String part : parts) {
            if (part.length() == 0) continue;
            if (name.length() > 0) name.append(' ');
            name.append(part);
        }
        return name.toString();
    }

    /**
     * Headline rating of a build for the builds list: the answer holds int keys
     * JsonKeys.rating and JsonKeys.numberRatings. Null when the server cannot be reached or has
     * no ratings for the build.
     */
    public static JSONObject fetch(String buildFileName) {
        JSONObject json = fetchRatings(buildFileName);
        if (json == null || !json.has(JsonKeys.rating) || !json.has(JsonKeys.numberRatings)) return null;
        return json;
    }

    /**
     * All averages of a build: int keys RATINGS_COUNT, GENERAL, STABILITY, BATTERY and
     * PERFORMANCE, or a text under ERROR. Null on a network error or an answer that is not JSON.
     */
    public static JSONObject fetchRatings(String buildFileName) {
        if (buildFileName == null) return null;
        String answer = request(BASE_URL + Uri.encode(buildFileName.toLowerCase(Locale.US)), null);
        if (answer == null) return null;
        try {
            return new JSONObject(answer);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The vote to upload. recordId is the id the server gave an earlier vote of this user for
     * this build, or -1 for a new vote.
     */
    public static JSONObject buildRatingJson(String buildName, int recordId, int general, int stability,
                                             int battery, int performance) {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_BUILD, buildName);
            json.put(KEY_ID, recordId);
            json.put(JsonKeys.GENERAL, general);
            json.put(JsonKeys.STABILITY, stability);
            json.put(JsonKeys.BATTERY, battery);
            json.put(JsonKeys.PERFORMANCE, performance);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Sends a vote. A build not rated before is always sent as a new vote (id -1); a rated one
     * keeps its id so the server updates that vote. Returns the server's answer ("OK-&lt;id&gt;"
     * for a new vote, "OK" for an update, otherwise an error text), or the error message when the
     * server cannot be reached.
     */
    public static String submitRating(JSONObject rating, boolean alreadyRated) {
        String body;
        try {
            JSONObject vote = new JSONObject(rating.toString());
            if (!alreadyRated) vote.put(KEY_ID, -1);
            body = vote.toString();
        } catch (JSONException e) {
            return e.getMessage();
        }
        try {
            return send(BASE_URL + VOTE_PATH, body).trim();
        } catch (IOException e) {
            e.printStackTrace();
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    /**
     * GET (body null) or POST of JSON; the answer text, also for error statuses, or null on an
     * I/O error.
     */
    private static String request(String url, String body) {
        try {
            return send(url, body);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String send(String url, String body) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream os = connection.getOutputStream();
                try {
                    os.write(bytes);
                } finally {
                    os.close();
                }
            }
            int status = connection.getResponseCode();
            InputStream is = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (is == null) throw new IOException("HTTP " + status);
            try {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = is.read(buffer)) != -1) answer.write(buffer, 0, read);
                return answer.toString("UTF-8");
            } finally {
                is.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
