// Stand-in for the host's download service (Android's DownloadManager provider) under Robolectric: fetches what the app enqueued.
package stubs.host;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the download service's part for requests enqueued in Robolectric's {@link ShadowDownloadManager}
 * (which only records them): fetches each URI into the request's destination file, sets the status
 * that {@code DownloadManager.query} reports, and broadcasts {@link DownloadManager#ACTION_DOWNLOAD_COMPLETE}.
 */
public final class HostDownloads {
    private HostDownloads() {
    }

    /**
     * Downloads every enqueued request that is not finished yet. A request limited to
     * {@link DownloadManager.Request#NETWORK_WIFI} waits (status PAUSED) while the active network is not
     * Wi-Fi, as the real service does. A fetch that succeeds gives STATUS_SUCCESSFUL, anything else
     * (no connection, a status other than 200, a file that cannot be written) STATUS_FAILED and a
     * deleted destination. For each finished request, ACTION_DOWNLOAD_COMPLETE with EXTRA_DOWNLOAD_ID
     * is sent to the app; when called on the main thread, the main looper is then idled so the
     * receivers have run on return.
     *
     * @return how many requests finished (successfully or not)
     */
    public static int completeAll(Context context) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = Shadows.shadowOf(dm);

        List<Long> ids = new ArrayList<Long>();
        Cursor cursor = dm.query(new DownloadManager.Query());
        try {
            int idColumn = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
            while (cursor.moveToNext()) ids.add(cursor.getLong(idColumn));
        } finally {
            cursor.close();
        }

        int completed = 0;
        for (long id : ids) {
            DownloadManager.Request request = shadowDm.getRequest(id);
            if (request == null) continue;
            ShadowDownloadManager.ShadowRequest shadowRequest = Shadows.shadowOf(request);
            int status = shadowRequest.getStatus();
            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) continue;
            if (shadowRequest.getAllowedNetworkTypes() == DownloadManager.Request.NETWORK_WIFI && !onWifi(context)) {
                shadowRequest.setStatus(DownloadManager.STATUS_PAUSED);
                continue;
            }
            shadowRequest.setStatus(DownloadManager.STATUS_RUNNING);
            boolean ok = fetch(shadowRequest);
            shadowRequest.setStatus(ok ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);

            Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
            done.setPackage(context.getPackageName());
            context.sendBroadcast(done);
            completed++;
        }
        if (completed > 0 && Looper.myLooper() == Looper.getMainLooper()) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        return completed;
    }

    /** Fetches the request's URI into its destination file; false (and no file) on any failure. */
    private static boolean fetch(ShadowDownloadManager.ShadowRequest request) {
        Uri destination = request.getDestination();
        if (destination == null || destination.getPath() == null) return false;
        File file = new File(destination.getPath());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                file.delete();
                return false;
            }
            long total = connection.getContentLengthLong();
            request.setTotalSize(total);
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return false;
            long received = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    received += n;
                    request.setBytesSoFar(received);
                }
            } finally {
                out.close();
                in.close();
            }
            if (total >= 0 && received != total) {
                file.delete();
                return false;
            }
            return true;
        } catch (IOException | ClassCastException e) {
            file.delete();
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static boolean onWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
