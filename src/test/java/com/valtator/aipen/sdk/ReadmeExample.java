/*
 * Walks through the SDK's use from an app: init for BLE, a dot listener, a page size, and a scan
 * listener that connects to the pen it reports. Before the app's part, the test grants coarse
 * location, hands the SDK's BleService to bindService, enables the adapter and queues one
 * advertisement. After the scan, it reports the pen's GATT connection and drains the main looper
 * so the SDK sees it. Results go to standard output, and the test asserts nothing.
 */
package com.valtator.aipen.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valtator.aipen.sdk.bean.NQDot;
import com.valtator.aipen.sdk.bean.device.NQDeviceBase;
import com.valtator.aipen.sdk.comm.ScanListener;
import com.valtator.aipen.sdk.comm.bluetooth.ble.BleService;
import com.valtator.aipen.sdk.listener.InitListener;
import com.valtator.aipen.sdk.listener.PenDotListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: an app finds a BLE pen and connects. Robolectric plays Android and the
 * pen; run it with: mvn -B test -Dtest=ReadmeExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void findAndConnectAPen() {
        Application app = RuntimeEnvironment.getApplication();
        // --- the system's and the pen's part ---
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BleService service = Robolectric.setupService(BleService.class);
        // A bindService call for BleService's component is answered with this instance's binder,
        // so the SDK reaches the service set up just above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                service.onBind(new Intent(app, BleService.class)));
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        BluetoothDevice penDevice = adapter.getRemoteDevice("C0:11:22:33:44:55");
        shadowOf(penDevice).setName("60WS-Pen");
        // One advertisement, at RSSI -40, whose record is only the flags element (length 2, type
        // 1, value 6); a BLE scan started later returns it.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(penDevice, ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), -40, 0));

        // --- the app's part ---
        NQPenSDK sdk = NQPenSDK.getInstance();
        sdk.init(app, NQPenSDK.CONN_TYPE.BLE, new InitListener() {
            @Override
            public void success(NQPenSDK.CONN_TYPE connType) {
                System.out.println("ready: " + connType);
            }

            @Override
            public void failure(int code, String desc) {
                System.out.println("init failed: " + code + " " + desc);
            }
        });
        sdk.setDotListener(new PenDotListener() {
            @Override
            public void onReceiveDot(NQDot dot) {
                System.out.println("dot " + dot.x + "," + dot.y + " on page " + dot.page);
            }

            @Override
            public void onError(int type, String desc) {
                System.out.println("error " + type + ": " + desc);
            }
        });
        sdk.addPageSizeByPaperSize(148, 210, 1, 0, 100); // A5 pages, book 1
        sdk.setScanListener(new ScanListener() {
            @Override
            public void onScanStart() {
            }

            @Override
            public void onScanStop() {
            }

            @Override
            public void onScanResult(NQDeviceBase device) {
                System.out.println("found " + device.getType() + " pen");
                // Connecting here leaves a GATT on penDevice, which the test picks up after the
                // scan.
                sdk.connect(device);
            }

            @Override
            public void onReceiveException(int errorCode, String errMsg) {
                System.out.println("scan error " + errorCode);
            }
        });
        // Runs what is queued on the main looper so far, before the scan starts.
        shadowOf(Looper.getMainLooper()).idle();
        sdk.startScanDevice();

        // --- the pen answers the connect ---
        BluetoothGatt gatt = shadowOf(penDevice).getBluetoothGatts().get(0);
        // Tells the GATT's callback that penDevice connected; the idle that follows runs the work
        // this posts to the main looper, and only then is the state printed.
        shadowOf(gatt).notifyConnection(penDevice.getAddress());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("connection state " + sdk.getConnState());
        sdk.release();
    }
}
