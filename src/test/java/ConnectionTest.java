import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.EmulatorTestsHelper;

import static org.junit.Assert.assertTrue;

/** Search, connect, reconnect, the PC's main menu, alive, disconnect. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionTest extends PhoneHarness
{
    /**
     * Created in b_ and reused by every later test; still null during a_, which needs no PC to be
     * found.
     */
    static PC pc;

    @BeforeClass
    public static void start() throws Exception
    {
        // With the emulated air present, so the MIDlet gets a working stack; started once for the
        // whole class.
        startPhone(true);
    }

    /**
     * Each step waits: waitFor allows up to 20 s for the device inquiry to list the computer
     * before choose picks it.
     */
    static void connectBySearch(String computer) throws Exception
    {
        choose("Search...");
        waitFor(computer);
        choose(computer);
    }

    @Test
    public void a_noComputerFound() throws Exception
    {
        // The phone's own menu after the splash; no service has been published yet, so the search
        // must come back empty.
        waitFor("ReConnect...");
        choose("Search...");
        waitFor("No Bluetooth computers found!");
        dismiss();
    }

    @Test
    public void b_searchListsPCAndConnects() throws Exception
    {
        pc = new PC(new String[] { "Music", "Slides", "Mouse" }).start();
        waitFor("ReConnect...");
        connectBySearch("Office PC");
        pc.expect("phone 0/1");
    }

    @Test
    public void c_mainMenuItemChosen() throws Exception
    {
        waitFor("[Music, Slides, Mouse]");
        choose("Slides");
        // Choosing index 1 sends 0/3; decode reads that payload as big-endian 16-bit values, so
        // bytes 0,1 print as 1.
        pc.expect("phone 0/3 1");
        // names so short that the last ones start past the payload's length, counted without the header
        pc.send("mainmenu A|B|C");
        // Worked numbers: each name is a 2-byte length plus 1 byte, so the payload is 9 bytes, and
        // C's field starts at packet offset 10 (4-byte header + 6).
        waitFor("[A, B, C]");
    }

    @Test
    public void d_aliveAndVersion() throws Exception
    {
        // The byte form is used because send(String) would add a version request and expect 0/14
        // as the next packet, before the 0/13 alive answer.
        pc.send(PCStandIn.packet("alive"));
        pc.expect("phone 0/13");
        pc.send(PCStandIn.packet("version"));
        pc.expect("phone 0/14 1");
    }

    @Test
    public void d_packetsJoinedOrSplitAreCut() throws Exception
    {
        byte[] version = PCStandIn.packet("version"), menu = PCStandIn.packet("mainmenu One|Two");
        // Both packets go out in one write, so the phone must cut one read into two packets.
        byte[] joined = new byte[version.length + menu.length];
        System.arraycopy(version, 0, joined, 0, version.length);
        System.arraycopy(menu, 0, joined, version.length, menu.length);
        pc.send(joined);
        pc.expect("phone 0/14 1");
        waitFor("[One, Two]");
        menu = PCStandIn.packet("mainmenu Music|Slides|Mouse");
        // The split falls after the 4-byte header and the first string's 2-byte length, so the
        // phone holds a header whose payload has not yet arrived.
        byte[] head = new byte[6], rest = new byte[menu.length - 6];
        System.arraycopy(menu, 0, head, 0, 6);
        System.arraycopy(menu, 6, rest, 0, rest.length);
        pc.send(head);
        // Leaves time for the first 6 bytes to be read on their own before the rest is sent.
        Thread.sleep(300);
        pc.send(rest);
        // The menu is back to the three items the following tests wait for.
        waitFor("[Music, Slides, Mouse]");
    }

    @Test
    public void e_backLeavesThePC() throws Exception
    {
        // Back on the PC's main menu tells the PC (0/15) and returns to the phone's own menu.
        command("Back");
        pc.expect("phone 0/15");
        waitFor("ReConnect...");
    }

    @Test
    public void f_reconnectToKeptURL() throws Exception
    {
        // ReConnect uses the URL kept from the last link, with no search.
        choose("ReConnect...");
        pc.expect("phone 0/1");
        waitFor("[Music, Slides, Mouse]");
    }

    @Test
    public void g_pcDisconnects() throws Exception
    {
        pc.send("disconnect");
        waitFor("ReConnect...");
    }

    @Test
    public void h_silentPCDropped() throws Exception
    {
        // Read by each new link's alive thread; at 0 it sends no alive requests, so the phone's
        // own alive poll drops the silent link.
        pc.alivePeriod = 0;
        choose("ReConnect...");
        pc.expect("phone 0/1");
        waitFor("[Music, Slides, Mouse]");
        waitFor("ReConnect...");
        // Restored for the links that later tests open.
        pc.alivePeriod = 3000;
    }

    @Test
    public void i_savedSettingForgetsURL() throws Exception
    {
        choose("Connect Settings");
        choose("COM Port");
        // Saving a setting makes ReConnect report that no connection was ever made.
        command("Save");
        choose("ReConnect...");
        waitFor("A connection to a Bluetooth computer has never been made!");
        dismiss();
    }

    @Test
    public void j_comPortConnects() throws Exception
    {
        waitFor("ReConnect...");
        connectBySearch("Office PC");
        pc.expect("phone 0/1");
        waitFor("[Music, Slides, Mouse]");
        command("Back");
        pc.expect("phone 0/15");
    }

    @Test
    public void k_computerWithoutService() throws Exception
    {
        // A second device that is discoverable but publishes no service.
        EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run()
            {
                try
                {
                    LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                }
                catch (Exception e)
                {
                    // Runnable.run cannot throw checked exceptions, so the failure is wrapped.
                    throw new RuntimeException(e);
                }
            }
        });
        waitFor("ReConnect...");
        connectBySearch("EmuDevice0B1000000001");
        waitFor("No correct service found! Please make sure Bluetooth Remote Control is running!");
    }

    @Test
    public void l_pcClosesTheLink() throws Exception
    {
        // a PC that closes the link once the phone has asked for the main menu
        final Vector name = new Vector();
        EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run()
            {
                try
                {
                    LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                    // The same service URL, so the phone's search finds the service and connects.
                    StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open(PCStandIn.SERVICE_URL);
                    name.addElement(LocalDevice.getLocalDevice().getFriendlyName());
                    StreamConnection conn = notifier.acceptAndOpen();
                    InputStream in = conn.openInputStream();
                    // Blocks until the phone sends its first byte, then drops the link.
                    in.read();
                    in.close();
                    conn.close();
                }
                catch (IOException e)
                {
                    throw new RuntimeException(e);
                }
            }
        });
        // Polls up to 100 × 50 ms = 5 s for the name, which is stored only once the service is
        // published.
        for (int i = 0; i < 100 && name.isEmpty(); i++)
            Thread.sleep(50);
        // Closes the alert k_ left on screen; the test then expects the search list, which still
        // shows Office PC.
        dismiss();
        waitFor("Office PC");
        command("Back");
        waitFor("ReConnect...");
        connectBySearch((String) name.elementAt(0));
        long start = System.currentTimeMillis();
        waitFor("ReConnect...");
        // the alive poll would drop the silent link only after 7 s
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}
