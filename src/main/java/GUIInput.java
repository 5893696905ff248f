/*
 * Shows either a title screen or an image received from the remote side, and turns phone key
 * presses into small byte packets handed to parent.write. Incoming packets arrive through execute:
 * showPic decodes an image and acknowledges it, and show switches to text mode. UI callbacks such
 * as keyPressed only set a flag under this object's monitor and notify. A worker thread, started
 * in the constructor, waits on that monitor and runs the matching handler. Every outgoing packet
 * starts with PACKET_INPUT and a type byte, and the fixed packets put the payload length in bytes
 * 2 and 3, e.g. 0,2 for two payload bytes.
 */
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
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * This Class handles the user input via the mobile phones keypad.
 */
class GUIInput extends Canvas implements Runnable, CommandListener {
    
    /**
     * this is the shown help.
     */
    private final String helpText =
            "OK: Left mouse button click \n\r" +
            "F: Left mouse button click \n\r" +
            "<: Scroll left \n\r" +
            ">: Scroll right \n\r" +
            "^: Scroll up \n\r" +
            "v: Scroll down \n\r" +
            "C: Text clear \n\r" +
            "0: Right mouse button click \n\r" +
            "1: Text space\n\r" +
            "2: Scroll up \n\r" +
            "3: Text enter \n\r" +
            "4: Scroll left \n\r" +
            "5: Left mouse button click \n\r" +
            "6: Scroll right \n\r" +
            "7: Zoom in \n\r" +
            "8: Scroll down \n\r" +
            "9: Zoom out \n\r" +
            "#: Text input \n\r";
    
    /**
     * Shows the key map in helpText; its timeout is set to FOREVER, so it stays until its Back
     * command returns to this canvas.
     */
    private final Alert helpScreen = new Alert("Help", "", null, AlertType.INFO);
    
    /**
     * Values written into payload byte 4 to name the key. They are this protocol's codes, not MIDP
     * key codes, which interpretate translates into them.
     */
    private static byte NUM0 = 0;
    private static byte NUM1 = 1;
    private static byte NUM2 = 2;
    private static byte NUM3 = 3;
    private static byte NUM4 = 4;
    private static byte NUM5 = 5;
    private static byte NUM6 = 6;
    private static byte NUM7 = 7;
    private static byte NUM8 = 8;
    private static byte NUM9 = 9;
    private static byte NUM_LEFT = 10;
    private static byte NUM_RIGHT = 11;
    private static byte NUM_UP = 12;
    private static byte NUM_DOWN = 13;
    private static byte NUM_FIRE = 15;
    private static byte KEY_POUND = 17;
    
    /**
     * Chooses which branch paint draws: the title screen or the last received image.
     */
    final private int MODE_TEXT = 0;
    final private int MODE_PIC = 1;
       
    /**
     * Packet type values, placed at index 1 after the PACKET_INPUT marker at index 0.
     */
    final private int PACKET_INPUT = 1;
    final private int PACKET_PIC = 2;
    final private int PACKET_UNLOAD = 3;
    final private int PACKET_KEY_RELASE = 4;
    final private int PACKET_TEXTINPUT = 5;
    final private int PACKET_CLEARKEY = 6;
    
    /**
     * Type bytes that execute accepts in data[1] to trigger key handling.
     */
    final private int KEY_PRESS = 10;
    final private int KEY_RELEASE = 11; 
     
    /** Command <code>Back</code> when in the main screen. */
    final private Command SCR_MAIN_BACK_CMD =   new Command("Back", Command.BACK, 1);
    /** Command <code>OK</code> when in the main screen. */
    final private Command SCR_MAIN_OK_CMD =     new Command("OK", Command.OK, 1);
    
    /**
     * parent receives every outgoing packet and classifies soft and clear keys; own is only used
     * to obtain the Display.
     */
    private Applications parent;
    private BluetoothRemoteControl own;
    
    private Thread thread;
    private int mode;
    private int w;
    private int h;
    /**
     * Acknowledgement sent after each successfully decoded image: header INPUT, PIC, length 0,1
     * and a one-byte payload of 0.
     */
    byte[] picDisplayed;
    
    private Font font;
    private int fontHeight;
    private int fontWidth;
    private int boxHight;
    private int fontWidthHelp;
    /**
     * Left null when the platform already double-buffers; paint then draws straight onto the
     * screen Graphics.
     */
    private Image offScreen;
    
    private Image image;
    int bColor;
    int fColor;
    int borderColor;
    
    byte[] intKeyPress;
    /**
     * Written by keyPressed on the UI thread and read later by keyIsPressed on the worker. A
     * second press before the worker runs overwrites the first code.
     */
    private int keyPressCode;
    
    byte[] intKeyRelease;
    
    byte[] intClearKey;
    
    /** for debug. */
    public int debugKeyPress;
    /** for debug. */
    public int debugKeyRelease;
    
    /**
     * Set by producers under the monitor and cleared by mainLoop after handling. Several events of
     * one kind before the worker wakes collapse into one handling.
     */
    private boolean isNewInputText;
    private boolean isNewInputPic;
    private boolean isKeyPress;
    private boolean isKeyRelease;
    
    private TextBox textInput;
    
    public GUIInput(Applications parent, BluetoothRemoteControl own) {
        this.parent = parent;
        this.own = own;
        setCommandListener(this);
        
        //HelpScreen
        helpScreen.addCommand(SCR_MAIN_BACK_CMD);
        // FOREVER keeps the alert up until dismissed instead of timing out back to the previous
        // screen.
        helpScreen.setTimeout(Alert.FOREVER);
        helpScreen.setString(helpText);
        helpScreen.setCommandListener(this);
        
        mode = MODE_PIC;
        
        picDisplayed = new byte[5];
        
        picDisplayed[0] = PACKET_INPUT;
        picDisplayed[1] = PACKET_PIC;
        picDisplayed[2] = 0;
        picDisplayed[3] = 1;
        picDisplayed[4] = 0;
        
        // Allocates a full-screen image for manual double buffering only when the Canvas lacks it.
        if (!isDoubleBuffered()) {
                offScreen = Image.createImage(getWidth(), getHeight());
        }
        
        Display display = Display.getDisplay(own);
        bColor = display.getColor(Display.COLOR_BACKGROUND);
        fColor = display.getColor(Display.COLOR_FOREGROUND);
        borderColor = display.getColor(Display.COLOR_BORDER);
        
        // Keeps the bottom bar visible: if the border colour matches the background, the
        // foreground is used for the border instead.
        if (bColor == borderColor) {
            borderColor = fColor;
        }
        
        // If text would be invisible, falls back to black on white regardless of the theme.
        if (bColor == fColor) {
            bColor = 0xFFFFFF;
            fColor = 0x000000;
            borderColor = 0x000000;
        }
        
        intKeyPress = new byte[4];
        intKeyPress[0] = PACKET_INPUT;
        intKeyPress[1] = KEY_PRESS;
        intKeyPress[2] = 0;
        intKeyPress[3] = 0;
        
        intKeyRelease = new byte[4];
        intKeyRelease[0] = PACKET_INPUT;
        intKeyRelease[1] = KEY_RELEASE;
        intKeyRelease[2] = 0;
        intKeyRelease[3] = 0;
        
        intClearKey = new byte[4];
        intClearKey[0] = PACKET_INPUT;
        intClearKey[1] = PACKET_CLEARKEY;
        intClearKey[2] = 0;
        intClearKey[3] = 0;
        
        debugKeyRelease = 0;
        debugKeyPress = 0;
        isNewInputText = false;
        isNewInputPic = false;
        isKeyPress = false;
        isKeyRelease = false;
        
        // The worker blocks in wait until a producer notifies, so starting it before the text box
        // exists does no work yet.
        thread = new Thread(this);
        thread.start();
        
        textInput = new TextBox("Text Input", "", 300, TextField.ANY);
        textInput.addCommand(SCR_MAIN_BACK_CMD);
        textInput.addCommand(SCR_MAIN_OK_CMD);
        textInput.setCommandListener(this);
        
        // Full-screen mode hides the system soft-key labels, which is why addOptions draws its own
        // bar.
        this.setFullScreenMode(true);
    }
    
    public void run() {
        mainLoop();
    }
    
    /**
     * Synchronized, so the worker holds the monitor except while in wait. Producers, which also
     * synchronize, block while a handler runs. Handlers run in fixed order: picture, text, press,
     * release. Exceptions are swallowed so the loop keeps serving, and only an interrupt ends it.
     */
    private synchronized void mainLoop() {
        while (true) {
            try {
                try {
                    // A notify cannot be missed here, because a producer can only notify while
                    // holding the monitor, which is free only during this wait.
                    this.wait();
                } catch (InterruptedException e) {
                    BluetoothRemoteControl.debugError("Unexpected mainLoop: " + e);
                    break;
                }

                if (isNewInputPic) {
                    showPicMode();
                    isNewInputPic = false;
                }
                if (isNewInputText) {
                    showTextMode();
                    isNewInputText = false;
                }
                if (isKeyPress) {
                    keyIsPressed();
                    isKeyPress = false;
                }
                if (isKeyRelease) {
                    keyIsReleased();
                    isKeyRelease = false;
                }
            } catch (Exception e) { }
        }
    }
    
    /**
     * Dispatches on data[1]. Type 0 and PACKET_PIC go through the worker. KEY_PRESS and
     * KEY_RELEASE run the handlers directly on the caller's thread, using whatever keyPressCode
     * was last stored. Any other type is ignored.
     */
    public void execute(byte[] data, int len) {
        switch (data[1]) {
        case 0: // show only text
            show();
            break;
        case PACKET_PIC:
            showPic(data, len);
            break;
        case KEY_PRESS:
            keyIsPressed();
            break;
        case KEY_RELEASE:
            keyIsReleased();
            break;
        default:
            break;
        }
    }

    private void showHelpScreen() {
        Display.getDisplay(own).setCurrent(helpScreen);
    }
    
    /**
     * Clears earlier text so each # press starts an empty entry.
     */
    private void showTextBox() {
        textInput.setString("");
        Display.getDisplay(own).setCurrent(textInput);
    }
    
    private void show() {
        synchronized (this) {
            isNewInputText = true;
            this.notify();
        }
    }
    
    /**
     * The image bytes start at offset 4, with their length read from bytes 2–3. If decoding fails,
     * the method returns without an acknowledgement or repaint, and the previous image stays.
     */
    private void showPic(byte[] data, int len) {
        synchronized (this) {
            try {
                image = Image.createImage(data, 4, GUIGeneral.getLengthAtPos(data, 2));
            } catch (Exception e) {
                return;
            }

            // The acknowledgement goes out only after createImage succeeded, still inside the
            // monitor.
            write(picDisplayed);
            isNewInputPic = true;
            this.notify();
        }
    }
    
    /**
     * Takes over the display only if neither the help alert nor the text box is showing, so an
     * arriving image does not pull the user out of them. The stored image appears on the next
     * paint. Errors are swallowed as well as exceptions.
     */
    private void showPicMode() {
        BluetoothRemoteControl.debug("showPicMode");
        try {
            mode = MODE_PIC;
            if ((!helpScreen.isShown()) && (!textInput.isShown())) {
                Display.getDisplay(own).setCurrent(this);
                repaint();
            }
        } catch (Exception  e) {
        } catch (Error e) {
        }
    }
    
    private void showTextMode() {
        BluetoothRemoteControl.debug("showTextMode");
        mode = MODE_TEXT;
        if ((!helpScreen.isShown()) && (!textInput.isShown())) {
            Display.getDisplay(own).setCurrent(this);
            repaint();
        }
    }

    /**
     * Runs on the UI event thread and defers the work to the worker through the flag.
     */
    protected void keyPressed(int keyCode) {
        synchronized (this) {
            BluetoothRemoteControl.debug("keyPressed: " + Integer.toString(keyCode));
            keyPressCode = keyCode;
            isKeyPress = true;
            this.notify();
        }
    }
    
    /**
     * interpretate runs first. The parent's soft-key and clear-key checks are reached only when it
     * returns false, so a code it maps never becomes a click, an unload or a clear.
     */
    private void keyIsPressed() {
        BluetoothRemoteControl.debug("keyIsPressed");
        //check for key code to interpretate
        if (!interpretate(keyPressCode, (byte) 0)) {
            //interpretation not done:
            //check for right/left soft key
            if (parent.leftSoftKey(keyPressCode)) {
                //transmit to left soft key (Mouse click)
                sendFIRE();
            } else if (parent.rightSoftKey(keyPressCode)) {
                //transmit to right soft key (unload)
                unLoad();
            } else if (parent.clearKey(keyPressCode)) {
                //transmit to clear (text/edit) key ("C")
                sendClearKey();
            }
        }
        debugKeyPress++;
    }
    
    /**
     * The key code is dropped, so the release packet carries no key identity.
     */
    protected void keyReleased(int keyCode) {
        synchronized (this) {
            BluetoothRemoteControl.debug("keyReleased");
            isKeyRelease = true;
            this.notify();
        }
    }
    
    /**
     * Sends one generic release packet for any key.
     */
    private void keyIsReleased() {
        BluetoothRemoteControl.debug("keyIsReleased");
        sendKeyRelease();
        debugKeyRelease++;
    }
    
    protected void hideNotify() {
        BluetoothRemoteControl.debug("hideNotify");
    }
    
    /**
     * Draws the bottom bar. It also overwrites the w, h, font and fontHeight fields that paint's
     * text branch set.
     */
    private void addOptions(Graphics graphic) {
        w = graphic.getClipWidth();
        h = graphic.getClipHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphic.setFont(font);
        fontHeight = font.getHeight();
        fontWidth = font.stringWidth("Back");
        // Four pixels of padding. Example: font height 12 gives a 16-pixel bar, and both labels
        // have their bottom at h-2, centred vertically in it.
        boxHight = fontHeight+4;
        graphic.setColor(borderColor);
        graphic.fillRect(0, h-boxHight, w, boxHight);
        graphic.setColor(bColor);
        graphic.drawString("CLICK (* help)",2,h-(boxHight-fontHeight)/2, Graphics.BOTTOM | Graphics.LEFT);
        graphic.drawString("BACK",w-2,h-(boxHight-fontHeight)/2, Graphics.BOTTOM | Graphics.RIGHT);
    }
    
    /**
     * Text mode fills the clip with the background and draws a centred title and hint, then the
     * bar. Picture mode draws the image at the origin plus the bar, through offScreen when it
     * exists.
     */
    public void paint(Graphics g) {
        BluetoothRemoteControl.debug("Input paint");
        
        if (mode == MODE_TEXT) {
            String textHelp = "(* for help)";

            String text = "Mouse Controller";

            // These locals shadow the w and h fields within this branch.
            int x = g.getClipX();
            int y = g.getClipY();
            int w = g.getClipWidth();
            int h = g.getClipHeight();

            g.setColor(bColor);
            g.fillRect(x, y, w, h);

            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            fontHeight = font.getHeight();
            fontWidth = font.stringWidth(text);
            fontWidthHelp = font.stringWidth(textHelp);
            g.setFont(font);
            g.setColor(fColor);
            // Centres horizontally: with a clip width of 176 and a text width of 120, x is
            // (176-120)/2 = 28.
            g.drawString(text,(w-fontWidth)/2,fontHeight, Graphics.TOP | Graphics.LEFT);

            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            fontHeight = font.getHeight();
            fontWidth = font.stringWidth(text);
            fontWidthHelp = font.stringWidth(textHelp);
            g.setFont(font);
            // Placed at three small-font heights from the top, below the bold title drawn at one
            // medium-font height.
            g.drawString(textHelp,(w-fontWidthHelp)/2,2*fontHeight+fontHeight, Graphics.TOP | Graphics.LEFT);

            addOptions(g);

        } else {
            // Draws into offScreen when manual buffering is active, otherwise directly into g.
            Graphics painter = (offScreen == null) ? g : offScreen.getGraphics();
        
            w = painter.getClipWidth();
            h = painter.getClipHeight();
            painter.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
            addOptions(painter);
            // Copies the finished buffer to the screen in one step.
            if (offScreen != null) {
                g.drawImage(offScreen, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * Back from the help alert or the text box returns to this canvas. OK in the text box sends
     * the text and returns as well.
     */
    public void commandAction(Command c, Displayable s) {
        if (c == SCR_MAIN_BACK_CMD && s == helpScreen) {
            Display.getDisplay(own).setCurrent(this);
            return;
        }
        if (c == SCR_MAIN_BACK_CMD && s == textInput) {
            Display.getDisplay(own).setCurrent(this);
            return;
        }
        if (c == SCR_MAIN_OK_CMD && s == textInput) {
            String text = textInput.getString();
            BluetoothRemoteControl.debug("textInput: " + text);
            // The packet is 4 header bytes plus textLength. Example: "abc" gives a 7-byte array
            // with the length at 2–3 and the text from index 4.
            int textLength = text.length();
            byte[] data2send = new byte[4+textLength];
            
            data2send[0] = PACKET_INPUT;
            data2send[1] = PACKET_TEXTINPUT;
            GUIGeneral.setLengthAtPos(data2send, 2, textLength);
            GUIGeneral.copyDataToPos(data2send, 4, text, textLength);
            write(data2send);
            Display.getDisplay(own).setCurrent(this);
            return;
        }
        
        //Clear error message
        if (c == Alert.DISMISS_COMMAND) {
            // Flush last error message and return to the previous form
            Display.getDisplay(own).setCurrent(this);
            // Returns to this canvas when an alert is dismissed with its default command.
            return;
        }
    }
    
    /**
     * Header-only packet with length 0,0, sent when the parent reports a right soft key.
     */
    private void unLoad() {
        byte[] data = new byte[4];
        data[0] = PACKET_INPUT;
        data[1] = PACKET_UNLOAD;
        
        data[2] = 0;
        data[3] = 0;
        
        write(data);
    }
    
    /**
     * Builds the same six-byte packet interpretate would build for FIRE with onRelease 0, so the
     * left soft key acts as a click.
     */
    private void sendFIRE() {
        byte[] data = new byte[4+2];
        
        data[0] = PACKET_INPUT;
        data[1] = PACKET_INPUT;
        
        data[2] = 0;
        data[3] = 2;
        
        data[4] = NUM_FIRE;
        data[5] = 0;
        write(data);
        
    }
    
    private void sendClearKey() {
        byte[] data = new byte[4];
        data[0] = PACKET_INPUT;
        data[1] = PACKET_CLEARKEY;
        data[2] = 0;
        data[3] = 0;
        write(data);
    }
    
    /**
     * Header-only packet with length 0,0, sent for every key release.
     */
    private void sendKeyRelease() {
        byte[] data = new byte[4];
        data[0] = PACKET_INPUT;
        data[1] = PACKET_KEY_RELASE;
        data[2] = 0;
        data[3] = 0;
        write(data);
    }

    /**
     * All outgoing packets pass through here to the parent.
     */
    private void write(byte[] data) {
        parent.write(data);
    }
    
    /**
     * Maps a key code to a six-byte packet and sends it, returning true if the key was handled.
     * Star only opens help and returns true without sending. Pound sends KEY_POUND and also opens
     * the text box. Any unmatched code sends nothing and returns false.
     */
    boolean interpretate(int keyCode, byte onRelease) {
        byte[] data = new byte[4+2];
        
        data[0] = PACKET_INPUT;
        data[1] = PACKET_INPUT;
        
        data[2] = 0;
        data[3] = 2;
        
        // Byte 5 carries the caller's flag; keyIsPressed always passes 0.
        data[5] = onRelease;

        BluetoothRemoteControl.debug("interpretate");

        // Standard MIDP digit, star and pound codes are positive. Other codes go through
        // getGameAction to catch arrow and fire keys.
        if (keyCode > 0) {
            switch (keyCode) {
            case KEY_NUM0:
                BluetoothRemoteControl.debug("KEY_NUM0");
                data[4] = NUM0;
                break;
            case KEY_NUM1:
                BluetoothRemoteControl.debug("KEY_NUM1");
                data[4] = NUM1;
                break;
            case KEY_NUM2:
                BluetoothRemoteControl.debug("KEY_NUM2");
                data[4] = NUM2;
                break;
            case KEY_NUM3:
                BluetoothRemoteControl.debug("KEY_NUM3");
                data[4] = NUM3;
                break;
            case KEY_NUM4:
                BluetoothRemoteControl.debug("KEY_NUM4");
                data[4] = NUM4;
                break;
            case KEY_NUM5:
                BluetoothRemoteControl.debug("KEY_NUM5");
                data[4] = NUM5;
                break;
            case KEY_NUM6:
                BluetoothRemoteControl.debug("KEY_NUM6");
                data[4] = NUM6;
                break;
            case KEY_NUM7:
                BluetoothRemoteControl.debug("KEY_NUM7");
                data[4] = NUM7;
                break;
            case KEY_NUM8:
                BluetoothRemoteControl.debug("KEY_NUM8");
                data[4] = NUM8;
                break;
            case KEY_NUM9:
                BluetoothRemoteControl.debug("KEY_NUM9");
                data[4] = NUM9;
                break;
            case Canvas.KEY_POUND:
                BluetoothRemoteControl.debug("#");
                // The text box is shown before the packet is written, but the pound packet is
                // still sent.
                data[4] = KEY_POUND;
                showTextBox();
                break;
            // Returns before write, so no packet goes out for the help key.
            case KEY_STAR:
                showHelpScreen();
                return true;

            default:
                BluetoothRemoteControl.debug("interpretate no match keyCode > 0 !");
                return false; //no interpretation
            }
        } else {
            switch (getGameAction(keyCode)) {
                case UP: BluetoothRemoteControl.debug("Canvas.UP");
                    data[4] = NUM_UP; break;
                case DOWN: BluetoothRemoteControl.debug("Canvas.DOWN");
                    data[4] = NUM_DOWN; break;
                case LEFT: BluetoothRemoteControl.debug("Canvas.LEFT");
                    data[4] = NUM_LEFT; break;
                case RIGHT: BluetoothRemoteControl.debug("Canvas.RIGHT");
                    data[4] = NUM_RIGHT; break;
                case FIRE: BluetoothRemoteControl.debug("Canvas.FIRE");
                    data[4] = NUM_FIRE; break;
                default: BluetoothRemoteControl.debug("interpretate no match keyCode < 0 !");
                    return false; //no interpretation
            }
        }
        // Reached only for a mapped key, with byte 4 set by one of the cases above.
        write(data);
        return true;
}


}
