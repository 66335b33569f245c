/*
 * Finds UPnP MediaRenderer devices on the local network through a CyberGarage ControlPoint, lists
 * them in a dialog, and casts the URL supplied by the base class to the device the user picks. The
 * constructor starts discovery on a background thread, and the listener appends renderers to the
 * shared devices list, skipping any whose location is already present. showDialog fills the list
 * once, then starts a low-priority thread that posts a UI-thread rebuild every 1.5 seconds until
 * scanning is cleared by dismissal or by stopDiscovery. Tapping a device sends SetAVTransportURI
 * and then Play in a background task, dismisses the dialog and reports the outcome in a toast.
 */
package app.dlna;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.common.util.ActivityUtils;
import com.jalriro.common.util.UiThreadUtil;
import com.jalriro.common.util.DialogUtils;
import com.jalriro.juicer.view.JListView;

import java.util.Vector;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.device.DeviceChangeListener;

import app.stream.IdsTwo;
import app.stream.MediaUrlSource;
import app.stream.IdsOne;

public class DlnaCastDialog extends MediaUrlSource {

    private static final String TAG = "f";

    /**
     * Written by the discovery callback thread and read by the UI thread, so it uses a
     * synchronized Vector and is iterated over a copy.
     */
    private Vector<Device> devices = new Vector<>();
    /**
     * Created in the constructor and set to null by stopDiscovery; volatile so the search thread
     * started in initControlPoint sees the assigned instance.
     */
    private volatile ControlPoint controlPoint;
    /**
     * Loop condition for refreshLoop: showDialog sets it before starting the refresh thread, and
     * dismissal or stopDiscovery clears it; volatile so the background loop sees the change.
     */
    private volatile boolean scanning = true;
    /**
     * The dialog from the latest showDialog call; the close button and item clicks dismiss this
     * one.
     */
    private Dialog dialog;

    public DlnaCastDialog(Context context, Supplier<String> urlSupplier) {
        super(context, urlSupplier);
        // Discovery starts at construction, so renderers can already be in the list when
        // showDialog is first called.
        initControlPoint();
    }

    /**
     * Sends two AVTransport actions on instance 0 in order: SetAVTransportURI loads the URL, then
     * Play at speed 1 starts it, and Play is only sent if the first action succeeded.
     * doInBackground returns null on success or an error text, which onPostExecute turns into a
     * toast.
     */
    private void castMedia(String mediaUrl, Device device) {
        Log.d(TAG, "DLNA投屏 mediaUrl=" + mediaUrl);
        ActivityUtils.TaskConfig config = new ActivityUtils.TaskConfig();
        config.message = "casting...";
        // The context passed to the constructor must be an Activity, or this cast throws
        // ClassCastException.
        ActivityUtils.execute((Activity) context, config, new ActivityUtils.Task() {
            @Override
            public Object doInBackground(ActivityUtils.TaskExecutor taskContext) {
                // Any exception from the lookups or posts is caught below and returned as "cast
                // fail: " plus its message instead of escaping the task.
                try {
                    Service transportService = device.getService("urn:schemas-upnp-org:service:AVTransport:1");
                    Action transportAction = transportService.getAction("SetAVTransportURI");
                    if (transportAction == null) {
                        return "cast fail: transportAction not found";
                    }

                    transportAction.setArgumentValue("InstanceID", 0);
                    transportAction.setArgumentValue("CurrentURI", mediaUrl);

                    // postControlAction returns false when the request fails, and the action's
                    // UPnP status description goes into the message.
                    if (!transportAction.postControlAction()) {
                        return "cast fail to transport: " + transportAction.getStatus().getDescription();
                    }

                    Action playAction = transportService.getAction("Play");
                    if (playAction == null) {
                        return "cast fail: play action not found";
                    }

                    playAction.setArgumentValue("InstanceID", 0);
                    playAction.setArgumentValue("Speed", 1);

                    if (!playAction.postControlAction()) {
                        return "cast fail to play: " + playAction.getStatus().getDescription();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return "cast fail: " + e.getMessage();
                }

                // Null means success to onPostExecute.
                return null;
            }

            @Override
            public void onPostExecute(Object result) {
                if (result == null) {
                    Toast.makeText(context, "cast success", Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(context, result.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Runs on every dismissal, whether from the close button or an item click, so the refresh
     * thread exits after its current sleep.
     */
    private void onDialogDismiss(DialogInterface dialog) {
        scanning = false;
    }


    private void closeDialog(View v) {
        DialogUtils.dismissSafely(dialog);
    }

    /**
     * Runs on a background thread and sleeps 1.5 seconds before each refresh. Since scanning is
     * checked only after the sleep and the post, one more refresh can be posted after the dialog
     * is dismissed. An interrupt ends the loop at once.
     */
    private void refreshLoop(JListView listView) {
        Log.d(TAG, "DLNA投屏刷新设备列表开始");
        while (scanning) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
            // The list view may only be changed on the UI thread, so each rebuild is posted there.
            UiThreadUtil.runOnUiThread((Activity) context, () -> {
                refreshList(listView);
            });
        }
        Log.d(TAG, "DLNA投屏刷新设备列表结束");
    }

    private void refreshList(JListView listView) {
        populateList(listView);
    }

    /**
     * start() must come before search(), which sends the discovery request; failures are only
     * logged, leaving the list empty with no message to the user.
     */
    private void startSearch() {
        Log.d(TAG, "DLNA投屏:开始搜索dlna设备");
        try {
            controlPoint.start();
            controlPoint.search();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "DLNA投屏:搜索dlna启动完成");
    }


    /**
     * Clears the adapter and adds one item per known device, then calls notifyDataSetChanged once
     * at the end; synchronized on this object so two rebuilds cannot interleave.
     */
    private synchronized void populateList(JListView listView) {

        listView.getAdapter().clear(false);

        // Iterating a snapshot keeps devices appended by the discovery thread from throwing
        // ConcurrentModificationException mid-loop.
        for (Device device : devices.toArray(new Device[0])) {
            String manufacture = device.getManufacture();
            String name = device.getFriendlyName();
            // StringUtils.isEmpty is true for null and "", so a device without a manufacturer or
            // friendly name shows "unknown".
            if (StringUtils.isEmpty(manufacture)) {
                manufacture = "unknown";
            }
            if (StringUtils.isEmpty(name)) {
                name = "unknown";
            }
            JSONObject item = new JSONObject();
            item.put("title", manufacture);
            item.put("subtitle", name);
            // The Device object travels with the item so the click handler in showDialog can cast
            // it back.
            item.put("device", device);

            listView.addItem(item, IdsTwo.deviceItem, false);
        }

        listView.getAdapter().notifyDataSetChanged();
    }


    /**
     * The listener is registered before the search thread is started, so replies to the first
     * search reach it.
     */
    private void initControlPoint() {
        controlPoint = new ControlPoint();

        // 设备发现和移除的事件监听
        controlPoint.addDeviceChangeListener(new DeviceChangeListener() {
            @Override
            public void deviceAdded(Device device) {
                // Only MediaRenderer:1 devices are kept; servers and other device types are
                // ignored.
                if ("urn:schemas-upnp-org:device:MediaRenderer:1".equals(device.getDeviceType())) {
                    //先检查是否已经添加过
                    boolean exist = false;
                    // Duplicates are judged by description location URL, so a renderer that
                    // announces itself twice with the same location is listed once.
                    for (Device item : devices) {
                        if (item.getLocation().equals(device.getLocation())) {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist) {
                        devices.add(device);
                    }
                    Log.d(TAG, "DLNA投屏: Device was added, device name:" + device.getFriendlyName());
                }
            }

            @Override
            public void deviceRemoved(Device device) {
            }
        });

        // Searching runs on its own thread so the constructor returns without waiting for the
        // network.
        new Thread(() -> {
            startSearch();
        }).start();
    }

    // Stops discovery and the list refresh loop
    public void stopDiscovery() {
        // The null check makes repeat calls harmless: a second call only clears scanning.
        if (controlPoint != null) {
            controlPoint.stop();
            controlPoint = null;
        }

        this.scanning = false;
        Log.d(TAG, "DLNA投屏销毁");
    }

    public void showDialog() {

        dialog = DialogUtils.createCenterDialog((Activity) context, IdsTwo.castDialog);
        // Not cancelable, so back and outside touches do not dismiss it; only the close button or
        // an item click does.
        dialog.setCancelable(false);
        dialog.setOnDismissListener(di -> {
            onDialogDismiss(di);
        });
        View rootView = dialog.getWindow().getDecorView().getRootView();

        JListView listView = rootView.findViewById(IdsOne.deviceList);
        listView.setOnListClickListener(new JListView.ItemListener() {
            @Override
            public void onItemClick(View view, JSONObject obj, int index) {
                // getUrl is called at click time, so the supplier is asked for the URL only when a
                // device is picked.
                Device device = (Device) obj.get("device");
                castMedia(getUrl(), device);
                // The dialog closes right away while the cast continues in the background task and
                // reports by toast.
                DialogUtils.dismissSafely(dialog);
            }
        });

        rootView.findViewById(IdsOne.closeButton).setOnClickListener(this::closeDialog);
        // Populate the ListView
        populateList(listView);
        DialogUtils.showDialogSafely(dialog);

        // Reset because an earlier dismissal set it false; each call starts a new refresh thread.
        this.scanning = true;
        Thread t = new Thread(() -> {
            refreshLoop(listView);
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();

    }
}
