/*
 * Checks each kind of screen the PC can put on the phone, and the packets those screens send back,
 * over one link to a PC with the main menu item Music. The class fixes no test order. Every test
 * except vibrate begins by sending its own screen, and vibrate only requires that the screen does
 * not change.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The PC's screens on the phone and the answers they send back. */
public class ScreensTest extends PhoneHarness
{
    /**
     * Read by the test side and sent to the phone as the image's bytes.
     */
    static final String PNG = "src/main/resources/images/StartUp.png";
    static PC pc;

    @BeforeClass
    public static void connect() throws Exception
    {
        pc = connectedPC("Music");
    }

    /** Presses and releases a key on the current canvas; the PC gets both. */
    static void keyReachesPC(int code, int sent) throws Exception
    {
        // The press arrives as 0/4 and the release as 0/5, both with the same key number.
        key(code);
        pc.expect("phone 0/4 " + sent);
        pc.expect("phone 0/5 " + sent);
    }

    @Test
    public void applicationMenuPages() throws Exception
    {
        StringBuffer menu = new StringBuffer("menu Playlist");
        // 45 songs: the first page shows Songs 1 to 40 plus Next..., which makes 41 entries.
        for (int i = 1; i <= 45; i++)
            menu.append("|Song ").append(i);
        pc.send(menu.toString());
        List list = (List) waitFor("Song 40, Next...]");
        assertEquals("Playlist", list.getTitle());
        assertEquals(41, list.size());
        choose("Next...");
        assertEquals("[Previous..., Song 41, Song 42, Song 43, Song 44, Song 45]", items((List) waitFor("Previous...")).toString());
        choose("Song 43");
        // The number is the zero-based index in the whole menu: Song 43 on page two gives 42.
        pc.expect("phone 0/6 42");
        command("Back");
        pc.expect("phone 0/7");
        // names so short that the last one starts past the payload's length, counted without the header
        pc.send("menu Files|A|B|C");
        // Worked numbers: the payload is 7 + 3 + 3 + 3 = 16 bytes, and C's field begins at packet
        // offset 4 + 13 = 17, past 16.
        waitFor("[A, B, C]");
    }

    @Test
    public void playerKeys() throws Exception
    {
        // The field after the title is six 16-bit numbers, and the Java "\\n" becomes "\r\n" in
        // packet().
        pc.send("player <b>Song\\nArtist|200|50|2|1|0|1");
        waitForClass("GUIGeneral$MyCanvas");
        keyReachesPC('7', 7);
        key(LEFT_SOFT);
        // The left soft key on the player sends 0/9, not a key press and release.
        pc.expect("phone 0/9");
    }

    @Test
    public void imageAndFullScreenImage() throws Exception
    {
        pc.send("image " + PNG);
        waitForClass("GUIGeneral$MyImageCanvas");
        // # reaches the PC as 17, and DOWN (-2) as 13.
        keyReachesPC('#', 17);
        pc.send("fullimage " + PNG);
        // send has returned after the phone answered the version request; the pause leaves time
        // for the display to switch.
        Thread.sleep(200);
        assertTrue(access().isFullScreenMode());
        keyReachesPC(DOWN, 13);
    }

    @Test
    public void percentInput() throws Exception
    {
        pc.send("percent Volume|30");
        Form form = (Form) waitForClass("GUIGeneral");
        // The gauge is the form's second item.
        Gauge gauge = (Gauge) form.get(1);
        assertEquals("Volume", gauge.getLabel());
        assertEquals(30, gauge.getValue());
        // the user moves the gauge; MicroEmulator tells no listener of it, a phone does
        gauge.setValue(31);
        gauge.notifyStateChanged();
        // The new value arrives as a 16-bit number under 0/6.
        pc.expect("phone 0/6 31");
        command("OK");
        pc.expect("phone 0/9");
    }

    @Test
    public void progress() throws Exception
    {
        pc.send("progress Copying files");
        Gauge gauge = (Gauge) ((Form) waitForClass("GUIGeneral")).get(1);
        assertEquals("Copying files", gauge.getLabel());
        // The progress screen's gauge runs with no fixed value.
        assertEquals(Gauge.CONTINUOUS_RUNNING, gauge.getValue());
    }

    @Test
    public void textSoftKeys() throws Exception
    {
        pc.send("text Note|first row\\nsecond row\\nthird row");
        waitForClass("GUIGeneral$MyTitleCanvas");
        key(LEFT_SOFT);
        pc.expect("phone 0/9");
        key(RIGHT_SOFT);
        pc.expect("phone 0/7");
    }

    @Test
    public void textInput() throws Exception
    {
        pc.send("input Search|abc");
        TextBox box = (TextBox) waitFor("Search");
        assertEquals("abc", box.getString());
        box.setString("hello world");
        command("OK");
        pc.expect("phone 0/10 \"hello world\"");
        command("Back");
        pc.expect("phone 0/7");
    }

    @Test
    public void screenProperty() throws Exception
    {
        // Sent as bytes because the 0/12 answer comes before any version answer that send(String)
        // would wait for.
        pc.send(PCStandIn.packet("screen"));
        String[] size = pc.next(false).split(" ");
        assertEquals("0/12", size[1]);
        DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
        int smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        // The first two numbers are only checked to be positive; the last two must be the full
        // width, and the full height less one small-font row and 4 pixels.
        assertTrue(Integer.parseInt(size[2]) > 0 && Integer.parseInt(size[3]) > 0);
        assertEquals(display.getFullWidth(), Integer.parseInt(size[4]));
        assertEquals(display.getFullHeight() - smallFont - 4, Integer.parseInt(size[5]));
    }

    @Test
    public void titleCanvas() throws Exception
    {
        pc.send("title Song|Artist|first row\\nsecond row|1:23");
        waitForClass("GUIGeneral$MyTitleCanvas");
        keyReachesPC('2', 2);
        pc.send("titleimage Song|Artist|first row|20|20|1:24");
        // Two more title screens, kinds 1 and 2, replace the first one.
        pc.send("titlepicture " + PNG + "|20|20");
        Thread.sleep(200);
        waitForClass("GUIGeneral$MyTitleCanvas");
        keyReachesPC('3', 3);
    }

    @Test
    public void vibrate() throws Exception
    {
        final Device device = DeviceFactory.getDevice();
        final Vector calls = new Vector();
        // Records every vibrate argument and passes each call on to the real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class }, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
            {
                if (method.getName().equals("vibrate"))
                    calls.addElement(args[0]);
                return method.invoke(device, args);
            }
        }));
        try
        {
            Object screen = current();
            pc.send("vibrate 500");
            // Polls up to 100 × 50 ms = 5 s.
            for (int i = 0; i < 100 && calls.isEmpty(); i++)
                Thread.sleep(50);
            assertEquals("[500]", calls.toString());
            // Vibrating leaves the current screen in place.
            assertSame(screen, current());
        }
        finally
        {
            // Restores the real device for the tests that follow.
            DeviceFactory.setDevice(device);
        }
    }
}
