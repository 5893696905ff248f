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

public BluetoothRemoteControl()
{
    helpText = "Bluetooth Remote Control is a universal PC remote controller.\n\nReconnect -> Connect to the last connected computer\n\nSearch -> Search for Bluetooth equiped computers\n\nConnect Settings -> If you have to set the COM port in the PC program select \"COM Port\" otherwise \"Direct (Default)\"\n\nCopyright www.vendor.example";
    noSupport = "Bluetooht Remote Control do not support this phone!\n\nThis is because the phone do not support the JAVA Bluetooth API JSR-82";
    backCommand = new Command("Back", 2, 2);
    exitCommand = new Command("Exit", 7, 2);
    SCR_MAIN_OK_CMD = new Command("OK", 4, 2);
    SCR_MAIN_SAVE_CMD = new Command("Save", 4, 2);
    debug = new Command("debug1", 1, 1);
    debug2 = new Command("debug2", 1, 1);
    menu = new List("Bluetooth RC", 3);
    helpScreen = new Alert("Help");
    isInactive = false;
    supportBluetooth = true;
    // Probe for the JSR-82 Bluetooth API
    try
    {
        Class.forName("javax.bluetooth.LocalDevice");
    }
    catch(Exception exception)
    {
        supportBluetooth = false;
    }
    if(supportBluetooth)
    {
        helpScreen.addCommand(backCommand);
        helpScreen.setTimeout(-2);
        helpScreen.setString("Bluetooth Remote Control is a universal PC remote controller.\n\nReconnect -> Connect to the last connected computer\n\nSearch -> Search for Bluetooth equiped computers\n\nConnect Settings -> If you have to set the COM port in the PC program select \"COM Port\" otherwise \"Direct (Default)\"\n\nCopyright www.vendor.example");
        helpScreen.setCommandListener(this);
        menu.addCommand(exitCommand);
        menu.addCommand(SCR_MAIN_OK_CMD);
        String s = new String("ReConnect...");
        menu.append(s, null);
        String s1 = new String("Search...");
        menu.append(s1, null);
        String s2 = new String("Connect Settings");
        menu.append(s2, null);
        String s3 = new String("Help");
        menu.append(s3, null);
        menu.setCommandListener(this);
        findPhone = new GUISearch(this);
        bt_client = new BluetoothClient(this);
        apps = new Applications(this, bt_client);
        findPhone.registerBluetoothClient(bt_client);
        bt_client.registerConnectUI(findPhone);
        startScreen = new StartUpCanvas(this, this);
        Object obj = null;
        String as[] = {
            "Direct (Default)", "COM Port"
        };
        settings_menu = new List("Connect Settings", 1, as, ((Image []) (obj)));
        settings_menu.addCommand(backCommand);
        settings_menu.addCommand(SCR_MAIN_SAVE_CMD);
        settings_menu.setCommandListener(this);
        startAliveTimer(7000);
    } else
    {
        helpScreen.addCommand(backCommand);
        helpScreen.setTimeout(-2);
        helpScreen.setString("Bluetooht Remote Control do not support this phone!\n\nThis is because the phone do not support the JAVA Bluetooth API JSR-82");
        helpScreen.setCommandListener(this);
        menu.addCommand(exitCommand);
        menu.setCommandListener(this);
    }
}

void completeInitialization(boolean flag)
{
    debug("CompleteInitialization");
    if(!flag)
    {
        Alert alert = new Alert("Error", "Can't inititialize bluetooth", null, AlertType.ERROR);
        alert.setTimeout(10000);
        showAlert(alert);
    }
}

public void startApp()
{
    if(!isInactive)
    {
        if(supportBluetooth)
            startScreen.showStartUp();
        else
        if(!supportBluetooth)
        {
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

Displayable getDisplayable()
{
    return menu;
}

public void receive(byte abyte0[], int i)
{
    apps.receive(abyte0, i);
}

private void disconnect()
{
    bt_client.disconnect();
}

public void pauseApp()
{
    isInactive = true;
}

protected void destroyApp(boolean flag)
{
    if(supportBluetooth)
    {
        try
        {
            killAliveTimer();
            bt_client.destroy();
            if(findPhone != null)
                findPhone.destroy();
        }
        catch(Exception exception) { }
    }
}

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
        bt_client.deleteRecord();
        if(settings_menu.getSelectedIndex() == 0)
            bt_client.storeConnectMethod((byte)0);
        else
            bt_client.storeConnectMethod((byte)1);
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
                    String s = menu.getString(i);
                    if(s.compareTo("ReConnect...") == 0)
                    {
                        debug("ReConnecting...");
                        findPhone.reConnect();
                    } else
                    if(s.compareTo("Search...") == 0)
                    {
                        debug("Connecting...");
                        findPhone.startSearching();
                    } else
                    if(s.compareTo("Connect Settings") == 0)
                    {
                        debug("Connect Settings");
                        if(bt_client.readConnectMethod() == 0)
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
    show();
    Alert alert = new Alert("Error", s, null, AlertType.ERROR);
    alert.setTimeout(10000);
    showAlert(alert);
}

void informInformation(String s)
{
    show();
    Alert alert = new Alert("Information", s, null, AlertType.INFO);
    alert.setTimeout(10000);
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

public void startDiconnectTimer(int i)
{
    killTimer = new KillConnectionTimerTask(this);
    timer = new Timer();
    timer.schedule(killTimer, i);
}

public void startAliveTimer(int i)
{
    aliveTimer = new AliveTimerTask(this);
    aTimer = new Timer();
    aTimer.schedule(aliveTimer, i, i);
}

public static class AliveTimerTask extends TimerTask
{

    public void run()
    {
        owner.apps.pollConnectionLost();
    }

    private final BluetoothRemoteControl owner;

    public AliveTimerTask(BluetoothRemoteControl bluetoothremotecontrol)
    {
        owner = bluetoothremotecontrol;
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

    public KillConnectionTimerTask(BluetoothRemoteControl bluetoothremotecontrol)
    {
        owner = bluetoothremotecontrol;
    }
}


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

    public StartUpCanvas(BluetoothRemoteControl bluetoothremotecontrol, BluetoothRemoteControl bluetoothremotecontrol1)
        {
        owner = bluetoothremotecontrol;
        parent = bluetoothremotecontrol1;
        fullWith = getWidth();
        fullHeight = getHeight();
        try
        {
            img = null;
            img = Image.createImage("/images/StartUp.png");
        }
        catch(Exception exception) { }
    }

    protected void keyPressed(int i)
    {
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
        try
        {
            setFullScreenMode(true);
            String s = "Bluetooth RC";
            String s1 = "Loading...";
            int i = graphics.getClipX();
            int j = graphics.getClipY();
            int k = graphics.getClipWidth();
            int l = graphics.getClipHeight();
            graphics.setColor(0xffffff);
            graphics.fillRect(i, j, k, l);
            Font font = graphics.getFont();
            int i1 = font.getHeight();
            int j1 = font.stringWidth(s);
            int k1 = font.stringWidth(s1);
            graphics.setColor(0);
            graphics.setFont(font);
            if(img != null)
            {
                graphics.drawString(s1, (k - k1) / 2, 20, 20);
                graphics.drawImage(img, (fullWith - img.getWidth()) / 2, (fullHeight - img.getHeight()) / 2, 20);
            } else
            {
                graphics.drawString(s, (k - j1) / 2, (l - i1) / 2, 20);
                graphics.drawString(s1, (k - k1) / 2, (l - i1) / 2 + i1, 20);
            }
        }
        catch(Throwable throwable)
        {
            throw throwable;
        }
    }

    protected void sizeChanged(int i, int j)
    {
        fullWith = i;
        fullHeight = j;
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
            canvas.owner.apps.setMaxScreenSize(canvas.fullWith, canvas.fullHeight);
            canvas.parent.show();
        }

        private final StartUpCanvas canvas;

        public ExitStartUp(StartUpCanvas startupcanvas)
        {
            canvas = startupcanvas;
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
private GUISearch findPhone;
private BluetoothClient bt_client;
private Applications apps;
private boolean supportBluetooth;
private StartUpCanvas startScreen;
private KillConnectionTimerTask killTimer;
private Timer timer;
private AliveTimerTask aliveTimer;
private Timer aTimer;
static final int ALERT_TIMEOUT = 10000;
private boolean isInactive;

}
