import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;

/**
 * This Class searches for servers and connects to the selected one.
 */
final class GUISearch implements CommandListener
{
    /**
     * Also attached to the form shown after a list selection, so cancelling a connect from there
     * calls cancelSearch too.
     */
    private final Command SCR_SEARCH_CANCEL_CMD = new Command("Cancel", Command.CANCEL, 2);
    /** The <code>Command</code> for the <code>Form</code> that is shown when a device gets connected.  */
    private final Command SCR_CONNECT_CANCEL_CMD  =   new Command("Cancel", Command.CANCEL, 2);
    private final Command SCR_DEVICES_BACK_CMD = new Command("Back", Command.BACK, 2);
    private final Command SCR_MAIN_OK_CMD =     new Command("OK", Command.OK, 2);
    
    private final List listScreen = new List("Bluetooth RC", Choice.IMPLICIT);
    
    //Variables
    private BluetoothRemoteControl parent;
    private BluetoothClient bt_client;
    /**
     * Reset by each startSearching call; it is shown in the gauge label.
     */
    private int devicesFound = 0;
    
    /**
     * Gauge of the most recently built form; oneDeviceFound relabels whichever gauge was created
     * last.
     */
    private Gauge activeGauge;
    
    GUISearch(BluetoothRemoteControl parent) {
        this.parent = parent;
        
        //Device list screen
        listScreen.addCommand(SCR_DEVICES_BACK_CMD);
        listScreen.addCommand(SCR_MAIN_OK_CMD);
        listScreen.setCommandListener(this);
    }
    
    void registerBluetoothClient(BluetoothClient bt_client) {
        this.bt_client = bt_client;
    }
    
    //Orders to be executed by searching and selections
    public void commandAction(Command c, Displayable d) {
        // Abort the current search
        if (c == SCR_SEARCH_CANCEL_CMD) {
            bt_client.cancelSearch();
            this.destroy();
            return;
        }

        // Connect Cancel
        if (c == SCR_CONNECT_CANCEL_CMD) {
            this.destroy();
            return;
        }
        
        //Back (from search)
        if (c == SCR_DEVICES_BACK_CMD) {
            this.destroy();
            return;
        }

        // The selected index is passed to connectToDevice, so the list order must match the order
        // of the vector given to showDevicesFound.
        if (d == listScreen) {
            // Client Connect
            try {
                // Search for the selected Element
                for (int i = 0; i < listScreen.size(); i++) {
                    if (listScreen.isSelected(i) == true) {
                        //Show form
                        Form connect = new Form("Connecting...");
                        this.insertEmptyString(connect);
                        connect.addCommand(SCR_SEARCH_CANCEL_CMD);
                        connect.setCommandListener(this);
                        activeGauge = new Gauge("Connecting...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
                        connect.append(activeGauge);
                        Display.getDisplay(parent).setCurrent(connect);
                        //Connect
                        bt_client.connectToDevice(i);
                        return;
                    }
                }
            }
            catch(Exception e) { }
            
        }
    }

    /** Displays the Form shown while connecting and asks the client to reconnect. */
    public void reConnect() {
        // The form is shown before reConnect is called, so it is visible while the client works.
        showConnectUI();
        bt_client.reConnect();
    }

    /** Creates and displays the Form shown when the client tries to connect to a server. */
    private void showConnectUI() {
        Form connect = new Form("Connecting...");
            this.insertEmptyString(connect);

            connect.addCommand(SCR_CONNECT_CANCEL_CMD);
            connect.setCommandListener(this);
            activeGauge = new Gauge("Connecting...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
            connect.append(activeGauge);
            Display.getDisplay(parent).setCurrent(connect);
    }
    
    /** Starts a search for all servers within the area. */
    public void startSearching() {
        devicesFound = 0;
        showSearchUI(devicesFound);
        bt_client.requestSearch();
    }

    private void showSearchUI(int showValue) {
        Form search = new Form("Searching...");
            this.insertEmptyString(search);

            search.addCommand(SCR_SEARCH_CANCEL_CMD);
            search.setCommandListener(this);

            activeGauge = new Gauge("Found: "+String.valueOf(showValue), false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
            search.append(activeGauge);

            Display.getDisplay(parent).setCurrent(search);
    }

    /**
     * A full-width spacer one default-font line high pushes the gauge below a blank line.
     */
    private void insertEmptyString(Form f) {
        // Calculate complete width of the "Front" Display
        int width = f.getWidth();
        int height = Font.getDefaultFont().getHeight();

        // Fill up spaces before the gauge
        f.append(new Spacer(width, height));
    }

    void destroy() {
        parent.show();
    }

    void informSearchError(String msg) {
        Alert alert = new Alert("Error", msg, null, AlertType.ERROR);
        alert.setTimeout(BluetoothRemoteControl.ALERT_TIMEOUT);
        // After the alert times out, the device list is shown.
        Display.getDisplay(parent).setCurrent(alert, listScreen);
    }

    void informLoadError(String msg) {
        
    }

    void oneDeviceFound() {
        devicesFound++;
        activeGauge.setLabel("Found: "+String.valueOf(devicesFound));
    }

    void showDevicesFound(Vector devices) {
        int nrOfDevices = devices.size();

        // The list is rebuilt from scratch so that list indices equal vector indices.
        listScreen.deleteAll();
        
        for (int i = 0; i < nrOfDevices; i++) {
            String deviceName = (String) devices.elementAt(i);
            if (deviceName.length() == 0) {
                deviceName = "Unknown";
            }
            listScreen.append(deviceName, null);
        }
        
        Display.getDisplay(parent).setCurrent(listScreen);
    }

    void showFoundDevices() {
        // Show the devices that have been found so far.
        Display.getDisplay(parent).setCurrent(listScreen);
    }

    void connectSuccess() {
        parent.connectSuccess();
    }
    
}
