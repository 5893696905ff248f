/*
 * Manages a JSR-82 Bluetooth client: it finds nearby computers, looks up a service on the chosen
 * one, connects to it, and then exchanges length-prefixed packets over the resulting stream. One
 * worker thread runs mainLoop and waits on this object's monitor. The control methods change state
 * and then notify it, and the discovery callbacks fill devices and records and notify it when an
 * inquiry or search ends. After a connection succeeds, the nested BluetoothServer thread reads
 * packets from the shared conn and passes them to own.receive, while write sends data on the same
 * connection. The last connection URL and the chosen connect method are kept in two RMS record
 * stores, so a later session can reconnect without searching.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * The discovery agent reports back through the DiscoveryListener methods. Those callbacks, the
 * public control methods and the worker thread all coordinate through wait and notify on this
 * object.
 */
final class BluetoothClient implements Runnable, DiscoveryListener{

    /**
     * This 128-bit service UUID is searched for when the stored connect method is CONNECT_DIRECT.
     * The false argument selects the long-form UUID constructor.
     */
    private static final UUID BRC_SERVER = new UUID("7771FDC2FDDF4c9bAFFC98BCD91BF93B", false);
   	//Bluetooth states 
    private static final int READY              		= 0;
    /**
     * DEVICE_SEARCH_CONNECT and DIRECT_CONNECT are requests set by public methods. mainLoop
     * consumes them and then sets state back to READY or on to CONNECTED.
     */
    private static final int DEVICE_SEARCH_CONNECT  	= 1;
    /**
     * CONNECTED has package visibility so other classes can compare it against getState().
     */
    static final int CONNECTED                      	= 2;
    private static final int INACTIVE               	= 3;
    private static final int DIRECT_CONNECT         	= 4;
    /**
     * write sets DISCONNECTING after a failed send. mainLoop takes no action in this state until a
     * disconnect puts state back to READY.
     */
    private static final int DISCONNECTING          	= 5;


   //Searching for devices in range or searching for services
    private static final int ACTION_IDLE           	  	= 0;
    /**
     * action records which operation is in progress, so cancelSearch knows whether to cancel an
     * inquiry or the outstanding service searches.
     */
    private static final int ACTION_INQUIRY 			= 1;
    private static final int ACTION_SERVICE_SEARCH  	= 2;
    private static final int ACTION_CONNECTING      	= 3;

    //Connection methods
    public static final byte CONNECT_DIRECT   	= 0;		// Connect to the Bluetooth Remote Control server service
    /**
     * storeConnectMethod saves the chosen method as a single byte. CONNECT_COM makes the service
     * search look for UUID 0x1101 instead of BRC_SERVER.
     */
    public static final byte CONNECT_COM      	= 1;		// Connect through the serial port profile
  
    /*****************************
     Internal State Managment
     *****************************/
    private int state		  	= READY; 	// The bluetooth connection state
    /**
     * run sets this once. If initialization fails it stays null, and mainLoop never starts.
     */
    private DiscoveryAgent discoveryAgent;
    /**
     * parent receives device lists and search and connect results. The callbacks and mainLoop use
     * it without a null check, so registerConnectUI has to be called before any search.
     */
    private GUISearch parent;

    /**
     * own receives error and information messages, the packets that arrive, and the result of
     * initialization.
     */
    private BluetoothRemoteControl own;
    /**
     * destroy sets isClosed while holding the monitor. mainLoop and the search helpers check it
     * after every wait.
     */
    private boolean isClosed;
    private Thread processorThread;
    /**
     * devices holds the RemoteDevice objects found by the latest inquiry, without duplicates. Its
     * order matches the names list passed to showDevicesFound, so deviceToConnect is an index into
     * it.
     */
    private Vector devices = new Vector();
    /**
     * records holds the service records collected by the current service search. Only the first
     * one is used to build the connection URL.
     */
    private Vector records = new Vector();
    private int discType;
    /**
     * searchIDs holds the transaction IDs of the outstanding service searches.
     * serviceSearchCompleted overwrites an entry with -1 when that search finishes.
     */
    private int[] searchIDs;
    /**
     * uuidSet is a one-element array allocated in run. Slot 0 is replaced before each service
     * search.
     */
    private UUID[] uuidSet;
    private int deviceToConnect;
    /**
     * conn is shared with BluetoothServer, which opens its input stream from it.
     */
    private StreamConnection conn = null;
    private OutputStream out = null;
    private BluetoothServer server;
    /**
     * userCancel is set by cancelSearch and cleared at each wakeup of mainLoop. The search helpers
     * report failure when they see it set after their wait.
     */
    private boolean userCancel = false;
    private int action;
    /**
     * db is one handle reused for whichever record store is open at the moment. Each store method
     * closes it on its normal return paths.
     */
    private RecordStore db;
    
    /**
     * The worker thread starts immediately. Its run method reports the result of initialization
     * through own.completeInitialization.
     */
    BluetoothClient(BluetoothRemoteControl own) {
        this.own = own;
        processorThread = new Thread(this);
        processorThread.start();

    }

    public void registerConnectUI(GUISearch parent) {
        this.parent = parent;
    }

    /**
     * Runs on the worker thread. It gets the discovery agent, reports success or failure, and on
     * success stays in mainLoop until destroy is called.
     */
    public void run() {
        boolean ready = false;

        try {
            discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            ready = true;
        } catch (Exception e) {
            BluetoothRemoteControl.debugError("Can't initialize bluetooth: " + e);
        }
        own.completeInitialization(ready);
        if (!ready) {
            return;
        }                  // Bluetooth initialization not successful
        uuidSet = new UUID[1];
        mainLoop();                   // start the bluetooth connection manager main loop
    }

    //Implement Discovery Listener Interface
    public void deviceDiscovered(RemoteDevice device, DeviceClass dc) {
        // Devices of other major classes are ignored. A repeated report of the same device is
        // dropped by indexOf, so the list shown to the user has no duplicates.
        if (dc.getMajorDeviceClass() == 0x100) {    // major device class: computer
            if (devices.indexOf(device) == -1) {
                parent.oneDeviceFound();
                devices.addElement(device);
            }
        }
    }

    /**
     * The completion code is stored before notify because searchDevices reads discType as soon as
     * its wait returns.
     */
    public void inquiryCompleted(int discType) {
        this.discType = discType;
        synchronized (this) {
            this.notify();
        }
    }

    public void servicesDiscovered(int transID, ServiceRecord[] newRecords) {
        int size = records.size();
        for (int i = 0; i < newRecords.length; i++) {

            // i + size is always the current end of the vector, so this appends in arrival order.
            // For example, with 2 records already held and 3 new ones, they go to positions 2, 3
            // and 4.
            records.insertElementAt(newRecords[i], i + size);

        }
    }

    /**
     * Marks the finished transaction and wakes the worker only when every entry in searchIDs is
     * -1. With the single-entry array that searchServices builds, the first completion wakes it.
     */
    public void serviceSearchCompleted(int transID, int status) {
        int foundIndex = -1;
        for (int idx = 0; idx < searchIDs.length; idx++) {
            if (searchIDs[idx] == transID) {
                foundIndex = idx;
                break;
            }
        }

        // An unknown ID is only logged, and the remaining entries are still checked.
        if (foundIndex == -1) {
            BluetoothRemoteControl.debugError("Unexpected transaction index: " + transID);
        } else {
            searchIDs[foundIndex] = -1;
        }

        for (int idx = 0; idx < searchIDs.length; idx++) {
            if (searchIDs[idx] != -1) {
                return;
            }
        }
        //All searches completed.
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Wakes mainLoop, which acts on the current state. In READY this starts a device inquiry.
     */
    void requestSearch() {
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * deviceToConnect indexes devices from the last inquiry. The request is accepted only from
     * READY, and any other state produces a busy message instead.
     */
    void connectToDevice(int deviceToConnect) {
        this.deviceToConnect = deviceToConnect;
        if (state == READY) {
            state = DEVICE_SEARCH_CONNECT;
            requestSearch();
        } else {
             own.informInformation("Local bluetooth device is busy!");
        }
    }

    /**
     * Cancelling the inquiry or the service searches leads the stack to report completion, and
     * that callback notifies the worker. The waiting search then sees userCancel and returns
     * failure. state is forced to READY here.
     */
    void cancelSearch() {
        userCancel = true;
        synchronized (this) {
            if (state != READY) {
                if (action == ACTION_INQUIRY) {
                    discoveryAgent.cancelInquiry(this);
                } else if (action == ACTION_SERVICE_SEARCH) {
                    for (int i = 0; i < searchIDs.length; i++) {
                        discoveryAgent.cancelServiceSearch(searchIDs[i]);
                    }
                }
                state = READY;
            }
        }
    }

    /**
     * Wakes the worker with isClosed set and waits for it to finish before disconnecting, so the
     * receiver is stopped after the worker has left mainLoop.
     */
    void destroy() {
        synchronized (this) {
            isClosed = true;
            this.notify();
        }

        try {
            processorThread.join();
        } catch (InterruptedException ie) {
        }
        // server is created only by a successful connect, so disconnect is skipped when no
        // connection was ever made.
        if (server != null) {
            disconnect();
        }

    }

    public int getState() {
        return state;
    }

    /**
     * Data is dropped unless state is CONNECTED. A failed send schedules a disconnect through own
     * and sets DISCONNECTING, which blocks any further writes. Errors are swallowed.
     */
    public void write(byte[] data) {
        if (state == CONNECTED) {
            try {
                out.write(data);
            	out.flush();
            } catch (Exception fe) {
                own.startDiconnectTimer(50);
                state = DISCONNECTING;
            } catch (Error err) {
            }

        }
    }

    /**
     * The method holds the monitor for the whole loop. Each wait, including those inside the
     * search helpers it calls, releases the monitor so callbacks and control methods can enter and
     * notify.
     */
    private synchronized void mainLoop() {
        state = READY;
        String s;
        while (!isClosed) {
            BluetoothRemoteControl.debug("Bt wait...");
            try {
                this.wait();
            } catch (InterruptedException ie) {
                BluetoothRemoteControl.debugError("Unexpected interuption 1: " + ie);
                return;
            }
            BluetoothRemoteControl.debug("Bt wait end");
            if (isClosed) {
                return;
            }
            // Cleared so that a cancel left over from an earlier operation does not abort this
            // one.
            userCancel = false;

            switch (state) {
                case READY:
                    BluetoothRemoteControl.debug("Inquiry!");
                    action = ACTION_INQUIRY;
                    // searchDevices returns an empty string on success, including when no device
                    // was found, and error text otherwise.
                    s = searchDevices();
                    if (s.length() > 0) {
                        own.informError(s);
                        action = ACTION_IDLE;
                        break;
                    }
                    // state stays READY after the inquiry. The user then picks a device, and
                    // connectToDevice moves state to DEVICE_SEARCH_CONNECT.
                    if (devices.size() == 0) {
                        own.informInformation( "No Bluetooth computers found!");
                        action = ACTION_IDLE;
                        break;
                    }
                    action = ACTION_IDLE;
                    BluetoothRemoteControl.debug("Inquiry done!");

                    break;
                case DEVICE_SEARCH_CONNECT:
                    BluetoothRemoteControl.debug("DEVICE_SEARCH_CONNECT");
                    action = ACTION_SERVICE_SEARCH;

                    // The UUID to search for depends on the connect method read from the settings
                    // store. That method is CONNECT_DIRECT when nothing has been saved.
                    if (readConnectMethod()==CONNECT_DIRECT)
                    	uuidSet[0] = BRC_SERVER; 
                	else
                		uuidSet[0] = new UUID(0x1101);  //LOCAL SPP CONNECTION
                    

                    if (!searchServices()) {
                		parent.informSearchError("Service search failed!");                    
                		action = ACTION_IDLE;
                        state = READY;
                        break;
                    }
                   
                    // The search finished, but the chosen device offers no service with the
                    // requested UUID.
                    if (records.size() == 0) {
                		parent.informSearchError("No correct service found! Please make sure Bluetooth Remote Control is running!");                    
                		action = ACTION_IDLE;
                		state = READY;
                        break;
                    }
                    action = ACTION_IDLE;

                    action = ACTION_CONNECTING;
                    // false means the URL comes from the first service record found and is saved
                    // for a later reConnect.
                    if (!connectToBlutoothDevice(false)) {
                         
                		if (readConnectMethod()==CONNECT_DIRECT)
                			parent.informSearchError("Failed to connect!");                    
                		else
                			parent.informSearchError("Failed to connect! \n Have you set the correct \n PC COM port?");                    
                        action = ACTION_IDLE;
                        state = READY;
                        break;
                    }
                    state = CONNECTED;
                    parent.connectSuccess();
                    action = ACTION_IDLE;
                    break;
                case DIRECT_CONNECT:
                    // An empty string means no URL has been saved or the store could not be read.
                    s = readRecord();
                    if (s.length() > 0) {
                        BluetoothRemoteControl.debug("Connecting...");
                        //Connection URL found. Try to connect
                        action = ACTION_CONNECTING;
                        if (!connectToBlutoothDevice(true)) {
                            own.informError("Bluetooth direct connection failed!");
                            action = ACTION_IDLE;
                            state = READY;
                            break;
                        }
                        state = CONNECTED;
                        parent.connectSuccess();
                        action = ACTION_IDLE;
                        break;
                    } else {
                        own.informInformation("A connection to a Bluetooth computer has never been made!");
                        state = READY;
                        break;
                    }
                // A wakeup in these states does nothing, and the loop waits again.
                case CONNECTED:
                case INACTIVE:
                case DISCONNECTING:
                    break;
                default:
                    BluetoothRemoteControl.debugError("State error");
            }
        }
        // Runs only when the while condition sees isClosed. The returns after the wait skip this
        // close.
        try {
            conn.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Clears the old device list, starts a general inquiry and waits on the monitor, which the
     * caller holds, until inquiryCompleted, cancelSearch or destroy wakes it.
     */
    private String searchDevices() {
        devices.removeAllElements();
        String s = "";
        Vector names = new Vector();
        try {
            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (BluetoothStateException e) {
            return "Can't start inquiry now: " + e;
        }
        try {
            this.wait();
            BluetoothRemoteControl.debug("searchDevices");

        } catch (InterruptedException ie) {
            return "Unexpected interuption 2: " + ie;
        }
        if (isClosed) {
            return "User cancel!";
        }
        if (userCancel) {
            return "User cancel!";
        }

        switch (discType) {
            // INQUIRY_ERROR is handled like a normal completion, so devices found before the error
            // are still offered to the user.
            case DiscoveryListener.INQUIRY_COMPLETED:
            case DiscoveryListener.INQUIRY_ERROR:
                BluetoothRemoteControl.debug("INQUIRY_COMPLETED");
                if (devices.size() == 0) {
                    s = "";
                } else {
                    BluetoothRemoteControl.debug("Devices in range!");
                    for (int i = 0; i < devices.size(); i++) {
                        try {
                            // The false argument avoids forcing a new name query to the device. If
                            // the lookup fails, the placeholder name keeps names aligned with
                            // devices so the indexes still match.
                            names.addElement(((RemoteDevice) devices.elementAt(i)).getFriendlyName(false));
                        } catch (IOException ex) {
                            names.addElement("Computer");
                        } finally {
                        }
                    }

                    parent.showDevicesFound(names);                // Add found devices to dialog

                    s = "";
                }

                break;
            case DiscoveryListener.INQUIRY_TERMINATED:
                // The list is cleared so that a later connectToDevice cannot pick from partial
                // results.
                devices.removeAllElements();

                BluetoothRemoteControl.debug("INQUIRY_TERMINATED");
                s = "INQUIRY_TERMINATED...";
                break;
            default:
                s = "System error: " + " Unexpected device discovery code: " + discType;
        }
        BluetoothRemoteControl.debug("Inquiry end!");
        return s;
    }

    /**
     * Runs a single service search on devices[deviceToConnect] and waits for
     * serviceSearchCompleted. Starting the search is retried once only when it throws an Error,
     * while BluetoothStateException fails at once. true can come back with records empty, and the
     * caller checks for that.
     */
    private boolean searchServices() {
        records.removeAllElements();
        searchIDs = new int[1];

        BluetoothRemoteControl.debug("searchServices");
        for (int i = 0; i < 2; i++) {
            RemoteDevice device = (RemoteDevice) devices.elementAt(deviceToConnect);
            try {
                BluetoothRemoteControl.debug("discoveryAgent");
                // A null attribute set asks only for the default attributes in each returned
                // record.
                searchIDs[0] = discoveryAgent.searchServices(null, uuidSet, device, this);
                BluetoothRemoteControl.debug("discoveryAgent end");
            } catch (BluetoothStateException e) {
                BluetoothRemoteControl.debugError("Can't search services for: " + device.getBluetoothAddress() + " due to " + e);
                return false;
            } catch (Error err) {
                BluetoothRemoteControl.debugError("Search Error 1");
                if (i == 1) {
                    return false;
                }
                continue;
            }
            break;
        }
        try {
            this.wait();
        } catch (InterruptedException ie) {
            BluetoothRemoteControl.debugError("Unexpected interuption 4: " + ie);
            return false;
        }
        BluetoothRemoteControl.debug("searchServices end 1");
        if (isClosed || userCancel) {
            return false;
        }
        BluetoothRemoteControl.debug("searchServices end 2");
        return true;
    }

    /**
     * Opens conn from either the service record or the saved URL, retrying the open once after an
     * IOException. It then opens the output stream and starts the receiver thread. false comes
     * back when either stage fails.
     */
    private boolean connectToBlutoothDevice(boolean direct) {
        String url;
        BluetoothRemoteControl.debug("connectToBlutoothDevice");
        try {
            if (!direct) {
                // The URL asks for no authentication or encryption and does not require master
                // role. It is saved before opening, so the saved value reflects this attempt even
                // if the open fails.
                url = ((ServiceRecord) records.firstElement()).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                storeRecord(url);
                conn = (StreamConnection) Connector.open(url);
            } else {
                url = readRecord();
                BluetoothRemoteControl.debug(url);
                conn = (StreamConnection) Connector.open(url);
            }
        } catch (IOException e) {
            try {
                if (!direct) {
                    url = ((ServiceRecord) records.firstElement()).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                    storeRecord(url);
                    conn = (StreamConnection) Connector.open(url);
                } else {
                    url = readRecord();
                    BluetoothRemoteControl.debug(url);
                    conn = (StreamConnection) Connector.open(url);
                }
            } catch (IOException e2) {

                BluetoothRemoteControl.debugError("Connection failed! 1");
                return false;
            }

        }
        try {
            BluetoothRemoteControl.debug("conn.openOutputStream()");
            // The output stream is opened before the receiver is created. On failure the
            // connection is closed, and server is not created.
            out = conn.openOutputStream();
        } catch (IOException e) {
            try {
                conn.close();
            } catch (IOException ex) {
            } finally {
            }
            own.informError("Failed to open OutputStream!");
            return false;
        }
        // The constructor starts a thread that reads from conn at once.
        server = new BluetoothServer();

        BluetoothRemoteControl.debug("connectToBlutoothDevice end");
        return true;
    }

    /**
     * The value read here is discarded. The worker reads the URL again in the DIRECT_CONNECT
     * branch of mainLoop, and it is accepted only from READY.
     */
    public void reConnect() {
        readRecord();
        if (state == READY) {
            state = DIRECT_CONNECT;
            requestSearch();
        } else {
            own.informInformation("Local bluetooth device is busy!");
        }
    }

    /**
     * Called from the receiver thread through kill. It closes the output stream and then the
     * connection, and makes the client READY so it can connect again.
     */
    private void disconnectedByRemote() {
        try {
            out.close();
        } catch (IOException io) {
        } finally {
        }
        try {
            conn.close();
        } catch (IOException io) {
        } finally {
        }
        state = READY;
    }

    /**
     * Stops the receiver before closing the streams. It assumes server was created by a successful
     * connect.
     */
    public void disconnect() {

        server.destroy();
        try {
            out.close();
        } catch (IOException io) {
        } finally {
        }
        
        try {
            conn.close();
        } catch (IOException io) {
        } finally {
        }
        state = READY;
        }

    /**
     * Record 1 of the store holds the last connection URL, written with writeUTF. The method
     * returns an empty string when the store has no records, the record is missing or any
     * exception occurs. Passing true to openRecordStore creates an empty store on first use.
     */
    private String readRecord() {
        String s = "";
        byte data[] = null;

        try {
            db = RecordStore.openRecordStore("BluetoothRemoteControl", true); // creates the store if it doesn't exist
            try {
                if (db.getNumRecords() > 0) {
                    data = db.getRecord(1);
                } else {
                    db.closeRecordStore();
                    return s;     
                }

            } catch (InvalidRecordIDException e) {
            	BluetoothRemoteControl.debugError("Please connect to a device...");
                db.closeRecordStore();
                return s;
            } finally {

            }

            // data is non-null here because every path that leaves it null has already returned.
            ByteArrayInputStream binp = new ByteArrayInputStream(data);
            DataInputStream dinp = new DataInputStream(binp);

            s = dinp.readUTF();

            db.closeRecordStore();

        } catch (Exception e) {
        	BluetoothRemoteControl.debugError("Exception recordstore...");
        } finally {
        }
        return s;
    }

    /**
     * Deletes the whole store so the new record is its only one. A new store numbers its first
     * record 1, which is the ID readRecord looks up. The delete fails harmlessly on the first
     * save, when no store exists yet.
     */
    private void storeRecord(String s) {

        byte data[];
        try {
            try {
                RecordStore.deleteRecordStore("BluetoothRemoteControl");
            } catch (Exception e) {
            } finally {
            }
            db = RecordStore.openRecordStore("BluetoothRemoteControl", true);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);

            // writeUTF prefixes the string with its encoded length, which readUTF in readRecord
            // expects.
            dout.writeUTF(s);
            data = bout.toByteArray();
            db.addRecord(data, 0, data.length); //add data to the database

            db.closeRecordStore();

        } catch (Exception e) {
        	BluetoothRemoteControl.debugError("Exception recordstore...");
        } finally {
        }
    }

    /**
     * Removes the saved URL, so a later reConnect reports that no connection has been made. A
     * failure such as a missing store is ignored.
     */
    public void deleteRecord() {
        try {
            try {
                RecordStore.deleteRecordStore("BluetoothRemoteControl");
            } catch (Exception e) {
            } finally {
            }
        } finally {
        }
    }
    
    
    /**
     * Returns the first byte of record 1 in the settings store. It falls back to CONNECT_DIRECT
     * when the store is empty, the record is missing or an exception occurs.
     */
    public byte readConnectMethod() {
        byte data[] = null;
        byte setting = CONNECT_DIRECT;

        try {
            db = RecordStore.openRecordStore("BluetoothRemoteControlSettings", true); // creates the store if it doesn't exist
            try {
                if (db.getNumRecords() > 0) {
                    data = db.getRecord(1);
                } else {
                    db.closeRecordStore();
                    return setting;     
                }

            } catch (InvalidRecordIDException e) {
                db.closeRecordStore();
                return setting;     
            } finally {

            }
            
            setting = data[0];

            db.closeRecordStore();

        } catch (Exception e) {
        	BluetoothRemoteControl.debugError("Exception readSettingRecord...");
        } finally {
        }
        return setting;
    }
    
    /**
     * Uses the same delete-then-add sequence as storeRecord, so the setting is always record 1 of
     * a store with one record.
     */
    public void storeConnectMethod(byte connectMethod) {

        byte data[];
        try {
            try {
                RecordStore.deleteRecordStore("BluetoothRemoteControlSettings");
            } catch (Exception e) {
            } finally {
            }
            db = RecordStore.openRecordStore("BluetoothRemoteControlSettings", true);
          
            data = new byte[1];
            data[0] = connectMethod;
            db.addRecord(data, 0, data.length); //add data to the database

            db.closeRecordStore();

        } catch (Exception e) {
        	BluetoothRemoteControl.debugError("Exception storeSettingRecord...");
        } finally {
        }
    }
    
    
    /********************************************************************
     Receives packets from the connection on its own thread.
     ********************************************************************/
    public class BluetoothServer implements Runnable {

        /**
         * alive is cleared by kill and destroy. The read loop checks it on every pass and again
         * before delivering a packet.
         */
        private boolean alive;
        private InputStream in = null;

        private Thread serverProcessorThread;

        /**
         * This field is separate from the client's state and shadows it inside this class.
         * STATE_CONTINUE means part of a packet is already buffered.
         */
        private int state;
        private final int STATE_FIRST = 0;
        private final int STATE_CONTINUE = 1;

        /**
         * MAX_PACKET_SIZE is the size of the receive buffer. Each read leaves the last 500 bytes
         * unused.
         */
        private final int MAX_PACKET_SIZE = 50000;

        /**
         * The read thread starts as soon as the object is constructed, so conn must already be
         * open.
         */
        public BluetoothServer() {
            serverProcessorThread = new Thread(this);
            serverProcessorThread.start();
        }

        public void run() {
            mainLoop();
        }

        /**
         * Reassembles packets in buf starting at offset 0. memindex counts bytes kept from earlier
         * reads, and numreaded counts bytes from the latest read. A packet is a 4-byte header plus
         * the length that getLengthAtPos reads at offset 2, and it is complete once memindex +
         * numreaded - 4 is at least that length.
         */
        public void mainLoop() {
            try {
                in = conn.openInputStream();
            } catch (Exception e) {
               own.informInformation("Please restart! Exception connection failed no input stream!");
                return;
            } catch (java.lang.Error r) {
                own.informInformation("Please restart! Exception connection failed no input stream!");
                return;
            }

            alive = true;

            int numreaded = 0;
            byte[] buf = new byte[MAX_PACKET_SIZE];

            state = STATE_FIRST;
            int memindex = 0;
            int bytes = 0;
            boolean packetReady = false;
            boolean doLoop = true;
            while (alive) {

                try {

                    try {
                        // Each read appends after the kept bytes and leaves 500 spare at the end.
                        // For example, with memindex 1000 a read can return at most 50000 - 1000 -
                        // 500 = 48500 bytes.
                        numreaded = in.read(buf, memindex, MAX_PACKET_SIZE - memindex - 500);
                    } catch (IOException e1) {
                        // kill clears alive, so the end-of-stream check below skips own.show and
                        // the outer loop ends.
                        kill();
                        numreaded = -1;
                    } catch (Exception e) {
                        own.informInformation("Please restart! Exception Receive 1: " + e.toString());
                        return;
                    } catch (java.lang.Error r) {
                        kill();
                        numreaded = -1;
                    }
                    // A read of -1 while still alive means the remote end closed the stream. The
                    // connection is torn down, and own.show is called.
                    if (numreaded < 0 && alive) {
                        // The PC closed the connection
                        kill();
                        own.show();
                    }
                    if (numreaded > 0) {
                        
                        // The header is not complete yet, so the bytes are kept and the next read
                        // is appended. For example, a 3-byte read sets memindex to 3.
                        if (memindex + numreaded < 4) {
                            memindex += numreaded;
                            continue;
                        }

                        doLoop = true;
                        // Loops so that several packets arriving in one read are each delivered
                        // before the next read.
                        while (doLoop && (memindex + numreaded >= 4)) {
                            bytes = GUIGeneral.getLengthAtPos(buf, 2);
                            // The limit is 50000 - 500 - 4 = 49496 bytes, the largest payload that
                            // still fits in the buffer alongside its header.
                            if (bytes < 0 || bytes > MAX_PACKET_SIZE - 500 - 4) {
                                // Packet can never fit into the receive buffer
                                kill();
                                break;
                            }
                            packetReady = false;
                            switch (state) {
                                case STATE_FIRST:
                                    // For example, with memindex 0, a 10-byte read and a length of
                                    // 20, 20 > 6, so 10 bytes are kept and the receiver waits for
                                    // more in STATE_CONTINUE.
                                    if (bytes > memindex + numreaded - 4) {
                                        memindex += numreaded;
                                        state = STATE_CONTINUE;
                                        doLoop = false;
                                    } else {
                                        packetReady = true;
                                    }
                                    break;
                                case STATE_CONTINUE:
                                    if (bytes > memindex + numreaded - 4) {
                                        // Get the rest of the packet
                                        memindex += numreaded;
                                        doLoop = false;
                                    } else {
                                        packetReady = true;
                                    }
                                    break;
                            }
                            
                            if (alive) {
                                if (packetReady) {
                                    // For example, with memindex 0, a 14-byte read and a length of
                                    // 6, a 10-byte packet is passed on. posNew = 14 - 10 = 4, so
                                    // the next packet's 4 bytes move to the front.
                                    own.receive(buf, bytes + 4);
                                    state = STATE_FIRST;
                                    packetReady = false;

                                    // restoreMem copies the leftover bytes of the next packet to
                                    // offset 0, so the next header is always read at the start of
                                    // buf.
                                    if (memindex + numreaded > bytes + 4) {
                                        //Set memindex on beginning of next packet
                                        int posNew = memindex + numreaded - (bytes + 4);
                                        restoreMem(buf, 0, bytes + 4, posNew);
                                        memindex = posNew;
                                    } else {
                                        memindex = 0;
                                        doLoop = false;
                                    }
                                    // numreaded is zeroed because the leftover bytes are now
                                    // counted in memindex. continue rechecks the header of the
                                    // next packet when at least 4 bytes remain.
                                    numreaded = 0;
                                    continue;
                                }
                            }
                        }
                    }
                } catch (Exception ei) {
                	own.informError("Please restart! Receive Exception 2: " + ei.toString());
                    return;
                } catch (java.lang.Error err) {
                	own.informInformation("Please restart! Receive Error 2: " + err.toString());
                    return;
                }

            }
        }

        
        /**
         * Ends the read loop and closes the input stream before the client closes the output
         * stream and the connection and becomes READY.
         */
        private void kill() {
            alive = false;
            try {
                in.close();
            } catch (IOException ie) {
            } finally {
            }
            disconnectedByRemote();
        }

        /**
         * Moves bytes from offset to down to offset from, copying forward. This works because from
         * is 0 and to is beyond every byte copied.
         */
        private void restoreMem(byte buffer[], int from, int to, int bytes) {
            for (int i = 0; i < bytes; i++) {
                buffer[from + i] = buffer[to + i];
            }
        }

        /**
         * Clears alive and closes the input stream so a blocked read returns or fails, after which
         * the loop stops because alive is false.
         */
        public void destroy() {
            alive = false;
            try {
                in.close();
            } catch (IOException ie) {
            } finally {
            }
        }

    }
}
