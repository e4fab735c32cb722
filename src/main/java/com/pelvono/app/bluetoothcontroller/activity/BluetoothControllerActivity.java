package com.pelvono.app.bluetoothcontroller.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvono.app.PelvonoPreferences;
import com.pelvono.app.R;
import com.pelvono.app.SPRWApplication;
import com.pelvono.app.bluetoothcontroller.adapter.AddedDeviceListAdapter;
import com.pelvono.app.bluetoothcontroller.adapter.NearbyDeviceListAdapter;
import com.pelvono.app.bluetoothcontroller.databasehelper.BluetoothDeviceDatabaseHelper;
import com.pelvono.app.bluetoothcontroller.model.Device;
import com.pelvono.app.bluetoothcontroller.model.NearbyBluetoothDevice;
import com.pelvono.app.bluetoothcontroller.service.BluetoothCommunicator;
import com.pelvono.app.bluetoothcontroller.service.RobotService;

import java.util.ArrayList;
import java.util.List;

/**
 * The robots: the added ones from the database, and the ones a scan finds nearby. Tapping an added
 * robot connects to it (pairing a version 2 robot first) and opens the joystick screen of its
 * version; holding it offers to rename it, change its PIN or forget it.
 */
public class BluetoothControllerActivity extends AppCompatActivity
        implements BluetoothDeviceDatabaseHelper.DatabaseQueryListener, RobotService.RobotConnectionListener {

    private interface InputListener {
        void onInput(String text);
    }

    private BluetoothDeviceDatabaseHelper databaseHelper;
    private RobotService robotService;
    private AddedDeviceListAdapter addedDeviceListAdapter;
    private NearbyDeviceListAdapter nearbyDeviceListAdapter;
    private List<Device> addedDevices = new ArrayList<>();
    private final List<NearbyBluetoothDevice> nearbyDevices = new ArrayList<>();
    private Device selectedDevice;
    private ProgressDialog progressDialog;

    private final BroadcastReceiver deviceFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            databaseHelper.doesDeviceExists((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_controller);
        setTitle(PelvonoPreferences.BLUETOOTH_CONTROLLER_SCREEN);

        robotService = ((SPRWApplication) getApplication()).getRobotService();
        databaseHelper = new BluetoothDeviceDatabaseHelper(this);
        databaseHelper.setDatabaseQueryListener(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Connecting..");
        progressDialog.setCancelable(false);

        addedDeviceListAdapter = new AddedDeviceListAdapter(this, addedDevices);
        ListView addedDeviceList = (ListView) findViewById(R.id.added_device_list);
        addedDeviceList.setAdapter(addedDeviceListAdapter);
        addedDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedDevice = addedDevices.get(position);
                progressDialog.show();
                robotService.connectController(selectedDevice);
            }
        });
        addedDeviceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showDeviceOptions(addedDevices.get(position));
                return true;
            }
        });

        nearbyDeviceListAdapter = new NearbyDeviceListAdapter(this, R.layout.row_layout_nearby_device_list_item, nearbyDevices, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDevice((Integer) v.getTag());
            }
        });
        RecyclerView nearbyDeviceList = (RecyclerView) findViewById(R.id.nearby_device_list);
        nearbyDeviceList.setLayoutManager(new LinearLayoutManager(this));
        nearbyDeviceList.setAdapter(nearbyDeviceListAdapter);

        findViewById(R.id.scan_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan();
            }
        });

        registerReceiver(deviceFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        databaseHelper.getAllDevices();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The joystick screens take the robot's callbacks while they are open.
        robotService.setRobotConnectionListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(deviceFoundReceiver);
    }

    private void scan() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BluetoothCommunicator.REQUEST_BLUETOOTH_ENABLE);
            return;
        }
        nearbyDeviceListAdapter.clear();
        bluetoothAdapter.startDiscovery();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BluetoothCommunicator.REQUEST_BLUETOOTH_ENABLE && resultCode == RESULT_OK) {
            scan();
        }
    }

    private void addDevice(int position) {
        BluetoothDevice bluetoothDevice = nearbyDevices.get(position).getBluetoothDevice();
        databaseHelper.insertDevice(new Device(bluetoothDevice.getAddress(), bluetoothDevice.getName(), false));
        nearbyDeviceListAdapter.updateBluetoothDevice(position, new NearbyBluetoothDevice(bluetoothDevice, true));
        nearbyDeviceListAdapter.notifyItemChanged(position);
    }

    private void showDeviceOptions(final Device device) {
        new AlertDialog.Builder(this)
                .setTitle(device.getDeviceName())
                .setItems(new String[]{"Rename", "Change PIN", "Forget"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            askFor("New name", InputType.TYPE_CLASS_TEXT, new InputListener() {
                                @Override
                                public void onInput(String name) {
                                    robotService.changeRobotDeviceName(device, name);
                                }
                            });
                        } else if (which == 1) {
                            askFor("New PIN", InputType.TYPE_CLASS_NUMBER, new InputListener() {
                                @Override
                                public void onInput(String pin) {
                                    robotService.changeRobotDevicePin(device, pin);
                                }
                            });
                        } else {
                            robotService.forgetDevice(device);
                            databaseHelper.deleteDevice(device);
                        }
                    }
                })
                .show();
    }

    private void askFor(String title, int inputType, final InputListener listener) {
        final EditText input = new EditText(this);
        input.setInputType(inputType);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onInput(input.getText().toString());
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void openJoystickScreen() {
        progressDialog.dismiss();
        boolean version2 = robotService.getRobotControlReceiverVersion() == RobotService.ROBOT_CONTROL_RECEIVER_V2;
        startActivity(new Intent(this, version2 ? JoystickActivityV2.class : JoystickActivityV1.class));
    }

    // The robot's callbacks come from its connection thread or from timers.
    private void show(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                Toast.makeText(BluetoothControllerActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onAllDevicesRetrieved(List<Device> deviceList) {
        addedDevices = deviceList;
        addedDeviceListAdapter.setDeviceList(deviceList);
        addedDeviceListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDeviceAdded() {
        databaseHelper.getAllDevices();
    }

    @Override
    public void onDeviceDeleted() {
        databaseHelper.getAllDevices();
    }

    @Override
    public void onDevicePairedStatusUpdated() {
    }

    @Override
    public void onDeviceExists(BluetoothDevice device) {
        nearbyDeviceListAdapter.addBluetoothDevice(new NearbyBluetoothDevice(device, true));
    }

    @Override
    public void onDeviceDoesNotExist(BluetoothDevice device) {
        nearbyDeviceListAdapter.addBluetoothDevice(new NearbyBluetoothDevice(device, false));
    }

    @Override
    public void onRobotControllerConnectionSuccessful() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openJoystickScreen();
            }
        });
    }

    @Override
    public void onRobotControllerConnectionFailed() {
        show("Could not connect to " + selectedDevice.getDeviceName());
    }

    @Override
    public void onRobotControllerConnectionEnded() {
        show("Connection ended");
    }

    @Override
    public void onDevicePairingRequired() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                askFor("Pairing code of " + selectedDevice.getDeviceName(), InputType.TYPE_CLASS_NUMBER, new InputListener() {
                    @Override
                    public void onInput(String code) {
                        robotService.requestPairing(code);
                    }
                });
            }
        });
    }

    @Override
    public void onDevicePairingSuccess() {
        selectedDevice.setPaired(true);
        databaseHelper.updateDevicePairingStatus(selectedDevice);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openJoystickScreen();
            }
        });
    }

    @Override
    public void onDevicePairingFailed() {
        robotService.disconnect();
        show("Pairing failed: wrong code");
    }

    @Override
    public void onDeviceNameChangeRequestDeclined(String message) {
        show("Name not changed: " + message);
    }

    @Override
    public void onDevicePinChangeRequestDeclined(String message) {
        show("PIN not changed: " + message);
    }

    @Override
    public void onDeviceNameChanged() {
        show("Name changed");
    }

    @Override
    public void onDeviceNameChangeRequestTimeout() {
        show("The robot did not answer the name change");
    }

    @Override
    public void onDevicePinChangeRequestTimeout() {
        show("The robot did not answer the PIN change");
    }

    @Override
    public void onDevicePinChanged() {
        show("PIN changed");
    }

    @Override
    public void onDeviceNameChangeConnectionFailed() {
        show("Could not connect to change the name");
    }

    @Override
    public void onDevicePinChangeConnectionFailed() {
        show("Could not connect to change the PIN");
    }

    @Override
    public void onMessageSentToRobot(String message) {
    }

    @Override
    public void onMessageReceivedFromRobot(String message) {
    }
}
