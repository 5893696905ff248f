import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Starts the MIDlet as MicroEmulator does, with the phone on BlueCove's emulated air, and works its keys. */
public abstract class PhoneHarness
{
    /**
     * Negative key codes of the emulated keypad; digits, '#' and '*' are passed as their
     * characters.
     */
    static final int DOWN = -2, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Set by startPhone; every screen lookup goes through it, and it stays null if the MIDlet
     * never starts.
     */
    static MIDlet midlet;

    /** air: the emulated Bluetooth air is there (else no emulator service is reachable). */
    static void startPhone(boolean air) throws Exception
    {
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emulator.properties", "stubs/emulator.properties");
        if (air)
        {
            // Makes this thread's emulated stack the default, so that threads the MIDlet starts
            // use it too.
            EmulatorTestsHelper.startInProcessServer();
            EmulatorTestsHelper.useThreadLocalEmulator("2", null);
            BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        }
        else
        {
            // No emulator service here: this port takes the call and hangs up after half a second, so the
            // stack fails after the MIDlet has started, as a phone's radio would; a refused port fails before it
            final ServerSocket noService = new ServerSocket(0);
            Thread hangUp = new Thread() {
                public void run()
                {
                    try
                    {
                        while (true)
                        {
                            // Takes calls until the socket fails; that exception ends the thread.
                            Socket call = noService.accept();
                            Thread.sleep(500);
                            call.close();
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            };
            // A daemon thread, so it never keeps the JVM alive.
            hangUp.setDaemon(true);
            hangUp.start();
            System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
            // The registry lookup goes to the socket that hangs up.
            System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(noService.getLocalPort()));
        }
        // the JDK's Timer: MicroEmulator's own may miss a task scheduled as it starts (the splash never ends)
        Headless.main(new String[] { "--usesystemclassloader", "BluetoothRemoteControl" });
        // Waits up to 10 s (100 × 100 ms) for the MIDlet.
        for (int i = 0; i < 100 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++)
            Thread.sleep(100);
    }

    /** Starts the phone and the PC stand-in, connects them through Search and waits for the PC's main menu. */
    static PC connectedPC(String item) throws Exception
    {
        startPhone(true);
        PC pc = new PC(new String[] { item }).start();
        // choose waits for the list, so the splash needs no wait of its own.
        choose("Search...");
        choose("Office PC");
        pc.expect("phone 0/1");
        waitFor(item);
        return pc;
    }

    static Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the current screen is of that class. */
    static Displayable waitForClass(String name) throws Exception
    {
        // Waits up to 15 s (300 × 50 ms); the assert then names the class that was shown.
        for (int i = 0; i < 300 && (current() == null || !current().getClass().getName().equals(name)); i++)
            Thread.sleep(50);
        assertEquals(name, current().getClass().getName());
        return current();
    }

    static DisplayAccess access()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void key(int code)
    {
        access().keyPressed(code);
        access().keyReleased(code);
    }

    /** Gives the current screen the command with that label, as its soft key does. */
    static void command(String label)
    {
        // The commands of the screen now shown, as its UI layer holds them.
        Vector commands = access().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++)
        {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals(label))
            {
                onEventThread(c);
                return;
            }
        }
        fail("no command " + label + " on " + current());
    }

    /** Dismisses the current alert, as its soft key does. */
    static void dismiss()
    {
        onEventThread(Alert.DISMISS_COMMAND);
    }

    /** A soft key's command runs on the event thread, after the screens queued before it are shown. */
    static void onEventThread(final Command c)
    {
        // Taken now, so the command goes to this screen even if another is shown before the event
        // thread runs it.
        final Displayable d = current();
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run()
            {
                access().commandAction(c, d);
            }
        });
    }

    /** Waits up to 20 s until the current screen shows text: in its title, an alert's text or a list's items. */
    static Displayable waitFor(String text) throws Exception
    {
        String shown = null;
        // Up to 400 × 50 ms = 20 s. A list titled "Menu" with items A and B reads "Menu|[A, B]",
        // so "[A, B]" matches only a list of exactly those items, in order.
        for (int i = 0; i < 400; i++)
        {
            Displayable d = current();
            shown = d == null ? "" : d.getTitle() + "|" + (d instanceof Alert ? ((Alert) d).getString() : d instanceof List ? items((List) d).toString() : "");
            if (shown.indexOf(text) >= 0)
                return d;
            Thread.sleep(50);
        }
        fail("no screen with \"" + text + "\"; shown: " + shown);
        return null;
    }

    /** Chooses an item of the current list by its text. */
    static void choose(String item) throws Exception
    {
        for (int i = 0; i < 300; i++)
        {
            Displayable d = current();
            if (d instanceof List && items((List) d).contains(item))
            {
                ((List) d).setSelectedIndex(items((List) d).indexOf(item), true);
                key(SELECT);
                return;
            }
            Thread.sleep(50);
        }
        fail(item + " is not listed");
    }

    /** The PC stand-in on a Bluetooth stack of its own; it keeps what the phone sends. */
    static class PC extends PCStandIn implements Runnable
    {
        /**
         * Guarded by its own monitor: received runs on the PC's serving thread, next on the test
         * thread.
         */
        final Vector packets = new Vector();

        PC(String[] menu)
        {
            super(new Vector(Arrays.asList(menu)));
        }

        PC start() throws Exception
        {
            EmulatorTestsHelper.runNewEmulatorStack(this);
            return this;
        }

        public void run()
        {
            try
            {
                // The service is published before the first accept.
                publish();
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
            super.run();
        }

        protected void received(String packet)
        {
            super.received(packet);
            synchronized (packets)
            {
                packets.addElement(packet);
                packets.notifyAll();
            }
        }

        /** Waits for the next packet from the phone; alive answers are passed over unless wanted. */
        String next(boolean alive) throws Exception
        {
            synchronized (packets)
            {
                // One deadline for the whole wait; each wait(500) returns at the latest in half a
                // second so the deadline is checked.
                long end = System.currentTimeMillis() + 20000;
                while (System.currentTimeMillis() < end)
                {
                    if (packets.isEmpty())
                        packets.wait(500);
                    else if (alive || !packets.elementAt(0).equals("phone 0/13"))
                        return (String) packets.remove(0);
                    else
                        packets.removeElementAt(0);
                }
            }
            fail("the phone sent nothing");
            return null;
        }

        void expect(String packet) throws Exception
        {
            // Alive answers are kept only when the test waits for one.
            assertEquals(packet, next(packet.equals("phone 0/13")));
        }

        /** Sends a command's packet and waits until the phone has handled it (its answer to 0/11 follows). */
        void send(String command) throws Exception
        {
            // A command the phone answers itself (screen, mousepicture) must go through
            // send(byte[]), or its answer would meet this expect first.
            send(packet(command));
            send(packet("version"));
            expect("phone 0/14 1");
        }
    }

    static Vector items(List list)
    {
        Vector v = new Vector();
        try
        {
            // Stops at the first index that is gone; the short result fails the caller's check,
            // and it looks again.
            for (int i = 0; i < list.size(); i++)
                v.addElement(list.getString(i));
        }
        catch (IndexOutOfBoundsException e)
        {
            // the phone is filling the list anew; the next look reads it whole
        }
        return v;
    }
}
