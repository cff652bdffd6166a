/*
 * Two blocking helpers that each run one HTTP GET on a new thread and wait for the body. One asks
 * a public DNS-over-HTTPS JSON service for a domain's A records. The other asks a public service
 * for the device's external IP. Both snapshot the active network on the calling thread and skip
 * the request when it is absent or disconnected. Body lines are joined without separators. An
 * empty string means no network, a non-200 status or a failed request; null means the wait itself
 * was interrupted or failed.
 */
package app.net.trace;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.transsion.core.CoreUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1) public class DnsResolver {

  /**
   * Returns the raw JSON answer, not a parsed address; the domain is URL-encoded, and a null
   * domain becomes the text null.
   */
  public static String lookupViaDns(final String domain) {
    ConnectivityManager cm =
        (ConnectivityManager) CoreUtil.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    Callable<String> callable = new Callable<String>() {
      @Override public String call() {
        String lookup = "";
        // networkInfo was read before the worker thread started, so this tests that snapshot.
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
          StringBuilder builder = new StringBuilder();
          HttpURLConnection urlConnection = null;
          try {
            URL url = new URL("https://dns.google.com/resolve?name="
                + URLEncoder.encode(String.valueOf(domain), "UTF-8") + "&type=A");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("User-Agent", "Android-device");
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-type", "application/json");
            urlConnection.connect();
            // Any other status leaves builder empty, so lookup becomes the empty string.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
              InputStream in = new BufferedInputStream(urlConnection.getInputStream());
              BufferedReader reader = new BufferedReader(new InputStreamReader(in));
              String s;
              while ((s = reader.readLine()) != null) {
                builder.append(s);
              }
            }
            lookup = builder.toString();
          } catch (Exception e) {
            e.printStackTrace();
          } finally {
            if (urlConnection != null) {
              try {
                // On an error status getInputStream() can throw an IOException, which is only
                // logged so disconnect() still runs.
                urlConnection.getInputStream().close();
              } catch (IOException e) {
                e.printStackTrace();
              }
              urlConnection.disconnect();
            }
          }
        }
        return lookup;
      }
    };
    // The new thread only moves the request off the caller; get() below makes the call
    // synchronous.
    FutureTask<String> futureTask = new FutureTask<>(callable);
    new Thread(futureTask).start();
    try {
      // get() has no timeout of its own, so the caller blocks until the worker returns; the
      // 15-second limits apply only to connecting and to each read.
      return futureTask.get();
    } catch (InterruptedException | ExecutionException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Same flow as lookupViaDns, but uses the given context and reads a plain-text reply: an address
   * whose trailing newline the line join drops.
   */
  public static String fetchPublicIp(Context context) {
    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    Callable<String> callable = new Callable<String>() {
      @Override public String call() {
        String lookup = "";
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
          StringBuilder builder = new StringBuilder();
          HttpURLConnection urlConnection = null;
          try {
            URL url = new URL("http://checkip.amazonaws.com/");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("User-Agent", "Android-device");
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-type", "application/json");
            urlConnection.connect();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
              InputStream in = new BufferedInputStream(urlConnection.getInputStream());
              BufferedReader reader = new BufferedReader(new InputStreamReader(in));
              String s;
              while ((s = reader.readLine()) != null) {
                builder.append(s);
              }
            }
            lookup = builder.toString();
          } catch (Exception e) {
            e.printStackTrace();
          } finally {
            if (urlConnection != null) {
              try {
                urlConnection.getInputStream().close();
              } catch (IOException e) {
                e.printStackTrace();
              }
              urlConnection.disconnect();
            }
          }
        }
        return lookup;
      }
    };
    FutureTask<String> futureTask = new FutureTask<>(callable);
    new Thread(futureTask).start();
    try {
      return futureTask.get();
    } catch (InterruptedException | ExecutionException e) {
      e.printStackTrace();
    }
    return null;
  }
}
