/*
 * Runs a phone-side remote controller as a MIDlet, first probing for the JSR-82 Bluetooth API.
 * With the API present, the constructor builds the main menu, help alert and settings list, wires
 * GUISearch, BluetoothClient and Applications together, and starts a repeating alive timer.
 * Without it, only a help alert with the unsupported message and an Exit command are set up.
 * startApp shows a splash canvas; a key press or a 2 second timer passes the screen size to
 * Applications and switches to the main menu. Menu commands start reconnecting, searching,
 * settings or help, and alerts are queued to appear over the menu.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class BluetoothRemoteControl extends MIDlet
    implements CommandListener
{
    static void debugError(String s)
    {
    }

    static void debug(String s)
    {
    }

/**
 * Commands, the menu and the help alert are created before the Bluetooth probe because both
 * branches below use them.
 */
public BluetoothRemoteControl()
{
    helpText = "Bluetooth Remote Control is a universal PC remote controller.\n\nReconnect -> Connect to the last connected computer\n\nSearch -> Search for Bluetooth equiped computers\n\nConnect Settings -> If you have to set the COM port in the PC program select \"COM Port\" otherwise \"Direct (Default)\"\n\nCopyright www.vendor.example";
    noSupport = "Bluetooht Remote Control do not support this phone!\n\nThis is because the phone do not support the JAVA Bluetooth API JSR-82";
    backCommand = new Command("Back", Command.BACK, 2);
    exitCommand = new Command("Exit", Command.EXIT, 2);
    SCR_MAIN_OK_CMD = new Command("OK", Command.OK, 2);
    SCR_MAIN_SAVE_CMD = new Command("Save", Command.OK, 2);
    debug = new Command("debug1", Command.SCREEN, 1);
    debug2 = new Command("debug2", Command.SCREEN, 1);
    menu = new List("Bluetooth RC", List.IMPLICIT);
    helpScreen = new Alert("Help");
    isInactive = false;
    supportBluetooth = true;
    // Probe for the JSR-82 Bluetooth API
    try
    {
        // If the class is absent the lookup throws, and supportBluetooth turns false, so none of
        // the Bluetooth objects below are created.
        Class.forName("javax.bluetooth.LocalDevice");
    }
    catch(Exception exception)
    {
        supportBluetooth = false;
    }
    if(supportBluetooth)
    {
        helpScreen.addCommand(backCommand);
        helpScreen.setTimeout(Alert.FOREVER);
        helpScreen.setString(helpText);
        helpScreen.setCommandListener(this);
        menu.addCommand(exitCommand);
        menu.addCommand(SCR_MAIN_OK_CMD);
        menu.append("ReConnect...", null);
        menu.append("Search...", null);
        menu.append("Connect Settings", null);
        menu.append("Help", null);
        menu.setCommandListener(this);
        searchUI = new GUISearch(this);
        bt_client = new BluetoothClient(this);
        apps = new Applications(this, bt_client);
        // The search UI and the client are registered with each other here, before any menu action
        // can reach either of them.
        searchUI.registerBluetoothClient(bt_client);
        bt_client.registerConnectUI(searchUI);
        startScreen = new StartUpCanvas(this, this);
        String connectMethods[] = {
            "Direct (Default)", "COM Port"
        };
        settings_menu = new List("Connect Settings", List.EXCLUSIVE, connectMethods, null);
        settings_menu.addCommand(backCommand);
        settings_menu.addCommand(SCR_MAIN_SAVE_CMD);
        settings_menu.setCommandListener(this);
        // 7000 is both the first delay and the period, so Applications.pollConnectionLost runs
        // every 7 seconds until killAliveTimer cancels it.
        startAliveTimer(7000);
    } else
    {
        helpScreen.addCommand(backCommand);
        helpScreen.setTimeout(Alert.FOREVER);
        helpScreen.setString(noSupport);
        helpScreen.setCommandListener(this);
        menu.addCommand(exitCommand);
        menu.setCommandListener(this);
    }
}

/**
 * Only a failed initialization is reported; ready == true does nothing beyond the debug call.
 */
void completeInitialization(boolean ready)
{
    debug("CompleteInitialization");
    if(!ready)
    {
        Alert alert = new Alert("Error", "Can't inititialize bluetooth", null, AlertType.ERROR);
        alert.setTimeout(ALERT_TIMEOUT);
        showAlert(alert);
    }
}

/**
 * pauseApp sets isInactive, so a resume only clears the flag and keeps the current screen instead
 * of showing the splash again.
 */
public void startApp()
{
    if(!isInactive)
    {
        if(supportBluetooth)
            startScreen.showStartUp();
        else
        {
            // The menu is made current first so that Back on the help alert returns to a menu
            // holding only Exit.
            show();
            Display display = Display.getDisplay(this);
            display.setCurrent(helpScreen);
        }
    } else
    {
        isInactive = false;
    }
}

void show()
{
    Display display = Display.getDisplay(this);
    display.setCurrent(menu);
}

/**
 * showAlert uses this as the screen to return to once an alert is dismissed.
 */
Displayable getDisplayable()
{
    return menu;
}

/**
 * Incoming bytes go straight to Applications; only the first length bytes of data are meaningful.
 */
public void receive(byte data[], int length)
{
    apps.receive(data, length);
}

private void disconnect()
{
    bt_client.disconnect();
}

public void pauseApp()
{
    isInactive = true;
}

protected void destroyApp(boolean unconditional)
{
    // The alive timer is cancelled before the client is destroyed so polling stops first; any
    // exception is swallowed so shutdown still completes.
    if(supportBluetooth)
    {
        try
        {
            killAliveTimer();
            bt_client.destroy();
            if(searchUI != null)
                searchUI.destroy();
        }
        catch(Exception exception) { }
    }
}

/**
 * Each branch matches a command together with the screen it came from; the menu's implicit select
 * and its OK command both fall through to the label-based dispatch at the end.
 */
public void commandAction(Command command, Displayable displayable)
{
    debug("OK");
    if(command == exitCommand && displayable == menu)
    {
        destroyApp(true);
        notifyDestroyed();
    } else
    if(command == backCommand && displayable == helpScreen)
        Display.getDisplay(this).setCurrent(menu);
    else
    if(command == SCR_MAIN_SAVE_CMD && displayable == settings_menu)
    {
        // The stored record is deleted before the new method is stored; index 0 is "Direct
        // (Default)" and 1 is "COM Port", matching the order of connectMethods.
        bt_client.deleteRecord();
        if(settings_menu.getSelectedIndex() == 0)
            bt_client.storeConnectMethod(BluetoothClient.CONNECT_DIRECT);
        else
            bt_client.storeConnectMethod(BluetoothClient.CONNECT_COM);
        Display.getDisplay(this).setCurrent(menu);
    } else
    if(command == backCommand && displayable == settings_menu)
    {
        Display.getDisplay(this).setCurrent(menu);
    } else
    {
        if(command == debug)
            return;
        if(command == debug2)
        {
            debug("debug2...");
        } else
        {
            if(displayable == menu)
            {
                try
                {
                    int i = ((List)displayable).getSelectedIndex();
                    // The menu item is chosen by its text, so these comparisons must match the
                    // strings appended in the constructor exactly.
                    String s = menu.getString(i);
                    if(s.compareTo("ReConnect...") == 0)
                    {
                        debug("ReConnecting...");
                        searchUI.reConnect();
                    } else
                    if(s.compareTo("Search...") == 0)
                    {
                        debug("Connecting...");
                        searchUI.startSearching();
                    } else
                    if(s.compareTo("Connect Settings") == 0)
                    {
                        debug("Connect Settings");
                        // Any stored method other than CONNECT_DIRECT preselects "COM Port".
                        if(bt_client.readConnectMethod() == BluetoothClient.CONNECT_DIRECT)
                            settings_menu.setSelectedIndex(0, true);
                        else
                            settings_menu.setSelectedIndex(1, true);
                        Display.getDisplay(this).setCurrent(settings_menu);
                    } else
                    if(s.compareTo("Help") == 0)
                    {
                        Display.getDisplay(this).setCurrent(helpScreen);
                    }
                }
                catch(Exception exception) { }
                return;
            }
            
        }
    }
}

void informError(String s)
{
    // The menu is shown first so the alert returns to it when dismissed.
    show();
    Alert alert = new Alert("Error", s, null, AlertType.ERROR);
    alert.setTimeout(ALERT_TIMEOUT);
    showAlert(alert);
}

void informInformation(String s)
{
    show();
    Alert alert = new Alert("Information", s, null, AlertType.INFO);
    alert.setTimeout(ALERT_TIMEOUT);
    showAlert(alert);
}

// MicroEmulator shows an Alert at once but other screens later: queue the alert behind them
private void showAlert(final Alert alert)
{
    Display.getDisplay(this).callSerially(new Runnable() {
        public void run()
        {
            Display.getDisplay(BluetoothRemoteControl.this).setCurrent(alert, getDisplayable());
        }
    });
}

void connectSuccess()
{
    apps.requestApp();
    apps.show();
}

/**
 * Each call creates a new Timer and task; after delay milliseconds the task disconnects and shows
 * the main menu once.
 */
public void startDiconnectTimer(int delay)
{
    killTimer = new KillConnectionTimerTask(this);
    timer = new Timer();
    timer.schedule(killTimer, delay);
}

public void startAliveTimer(int period)
{
    aliveTimer = new AliveTimerTask(this);
    aTimer = new Timer();
    aTimer.schedule(aliveTimer, period, period);
}

public static class AliveTimerTask extends TimerTask
{

    public void run()
    {
        // Runs on the Timer thread, not the UI thread.
        owner.apps.pollConnectionLost();
    }

    private final BluetoothRemoteControl owner;

    public AliveTimerTask(BluetoothRemoteControl owner)
    {
        this.owner = owner;
    }
}


public static class KillConnectionTimerTask extends TimerTask
{
    public void run()
    {
        owner.disconnect();
        owner.show();
    }

    private final BluetoothRemoteControl owner;

    public KillConnectionTimerTask(BluetoothRemoteControl owner)
    {
        this.owner = owner;
    }
}


/**
 * Error and Exception are both caught, which covers a NullPointerException when startAliveTimer
 * was never called.
 */
public void killAliveTimer()
{
    try {
        aliveTimer.cancel();
	    aTimer.cancel();
    }
    catch (Error e) { }
    catch (Exception e) { }
}

public static class StartUpCanvas extends Canvas
{

    /**
     * The same MIDlet is passed as both owner and parent; owner is used to reach apps and parent
     * to get the Display.
     */
    public StartUpCanvas(BluetoothRemoteControl owner, BluetoothRemoteControl parent)
        {
        this.owner = owner;
        this.parent = parent;
        // These sizes are read before full screen mode is set; sizeChanged updates them once paint
        // switches to full screen. A failed image load leaves img null, and paint then draws text
        // only.
        fullWith = getWidth();
        fullHeight = getHeight();
        try
        {
            img = null;
            img = Image.createImage("/images/StartUp.png");
        }
        catch(Exception exception) { }
    }

    protected void keyPressed(int keyCode)
    {
        // Cancelling the exit timer stops ExitStartUp from repeating this same switch to the menu
        // after a key has already done it.
        exitTimer.cancel();
        owner.apps.setMaxScreenSize(fullWith, fullHeight);
        parent.show();
    }

    public void showStartUp()
    {
        exitTimer = new Timer();
        exitTimer.schedule(new ExitStartUp(this), 2000L);
        Display display = Display.getDisplay(parent);
        display.setCurrent(this);
        repaint();
    }

    public void paint(Graphics graphics)
    {
        // Switching to full screen here can trigger sizeChanged, which keeps fullWith and
        // fullHeight at the full screen size.
        setFullScreenMode(true);
        String title = "Bluetooth RC";
        String loading = "Loading...";
        // Text is centred in the clip area while the image is centred in the full screen size,
        // e.g. clip width 240 and text width 60 give x = (240 - 60) / 2 = 90.
        int x = graphics.getClipX();
        int y = graphics.getClipY();
        int width = graphics.getClipWidth();
        int height = graphics.getClipHeight();
        graphics.setColor(0xffffff);
        graphics.fillRect(x, y, width, height);
        Font font = graphics.getFont();
        int fontHeight = font.getHeight();
        int titleWidth = font.stringWidth(title);
        int loadingWidth = font.stringWidth(loading);
        graphics.setColor(0);
        graphics.setFont(font);
        if(img != null)
        {
            graphics.drawString(loading, (width - loadingWidth) / 2, 20, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(img, (fullWith - img.getWidth()) / 2, (fullHeight - img.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        } else
        {
            // Without the image, the title is centred vertically and "Loading..." sits one font
            // height below, e.g. height 320 and fontHeight 20 give y = 150 and 170.
            graphics.drawString(title, (width - titleWidth) / 2, (height - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(loading, (width - loadingWidth) / 2, (height - fontHeight) / 2 + fontHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void sizeChanged(int w, int h)
    {
        fullWith = w;
        fullHeight = h;
    }

    private final BluetoothRemoteControl owner;
    private BluetoothRemoteControl parent;
    public int fullWith;
    public int fullHeight;
    private Image img;
    private Timer exitTimer;

    public static class ExitStartUp extends TimerTask
    {

        public void run()
        {
            // Runs on the timer thread after 2 seconds and does the same as keyPressed, except
            // that it does not cancel the timer.
            canvas.owner.apps.setMaxScreenSize(canvas.fullWith, canvas.fullHeight);
            canvas.parent.show();
        }

        private final StartUpCanvas canvas;

        public ExitStartUp(StartUpCanvas canvas)
        {
            this.canvas = canvas;
        }
    }

}

private final String helpText;
private final String noSupport;
private final Command backCommand;
private final Command exitCommand;
private final Command SCR_MAIN_OK_CMD;
private final Command SCR_MAIN_SAVE_CMD;
private final Command debug;
private final Command debug2;
private List menu;
private List settings_menu;
private final Alert helpScreen;
private GUISearch searchUI;
private BluetoothClient bt_client;
private Applications apps;
private boolean supportBluetooth;
private StartUpCanvas startScreen;
private KillConnectionTimerTask killTimer;
private Timer timer;
private AliveTimerTask aliveTimer;
private Timer aTimer;
/**
 * Alerts stay up for 10000 ms, that is 10 seconds.
 */
static final int ALERT_TIMEOUT = 10000;
/**
 * Set by pauseApp and cleared by startApp, so a resume can be told apart from the first start.
 */
private boolean isInactive;

}
