/*
 * Asks the Disqus listThreads API for the thread whose link is built from the given title, and
 * returns that thread's "posts" value as the comment count, or -1 when no count can be obtained.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public final class DisqusCommentCounter {
    public static int getCommentCount(String friendlyUrlTitle) {
        // Stays -1 on any exception (network, bad JSON, missing keys, non-numeric "posts") and
        // when the response array is empty.
        int ris = -1;
        BufferedReader reader = null;
        HttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet();
        String fullUrl = "http://rom-downloader.example/" + friendlyUrlTitle;
        try {
            request.setURI(new URI("https://disqus.com/api/3.0/forums/listThreads.json?thread:link=" +
				   fullUrl + 
				   "&forum=cmdownloader&api_secret=" +
				   "YOUR_DISQUS_API_SECRET"));
            // The client's connection manager is shut down in finally whatever the outcome, so
            // each call opens and releases its own client.
            HttpResponse response = client.execute(request);
            // The body is joined line by line into one string without line breaks, which JSON
            // parsing tolerates.
            reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuffer stringBuffer = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuffer.append(line);
            }
            reader.close();
            JSONObject json = new JSONObject(stringBuffer.toString());
            // "response" is turned back into text and reparsed so it can be read as an array.
            JSONArray array = new JSONArray(json.get("response").toString());
            int postsArrayCount = array.length();
            // Only the first thread is read
            for (int i = 0; i < postsArrayCount; i++) {
                JSONObject item = new JSONObject(array.getJSONObject(i).toString());
                String text = item.getString("posts");
                ris = Integer.parseInt(text);
                break;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        finally { client.getConnectionManager().shutdown(); }
        return ris;
    }
}
