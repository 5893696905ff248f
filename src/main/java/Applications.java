import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

final class Applications implements CommandListener
{
    // Constants
    private final Command APP_BACK_CMD  = new Command("Back", Command.BACK, 1);
    private final Command SCR_MAIN_OK_CMD = new Command("OK", Command.OK, 1);

    private List controls = new List("Bluetooth RC", List.IMPLICIT);
    private BluetoothRemoteControl parent;
    private BluetoothClient bt_client;
    private GUIInput            mouseUI;
    private GUIGeneral          generalUI;
    private String startString = "Waiting for PC...";
    private byte versionNum = 1;

    public int maxScreenX;
    public int maxScreenY;

    private boolean isInRange;

    /**
     * Creates a new Input-Data screen.
     *
     * @param parent    Parent midlet, used to restore menues
     * @param bt_client Bluetooth client used to connect to PC
     */
    public Applications(BluetoothRemoteControl parent, BluetoothClient bt_client)
    {
        this.parent     = parent;
        this.bt_client  = bt_client;
        mouseUI         = new GUIInput(this, parent);
        generalUI       = new GUIGeneral(this, parent, "Bluetooth RC");
        // Setup the user interface
        controls.addCommand(APP_BACK_CMD);
        controls.addCommand(SCR_MAIN_OK_CMD);
        controls.setCommandListener(this);
        // Starts false, so a poll that finds the client connected before any message has passed
        // disconnects it at once.
        isInRange = false;
    }

    /**
     * Show input screen.
     */
    public void show()
    {
        Display.getDisplay(parent).setCurrent(controls);
    }

    /**
     * Send data to PC.
     *
     * @param data Header with type, command and length, followed by data.
     */
    public void write(byte data[])
    {
        // Outgoing messages also count as activity for pollConnectionLost.
        isInRange = true;
        bt_client.write(data);
    }

    /**
     * Receiving data from Bluetooth server, data is interpreted based on the
     * first 4 bytes. Header: 1st: type, 2nd: command, 3rd, 4th: length.
     *
     * @param data Array of data, first 4 bytes contains header
     */
    public void receive(byte data[], int length)
    {
        // Any traffic from the PC marks the link as alive before dispatch, so even a message that
        // fails to parse still counts for pollConnectionLost.
        try
        {
            isInRange = true;
            // Byte 0 selects the handler: 0 is a control command handled here, 1 goes to the input
            // screen, and any other type is dropped silently.
            switch (data[0])
            {
                case 0:
                    executeCommand(data, length);
                    break;
                case 1:
                    mouseUI.execute(data, length);
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            parent.informError("Applications "+e.toString());
        }
        catch (Error e)
        {
            parent.informError("Applications "+e.toString());
        }
    }

    /**
     * Execute commands from PC.
     *
     * @param data   Header: type, command, length + information.
     */
    private void executeCommand(byte data[], int length)
                            throws Exception, Error
    {
        try
        {
            switch (data[1])
            {
                case 0:
                    // The list is cleared first so no stale menu remains while the disconnect
                    // timer runs.
                    BluetoothRemoteControl.debug("Disconnect");
                    controls.deleteAll();
                    parent.startDiconnectTimer(1000);
                    break;
                case 1:
                    showMainMenu(data, length);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    generalUI.execute(data, length);
                    break;
                case 10:
                    respondAlive();
                    break;
                case 11:
                    respondVersion();
                    break;
                case 12:
                case 13:
                case 14:
                    generalUI.execute(data, length);
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            // Each level prefixes its own name before rethrowing, so the text reaching informError
            // reads as a call path, e.g. "Applications ... executeCommand ... showMainMenu ...".
            throw new Exception("executeCommand "+e.toString());
        }
        catch (Error e)
        {
            throw new Error("executeCommand "+e.toString());
        }
    }

    /**
     * Create a list with main menu, each name is a UTF-8 string preceded by
     * its length.
     *
     * @param data   Command, length followed by names (UTF8 with length).
     */
    private void showMainMenu(byte data[], int length) throws Exception, Error
    {
        try
        {
            BluetoothRemoteControl.debug("showMainMenu");
    
            int pos = 2;
            int len = 0;
            String menuName = null;
    
            // Bytes 2 and 3 hold the payload length. The payload starts after the 4-byte header,
            // so it ends at len + 4.
            len = GUIGeneral.getLengthAtPos(data, pos);
    
    BluetoothRemoteControl.debug("L: "+Integer.toString(len));
    
            // The list is cleared before parsing, so a malformed entry leaves only the names
            // appended before the exception.
            controls.deleteAll();
    
            // Each entry is a 2-byte length followed by that many UTF-8 bytes. For names "A" and
            // "BC", len is 3 + 4 = 7 and pos goes 4, 7, 11, stopping at 11.
            pos = pos + 2; // first string
            while (pos < len + 4)
            {
                // Get command length
                int cmdLen = GUIGeneral.getLengthAtPos(data, pos);
                // Get menu name
                menuName = new String(data, pos + 2, cmdLen, "UTF-8");
                // Add menu name to list of choices
                controls.append(menuName, null);
    BluetoothRemoteControl.debug("L: "+Integer.toString(cmdLen));
    BluetoothRemoteControl.debug("Row: "+menuName );
                pos = pos + 2 + cmdLen; // next string
            }
            show();
        }
        catch (Exception e)
        {
            throw new Exception("showMainMenu "+e.toString());
        }
        catch (Error e)
        {
            throw new Error("showMainMenu "+e.toString());
        }
    }

    /**
     * Request main menu, also show the waiting text.
     */
    public void requestApp()
    {
        controls.deleteAll();
        controls.append(startString, null);
        byte request[] = new byte[4];
        request[0] = 0;
        request[1] = 1;
        request[2] = 0;
        request[3] = 0;

        write(request);
    }

    /**
     * Set max values of screen, leaving room for a line of text.
     *
     * @param width   Max value of screen X
     * @param height  Max value of screen Y
     */
    public void setMaxScreenSize(int width, int height)
    {
        // Height of text is needed when make off limits
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        maxScreenX = width;
        maxScreenY = height;
        // Reserves one line of small text plus 4 pixels. With height 208 and a font height of 14,
        // maxScreenY is 208 - 18 = 190.
        maxScreenY -= f.getHeight() + 4  ; // Frame and one space
    }

    /**
     * Respond to alive messages, just send back an alive message.
     */
    private void respondAlive()
    {
        byte request[] = new byte[4];
        request[0] = 0;
        // The alive reply uses command 13, not the incoming command 10.
        request[1] = 13;
        request[2] = 0;
        request[3] = 0;
        write(request);
    }

    /**
     * Server want version info.
     */
    private void respondVersion()
    {
        // Length field is 1, so the single payload byte is the version number.
        byte request[] = new byte[5];
        request[0] = 0;
        request[1] = 14;
        request[2] = 0;
        request[3] = 1;
        request[4] = versionNum;
        write(request);
    }

    /**
     * User choice to disconnect.
     */
    private void userDisconnect()
    {
        byte request[] = new byte[4];
        request[0] = 0;
        request[1] = 15;
        request[2] = 0;
        request[3] = 0;
        write(request);
    }

    /**
     * Back key has been pressed.
     */
    public void sendBack()
    {
        BluetoothRemoteControl.debug("BACK");
        byte request[] = new byte[4];
        request[0] = 0;
        request[1] = 7;
        request[2] = 0;
        request[3] = 0;
        write(request);
    }

    /**
     * OK key has been pressed.
     */
    public void sendOK()
    {
        BluetoothRemoteControl.debug("OK");
        byte request[] = new byte[4];
        request[0] = 0;
        request[1] = 9;
        request[2] = 0;
        request[3] = 0;
        write(request);
    }

    /**
     * Action when command is selecting from a menu.
     */
    public void commandAction(Command c, Displayable s)
    {
        if (c == APP_BACK_CMD)
        {
            // Command 15 must be written before bt_client.disconnect() or it has no open
            // connection to go out on.
            userDisconnect(); // Disconnect nicely
            bt_client.disconnect();
            controls.deleteAll();
            parent.show();
        }
        else if (s == controls || c == SCR_MAIN_OK_CMD)
        {
            try
            {
                // Any exception here, including the cast, is swallowed, so a failed selection
                // sends nothing.
                int menuNr = ((List)s).getSelectedIndex();
                // Header with length 2, followed by the selected index written at bytes 4 and 5.
                byte request[] = new byte[6];
                BluetoothRemoteControl.debug("Menu selected: "+Integer.toString(menuNr));
                request[0] = 0;
                request[1] = 3;
                request[2] = 0;
                request[3] = 2;
                GUIGeneral.setLengthAtPos(request, 4, menuNr);
                write(request);
            }
            catch (Exception ex)
            { // Ignore any exception
            }
        }
    }

    /**
     * Check if bluetooth connection still is open.  Do this every x seconds
     * to abort connection, the reason for this to avoid client that stays
     * open for ever.
     */
    public void pollConnectionLost()
    {
        // Two-step check: each poll clears the flag and only write or receive sets it again. A
        // connected client is therefore dropped after one full poll interval with no traffic in
        // either direction.
        if (bt_client.getState() == BluetoothClient.CONNECTED)
        {
            if (!isInRange)
            { // Disconnect midlet
                bt_client.disconnect();
                parent.show();
            }
            else
            {
                isInRange = false;
            }
        }
    }

    /**
     * Show error message.
     *
     * @param text   Text to display as error message.
     */
    void informError(String text)
    {
        show();
        Alert errorAlert = new Alert("Error", text, null, AlertType.ERROR);
        errorAlert.setTimeout(BluetoothRemoteControl.ALERT_TIMEOUT);
        // After the alert times out, the display returns to the menu list.
        Display.getDisplay(parent).setCurrent(errorAlert, controls);
    }

    /**
     * Show information message.
     *
     * @param text   Text to display as information message.
     */
    void informInformation(String text)
    {
        show();
        Alert errorAlert = new Alert("Information", text, null, AlertType.INFO);
        errorAlert.setTimeout(BluetoothRemoteControl.ALERT_TIMEOUT);
        Display.getDisplay(parent).setCurrent(errorAlert, controls);
    }

    /**
     * Check if left soft key pressed.
     *
     * @param keyCode   The event key code.
     * @return          true if Left soft key pressed, else false.
     */
    public boolean leftSoftKey(int keyCode)
    {
        // Handsets report different codes for the same soft key, so several values are accepted.
        if (keyCode == -6)
        {
            return true;
        }
        else if (keyCode == 21 || keyCode == -21)
        {
            return true;
        }
        else if (keyCode == -1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Check if right soft key pressed.
     *
     * @param keyCode   The event key code.
     * @return          true if Right soft key pressed, else false.
     */
    public boolean rightSoftKey(int keyCode)
    {
        // Several codes are accepted for the same reason as in leftSoftKey.
        if (keyCode == -7)
        {
            return true;
        }
        else if (keyCode == 22 || keyCode == -22)
        {
            return true;
        }
        else if (keyCode == -4)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Check if clear key pressed.
     *
     * @param keyCode   The event key code.
     * @return          true if clear soft key pressed, else false.
     */
    public boolean clearKey(int keyCode)
    {
        if (keyCode == -8)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public int debugMouseKeyRelease()
    {
        return mouseUI.debugKeyRelease;
    }

    public int debugMouseKeyPress()
    {
        return mouseUI.debugKeyPress;
    }
}
