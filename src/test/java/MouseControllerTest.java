/*
 * Connects the phone to a PC whose main menu holds only Mouse, then checks the mouse controller
 * screen (class GUIInput) and the packets its keys and soft keys send. Tests run in name order on
 * the shared static pc.
 */
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

/** The mouse controller the PC puts on the phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MouseControllerTest extends PhoneHarness
{
    static PC pc;

    @BeforeClass
    public static void connect() throws Exception
    {
        pc = connectedPC("Mouse");
    }

    /**
     * Each key checked here is followed by a 1/4 packet after its own packet.
     */
    static void keyReachesPC(int code, String sent) throws Exception
    {
        key(code);
        pc.expect(sent);
        pc.expect("phone 1/4");
    }

    @Test
    public void a_textModeAndPicture() throws Exception
    {
        // Sent as bytes because the phone's 1/2 answer comes before any version answer that
        // send(String) would wait for.
        pc.send(PCStandIn.packet("mousepicture src/main/resources/images/StartUp.png"));
        pc.expect("phone 1/2 0");
        waitForClass("GUIInput");
        pc.send("menu Files|Open|Close");
        waitFor("Files");
        // Packet 1/0 brings the controller back after the PC's menu.
        pc.send("mouse");
        waitForClass("GUIInput");
    }

    @Test
    public void b_keys() throws Exception
    {
        pc.send("mouse");
        waitForClass("GUIInput");
        keyReachesPC('5', "phone 1/1 5 0");
        keyReachesPC(LEFT_SOFT, "phone 1/1 15 0");
        keyReachesPC(RIGHT_SOFT, "phone 1/3");
        keyReachesPC(-8, "phone 1/6");
        // # and * change the screen, so their release goes to the new screen
        access().keyPressed('#');
        pc.expect("phone 1/1 17 0");
        ((TextBox) waitFor("Text Input")).setString("hello");
        command("OK");
        pc.expect("phone 1/5 \"hello\"");
        waitForClass("GUIInput");
        access().keyPressed('*');
        waitFor("Right mouse button click");
        command("Back");
        waitForClass("GUIInput");
    }
}
