package example;

import android.app.Application;

import com.transsion.athena.data.DataStats;
import com.transsion.ga.AthenaAnalytics;

/**
 * The example's own Application: it starts the library and points it at the collection-server
 * stand-in on this machine, on the port given as -Dport.
 */
public class ExampleApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before init, so the library uses this address from its first request; without -Dport
        // the port is 8089.
        DataStats.serverUrl = "http://127.0.0.1:" + System.getProperty("port", "8089");
        AthenaAnalytics.init(this, "example", 1026, true);
        System.out.println("example: started the library for app 1026, server " + DataStats.serverUrl);
    }
}
