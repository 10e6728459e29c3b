/*
 * Setup shared by the SDK's Robolectric tests. startSdk gives the application a validated internet
 * connection, Bluetooth and location permissions and enabled location, installs a WorkManager,
 * clears the SDK's singletons and then initializes the SDK. startServer serves the device-cloud
 * handler on loopback and points the SDK's API url at it. await pumps the main looper while a
 * condition is false. SessionUploadTest passes startSdk's context straight into startServer.
 */
package com.belnovel.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.belnovel.mobile.ble.BelnovelBluetoothManager;
import com.belnovel.mobile.ble.PassiveBluetoothManager;
import com.sun.net.httpserver.HttpServer;

import devicecloud.DeviceCloudHandler;
import devicecloud.DeviceCloudStore;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Start of the SDK as the app makes it, on this test's application, network and Bluetooth. */
public final class SdkTests {
    public static Context startSdk() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // The active network gets INTERNET plus VALIDATED, so anything reading its capabilities
        // sees a working connection.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        Configuration configuration = new Configuration.Builder().build();
        // setDelegate installs this instance as the process-wide WorkManager; its executor wraps
        // the configuration's default task executor.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        // Singletons that an earlier test left behind are dropped before initialize, so each test
        // starts as in a fresh process.
        Session.instance = null;
        BelnovelBluetoothManager.instance = null;
        PassiveBluetoothManager.INSTANCE = null;
        BelnovelMobile.getInstance().initialize(context);
        return context;
    }

    /** The upload API stand-in on a free port of this machine, with the SDK's API url setting pointed at it. */
    public static HttpServer startServer(Context context, DeviceCloudStore store) throws IOException {
        // Port 0 lets the system choose a free port; the backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1", new DeviceCloudHandler(store));
        server.start();
        BelnovelMobile.apiUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
        return server;
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 3000 rounds of a 10 ms sleep cap the wait at about 30 s; on timeout the method returns
        // quietly, so callers assert afterwards.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
