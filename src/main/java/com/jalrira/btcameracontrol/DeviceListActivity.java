package com.jalrira.btcameracontrol;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices and, after a scan, the ones found. The chosen device's MAC address
 * goes back to the caller under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {
    private static final String LOG_TAG = "DeviceListActivity";

    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Each row is "name\naddress"
        mDevices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        for(BluetoothDevice device : mBtAdapter.getBondedDevices()){
            mDevices.add(device.getName() + "\n" + device.getAddress());
        }
        ListView list = (ListView)findViewById(R.id.device_list);
        list.setAdapter(mDevices);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mBtAdapter.cancelDiscovery();
                String row = mDevices.getItem(position);
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, row.substring(row.indexOf('\n') + 1));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOG_TAG, "doDiscovery");
                v.setEnabled(false);
                mBtAdapter.startDiscovery();
            }
        });
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBtAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }

    // Adds each device found by the scan that is not paired already
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if(device.getBondState() != BluetoothDevice.BOND_BONDED){
                mDevices.add(device.getName() + "\n" + device.getAddress());
            }
        }
    };
}
