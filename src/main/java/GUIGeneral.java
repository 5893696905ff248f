/*
 * Turns packets received over the remote-control link into MIDP screens, and turns the user's
 * keys, selections and input back into outgoing packets. execute reads the type byte at index 1
 * and hands the packet to one handler, which reads 2-byte big-endian length fields and UTF-8
 * strings from the payload and fills this Form, a List, a TextBox or one of three nested Canvas
 * classes before making it current. Commands, gauge changes and canvas key events are packed as 0,
 * type, 16-bit length, payload and passed to parent.write. stateDisplay records which kind of
 * screen the last packet opened, and commandAction reads it to decide what OK sends. A shared line
 * buffer and the tag-parsing fields are reused by every text screen and canvas paint.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Form that serves both as the plain form screen and as the packet dispatcher; it listens to its
 * own commands and items, and the nested canvases call back into its packing helpers and style
 * fields.
 */
class GUIGeneral extends Form implements CommandListener, ItemStateListener {
		
	/**
	 * Type codes written at index 1 of outgoing packets for key press, key release, integer reply,
	 * text reply and screen-size reply.
	 */
	private final byte PACK_KEYPRESS				= 4;
	private final byte PACK_KEYRELEASE				= 5;
	private final byte PACK_INTEGERINPUT			= 6;
	private final byte PACK_TEXTINPUT				= 10;
	private final byte PACK_SCREENPROPERTY			= 12;	
	
	/**
	 * Single payload byte of a key packet: digit keys send their digit, the four directions send
	 * 10 to 13, fire sends 15, and star and pound send 16 and 17.
	 */
	private static byte NUM0						= 0;	
	private static byte NUM1						= 1;
	private static byte NUM2						= 2;
	private static byte NUM3						= 3;
	private static byte NUM4						= 4;
	private static byte NUM5						= 5;
	private static byte NUM6						= 6;
	private static byte NUM7						= 7;
	private static byte NUM8						= 8;
	private static byte NUM9						= 9;
	private static byte NUM_LEFT					= 10;
	private static byte NUM_RIGHT					= 11;
	private static byte NUM_UP					= 12;
	private static byte NUM_DOWN					= 13;
	private static byte NUM_FIRE					= 15;
	private static byte KEY_STAR					= 16;
	private static byte KEY_POUND					= 17;
	
	/**
	 * Values of stateDisplay. commandAction checks SHOW_MENU, SHOW_PERCENT_INPUT and
	 * SHOW_TEXT_INPUT to choose what OK sends; the other values only fall through to a plain OK.
	 */
	private static byte SHOW_MENU					= 0;
	private static byte SHOW_DIALOG				= 1;
	private static byte SHOW_IMAGE				= 2;
	private static byte SHOW_PERCENT_INPUT		= 3;
	private static byte SHOW_PROGRESS				= 4;
	private static byte SHOW_TEXT					= 5;
	private static byte SHOW_TEXT_INPUT			= 6;
	
	
	/**
	 * Tracks the image canvas's full-screen mode, so execute only toggles it when the requested
	 * mode differs from the current one.
	 */
	private static int SCREEN_SIZE_FULL			= 0;
	private static int SCREEN_SIZE_LIMITED		= 1;
	
	
	
	/**
	 * The same two Command instances are attached to every screen, so commandAction can recognise
	 * them by identity whichever displayable fired them.
	 */
	private final Command SCR_MAIN_BACK_CMD		= new Command("Back", Command.BACK, 1);
	private final Command SCR_MAIN_OK_CMD			= new Command("OK", Command.OK, 1);
	
	
	/**
	 * Subtype values read from data[4] of a title-canvas packet; they select how
	 * showTextTitleCanvas parses the rest of the payload.
	 */
	private final byte TITLECANVAS_TEXT								= 0;
	private final byte TITLECANVAS_TEXT_IMAGE_NOTIYF				= 1;
	private final byte TITLECANVAS_IMAGE_UPDATE						= 2;
	private final byte TITLECANVAS_TEXT_UPDATE						= 3;
	/**
	 * Recreated by every showMenu call; its title is carried over when paging.
	 */
	private List menuList;
	private final Alert textDialog  = new Alert("","",null,AlertType.INFO);

	private Applications parent;
	private BluetoothRemoteControl own;
	/**
	 * Put back as this form's title at the start of every execute call.
	 */
	public String mainTitle;
	private Gauge percentInput;
	private TextBox myInput;
	private int stateDisplay;
	
	//for dialog
	private MyCanvas can;
	private MyImageCanvas img;
	private MyTitleCanvas tCan;
	/**
	 * Second form carrying the same commands and listeners, made current by showBufferForm.
	 */
	private Form bufferForm;
	private int fullScreenSize;
	
	private final int MAX_STRING_BUFFER = 1000;
	/**
	 * Line buffer filled by getSubStrings and read by the canvases. showText, showDialog and
	 * showTextTitleCanvas all share it, so each call overwrites the previous lines, and only the
	 * count that getSubStrings returns is valid.
	 */
	private String[] stringBuffer;
	
	
	/**
	 * The displayable that was current when showText ran; dismissing an alert returns to it.
	 */
	private Displayable parentWin;
	
	//for show Menu
	private int menuCount;
	/**
	 * Page size of the menu list. menuCount is the index of the page on show, so a page's first
	 * entry sits at menuCount * MAX_MENU_ITEMS in menuStore.
	 */
	private static int MAX_MENU_ITEMS = 40;
	private static byte DIRECTION_NO			= 0;
	private static byte DIRECTION_PREVIOUS		= 1;
	private static byte DIRECTION_NEXT			= 2;
	/**
	 * Every entry of the last menu packet in order, without the title row; pages are cut from it.
	 */
	private Vector menuStore;

	/**
	 * Builds the three canvases up front and wires the shared commands and listeners on this form,
	 * the buffer form and the alert. It then hands the device's theme colours to each canvas,
	 * which replaces them with fixed defaults when they clash.
	 */
	public GUIGeneral(Applications parent, BluetoothRemoteControl own , String mainTitle){
		super("Bluetooth RC");
		stringBuffer = new String[MAX_STRING_BUFFER];
		this.parent = parent;
		this.own = own;
		this.mainTitle = mainTitle;
		can = new MyCanvas(this);
		img = new MyImageCanvas(this);
		tCan = new MyTitleCanvas(this);
		// The image canvas starts in normal mode, so the flag starts as limited to match.
		fullScreenSize = SCREEN_SIZE_LIMITED;
		
		addCommand(SCR_MAIN_BACK_CMD);
		addCommand(SCR_MAIN_OK_CMD);
		setCommandListener(this);		
		setItemStateListener(this);
				
		
		bufferForm = new Form("Bluetooth RC");
		bufferForm.addCommand(SCR_MAIN_BACK_CMD);
		bufferForm.addCommand(SCR_MAIN_OK_CMD);
		bufferForm.setCommandListener(this);
		bufferForm.setItemStateListener(this);

		textDialog.addCommand(SCR_MAIN_BACK_CMD);
		textDialog.setCommandListener(this);
		
		
		//give the display colors to the canvases
		Display d = Display.getDisplay(own);
		int bg			= d.getColor(Display.COLOR_BACKGROUND);
		int foreGround	= d.getColor(Display.COLOR_FOREGROUND);
		int border		= d.getColor(Display.COLOR_BORDER);
		can.setColor(bg,foreGround,border);
		tCan.setColor(bg,foreGround,border);
		img.setColor(bg,foreGround,border);
		
		menuStore = new Vector();
		menuCount = 0;
	}
	/**
	 * Each show method makes one prebuilt displayable current on the MIDlet's Display.
	 */
	public void show(){
		Display d = Display.getDisplay(own);
		d.setCurrent(this);
	}
	public void showBufferForm(){
		Display d = Display.getDisplay(own);
		d.setCurrent(bufferForm);
	}
	private void showMenuList(){
		Display d = Display.getDisplay(own);
		d.setCurrent(menuList);
	}
	public void showTextBox(){
		Display d = Display.getDisplay(own);
		d.setCurrent(myInput);
	}
	
	/**
	 * Dispatches on the type byte at index 1 and ignores unknown types. It is synchronized, so
	 * packets are handled one at a time. Every failure, Errors included, goes to own.informError
	 * prefixed with Application. Each handler rethrows with its own name prepended, so the message
	 * reads like a call path, such as Application, showText, getLengthAtPos.
	 */
	public synchronized void execute(byte[] data, int dataLength) {
		setTitle(mainTitle);
		try{
			switch (data[1]) {
				case 2: 								showMenu(data, dataLength, DIRECTION_NO);					break;
				case 3: 								showDialog(data, dataLength);							break;
				// Type 4 shows an image in normal mode, leaving full-screen first if needed. The
				// flag ends as limited whether or not the switch succeeds.
				case 4:										
										if (fullScreenSize == SCREEN_SIZE_FULL){
											try{
												img.setFullScreenMode(false);
												fullScreenSize = SCREEN_SIZE_LIMITED;
											}catch (Exception ex){ 
												fullScreenSize = SCREEN_SIZE_LIMITED;
											}catch (Error er){ 
												fullScreenSize = SCREEN_SIZE_LIMITED;
											}
										}
															showImage(data, dataLength);						break;
				case 5: 								showPercentInput(data, dataLength);						break;
				case 6: 								showProgress(data, dataLength);							break;
				case 7: 								showText(data, dataLength);								break;
				case 8: 								showTextInput(data, dataLength);						break;	
				case 9:									replayScreenProperty();									break;		
				// Type 12 is the full-screen variant. If entering full-screen throws, the flag
				// stays limited and the image is still shown.
				case 12:
										if (fullScreenSize == SCREEN_SIZE_LIMITED){
											try{
												img.setFullScreenMode(true);
												fullScreenSize = SCREEN_SIZE_FULL;
											}catch (Exception ex){ 
												fullScreenSize = SCREEN_SIZE_LIMITED;
											}catch (Error er){ 
												fullScreenSize = SCREEN_SIZE_LIMITED;
											}
										}
										showImage(data, dataLength);	
										break;
				case 13:							showTextTitleCanvas(data, dataLength);					break;
				case 14:							vibrate(data, dataLength);								break;
						
			}
		}catch (Exception e){
			own.informError("Application " + e.toString());
		}catch (Error e){
			own.informError("Application " + e.toString());
		}
	}
	/**
	 * Routes commands by identity. Back always goes to parent.sendBack whatever the screen. A list
	 * selection either pages the menu or sends the chosen index, and OK acts according to
	 * stateDisplay.
	 */
	public void commandAction(Command c, Displayable d) {
		BluetoothRemoteControl.debug("Event");
		// Dismissing an alert returns to the screen saved in parentWin and sends nothing to the
		// remote side.
		if (c ==Alert.DISMISS_COMMAND){
			Display.getDisplay(own).setCurrent(parentWin);
			return;
		}
		if (c == SCR_MAIN_BACK_CMD) {
			parent.sendBack();
			return;
		}
		// Navigation rows are recognised by their exact text, so a real entry named Next... or
		// Previous... pages instead of being sent. Paging errors are swallowed, so the current
		// list stays up.
		if (c == List.SELECT_COMMAND) {
			String temp = menuList.getString(menuList.getSelectedIndex());
			if (temp.compareTo("Next...") == 0){
				try{
					showMenu(null, 0,DIRECTION_NEXT);
				}catch (Exception ex){}catch (Error err){}
				return;
								
			}else if (temp.compareTo("Previous...") == 0){	
				try{
					showMenu(null, 0,DIRECTION_PREVIOUS);
				}catch (Exception ex){}catch (Error err){}
				return;
				
			}
			// A selection clears the stored entries before sending the index; the OK path below
			// keeps them.
			menuStore.removeAllElements();
			sendMenuIntInput(d);	
			return;

		}
		if (c == SCR_MAIN_OK_CMD) {
			BluetoothRemoteControl.debug("SCR_MAIN_OK_CMD");
			if (stateDisplay == SHOW_MENU){
				sendMenuIntInput(d);
				return;
			}
			if (stateDisplay == SHOW_PERCENT_INPUT){
				parent.sendOK();
				return;
			}
			// Sends the typed text as a PACK_TEXTINPUT packet whose 2-byte length is the character
			// count, one byte per character. copyDataToPos keeps only the low 8 bits of each char.
			// Example: hi gives 0, 10, 0, 2, 'h', 'i'.
			if (stateDisplay == SHOW_TEXT_INPUT){
				String tempText = myInput.getString();
				BluetoothRemoteControl.debug("Input: " + tempText);
				int size = tempText.length();
				byte[] data = new byte[4 + size];
				data[0] = 0;
				data[1] = PACK_TEXTINPUT;
				setLengthAtPos(data,2,size);
				copyDataToPos(data,4,tempText,size);
				writePacket(data);
				return;
			}
			// Every other screen just signals OK.
			parent.sendOK();
			return;
		}
	}
	/**
	 * Only the percent gauge reports changes. Each change sends the gauge value (0 to 100) as a
	 * 6-byte integer packet with a 2-byte payload. Example: value 75 gives 0, 6, 0, 2, 0, 75.
	 */
	public void itemStateChanged(Item item) {
		BluetoothRemoteControl.debug("itemStateChanged");
		if (stateDisplay == SHOW_PERCENT_INPUT){
			byte[] tempPacket = new byte[6];
			int tempValue = percentInput.getValue();
			tempPacket[0] = 0;
			tempPacket[1] = PACK_INTEGERINPUT;
			tempPacket[2] = 0;
			tempPacket[3] = 2;
			setLengthAtPos(tempPacket,4,tempValue);
			writePacket(tempPacket);
		}
		
	}
	/**
	 * Converts a list position into an index into menuStore. On the first page the position is
	 * used as it is. On later pages Previous... takes position 0, so one is subtracted. Example:
	 * page 2, position 3 gives 2 * 40 + 3 - 1 = 82, the third entry of that page.
	 */
	private void sendMenuIntInput(Displayable d){
		int index = ((List)d).getSelectedIndex();
		if (menuCount > 0)
			index = (menuCount * MAX_MENU_ITEMS) + index - 1;
		byte[] tempPacket = new byte[6];
		tempPacket[0] = 0;
		tempPacket[1] = PACK_INTEGERINPUT;
		tempPacket[2] = 0;
		tempPacket[3] = 2;
		setLengthAtPos(tempPacket,4,index);
		writePacket(tempPacket);
	}
	/**
	 * Maps a signed byte to 0..255, so that length bytes above 127 decode correctly; for example,
	 * -1 becomes 255.
	 */
	static public int  unsignedByteToInt (byte  by  ) 
    {
        return by>=0 ? by : by+256 ;
    }
	/**
	 * Reads a 16-bit big-endian unsigned value from data[pos] and data[pos + 1], in the range
	 * 0..65535. Example: bytes 0x01 and 0x2C give 256 + 44 = 300. A pos past the end of the array
	 * raises an exception, which is rethrown with this method's name prepended.
	 */
	static public int getLengthAtPos(byte[] data, int pos) throws Exception, Error {
		try{
			int length = 0;
			length += (unsignedByteToInt(data[pos])<<8);
			length += (unsignedByteToInt(data[pos + 1])<<0);
			return length;
		
		}catch (Exception ex){ 
			throw new Exception ("getLengthAtPos " + ex.toString());
		}catch (Error er){ 
			throw new Error ("getLengthAtPos " + er.toString());
		}

	}
	/**
	 * Writes the low 16 bits of tempLength big-endian. Larger values are truncated and negative
	 * values wrap, so -1 is stored as 0xFF, 0xFF. Example: 300 is stored as 0x01, 0x2C.
	 */
	static public void setLengthAtPos(byte[] data, int pos,int tempLength){
		data[pos]     = (byte) ((tempLength >> 8) & 0xFF);
		data[pos + 1] = (byte) tempLength;
	}
	/**
	 * Copies length chars of source into data from pos onward, one byte each, by truncating each
	 * char. Callers size data so that pos + length fits.
	 */
	static public void copyDataToPos(byte[] data, int pos,
											  String source,int length){
		char[] temp = source.toCharArray();
		for (int i = 0;  i < length; i++)									
			data[i + pos] = (byte) temp[i];		

	}
	/**
	 * Every outgoing packet passes through here to parent.write.
	 */
	public void writePacket(byte[] data){
		parent.write(data);
	}
	
	/**
	 * Splits in at each newline and returns the number of lines stored: an empty string gives 0
	 * and text with no newline gives 1. Each line ends one character before its newline, so
	 * ab\r\ncd yields ab and cd, while ab\ncd yields a and cd. A newline at position 0 makes
	 * substring throw, and the error is rethrown with this method's name. At most
	 * MAX_STRING_BUFFER - 2 lines are produced.
	 */
	private int getSubStrings(final String in, String result[]) throws Exception, Error {
		int ix = 0;
		String temp = in;
		try{
			do{
				if (temp.length() <= 0) break;
				int n = temp.indexOf("\n");
				if (n == -1){
					result[ix] = temp;
					BluetoothRemoteControl.debug("L: " + result[ix]);
					ix++;
					break;				
				}
				result[ix] = temp.substring(0,n-1);
				BluetoothRemoteControl.debug("N: " + result[ix]);
				ix++;
				temp = temp.substring(n+1);
				BluetoothRemoteControl.debug("S: " + result[ix]);
					
			}while (ix < MAX_STRING_BUFFER - 2); 
				
			return ix;
		}catch (Exception ex){ 
			throw new Exception ("getSubStrings " + ex.toString());
		}catch (Error er){ 
			throw new Error ("getSubStrings " + er.toString());
		}

	}
	/**
	 * Appends a spacer one default-font line high across the form width, which pushes the next
	 * item down from the top.
	 */
	private void insertEmptyString(){
		int width = getWidth();
		int h = Font.getDefaultFont().getHeight();
		Spacer sp = new Spacer(width,h);
		append(sp);
		
	}
	/**
	 * Answers a type 9 request with a 12-byte packet. Its 8-byte payload holds this form's width
	 * and height, then parent.maxScreenX and maxScreenY, each as a 16-bit big-endian value.
	 */
	public void replayScreenProperty(){
		BluetoothRemoteControl.debug("askScreenProperty");
		int dWidth = getWidth();
		int dHeight = getHeight();
		byte[] data = new byte[12];
		data[0] = 0;
		data[1] = PACK_SCREENPROPERTY;
		data[2] = 0;
		data[3] = 8;
		setLengthAtPos(data,4,dWidth);
		setLengthAtPos(data,6,dHeight);
		setLengthAtPos(data,8,parent.maxScreenX);
		setLengthAtPos(data,10,parent.maxScreenY);
		writePacket(data);
	}
	/**
	 * Payload layout: a 2-byte title length at index 4 and the title bytes, then a 2-byte text
	 * length and the text, both UTF-8. Example: a title length of 3 puts the text length at 4 + 2
	 * + 3 = 9 and the text at 11. The text is split into lines and shown on the title canvas with
	 * no subtitle, time or kept image, and with key forwarding off.
	 */
	private void showText(byte[] data, int dataLength) throws Exception, Error {
		try{
			stateDisplay = SHOW_TEXT;
			BluetoothRemoteControl.debug ("showText");
			int titleLength = getLengthAtPos(data,4);
			int textLength  = getLengthAtPos(data,4 + 2 + titleLength);			
			String title = new String(data, 4 + 2, titleLength, "UTF-8");
			String text = new String(data, 4 + 2 + titleLength + 2, textLength, "UTF-8");	
			
			//debug
			BluetoothRemoteControl.debug(Integer.toString(titleLength));
			BluetoothRemoteControl.debug(Integer.toString(textLength));
			BluetoothRemoteControl.debug(title + "\n");
			BluetoothRemoteControl.debug(text + "\n");
			
						
			// Saved so that dismissing an alert can return to this screen.
			parentWin = Display.getDisplay(own).getCurrent();
			int ix = 0;
			//chopp string in rows
			ix = getSubStrings(text, stringBuffer);
			tCan.setText(title,"",stringBuffer,ix,false, "");
			tCan.show(false);
		}catch (Exception ex){ 
			throw new Exception ("showText " + ex.toString());
		}catch (Error er){ 
			throw new Error ("showText " + er.toString());
		}
	}
	/**
	 * data[4] holds a 1-byte subtype. The text subtypes follow it with length-prefixed UTF-8
	 * strings: the title length at 5, the title at 7, then subtitle, text and time. Example: a
	 * 4-byte title and a 2-byte subtitle put the text length at 4 + 5 + 4 + 2 = 15. An unknown
	 * subtype returns without showing anything; the others show the canvas with key forwarding on.
	 */
	private void showTextTitleCanvas(byte[] data, int dataLength) throws Exception, Error 
	{
		try{
			stateDisplay = SHOW_TEXT;
			switch (data[4]){
				case TITLECANVAS_TEXT_UPDATE :
				case TITLECANVAS_TEXT :
					int titleLength = getLengthAtPos(data,4 + 1);
					int subtitleLength = getLengthAtPos(data,4 +3 + titleLength);
					int textLength = getLengthAtPos(data,4 + 5 + titleLength + subtitleLength);
					int timeLength = getLengthAtPos(data,4 + 7 + titleLength + subtitleLength + textLength);
					String title = new String(data, 4 + 3, titleLength, "UTF-8");
					String subtitle = new String(data, 4 + 3+ titleLength + 2, subtitleLength, "UTF-8");
					String text = new String(data, 4 + 3+ titleLength + 2 + subtitleLength + 2, textLength, "UTF-8");
					String time = new String(data, 4 + 3+ titleLength + 2 + subtitleLength + 2 + textLength + 2, timeLength, "UTF-8");
			
					int ix = 0;
					//chopp string in rows
					ix = getSubStrings(text, stringBuffer);
					// When title, subtitle and text are all empty, the previous text stays on the
					// canvas. The update subtype keeps any image, and the plain text subtype drops
					// it.
					if  (titleLength > 0 || subtitleLength > 0 || textLength > 0)
						if (data[4] == TITLECANVAS_TEXT) 
							tCan.setText(title,subtitle,stringBuffer,ix,false, time);
						else
							tCan.setText(title,subtitle,stringBuffer,ix,true, time);
					break;
				// In the notify layout the text is followed by 2 bytes this code does not read,
				// then the image width and height, then the time length and the time, which starts
				// 8 bytes past the end of the text. No image bytes are sent, so setImage(false,
				// ...) only reserves an empty box of that size.
				case TITLECANVAS_TEXT_IMAGE_NOTIYF :
					titleLength = getLengthAtPos(data,4 + 1);
					subtitleLength = getLengthAtPos(data,4 +3 + titleLength);
					textLength = getLengthAtPos(data,4 + 5 + titleLength + subtitleLength);
					timeLength = getLengthAtPos(data,4 + 13 + titleLength + subtitleLength + textLength);
					title = new String(data, 4 + 3, titleLength, "UTF-8");
					subtitle = new String(data, 4 + 3+ titleLength + 2, subtitleLength, "UTF-8");
					text = new String(data, 4 + 3+ titleLength + 2 + subtitleLength + 2, textLength, "UTF-8");
					time = new String(data, 4 + 3+ titleLength + 2 + subtitleLength + 2 + textLength + 2 + 2 + 4, timeLength, "UTF-8");
					int imageX = 0, imageY = 0,imageLength= 0;
					imageX = getLengthAtPos(data,4 + 7 + titleLength + subtitleLength + textLength + 2);
					imageY = getLengthAtPos(data,4 + 7 + titleLength + subtitleLength + textLength + 4);
									
					ix = 0;
					//chopp string in rows
					ix = getSubStrings(text, stringBuffer);
									
					if (titleLength > 0 || subtitleLength > 0 || textLength > 0){
						tCan.setText(title,subtitle,stringBuffer,ix,true, time);
					}
					if (imageX > 0 && imageY > 0){
						tCan.setImage(false, data,0,imageLength,imageX,imageY);
					}
					break;
				// Image update layout: length at 5, width at 7, height at 9 and image bytes from
				// 11. The image fills the box and the current text is kept. A zero length changes
				// nothing but still shows the canvas again.
				case TITLECANVAS_IMAGE_UPDATE :
					imageLength = getLengthAtPos(data,4 + 1);
					imageX = getLengthAtPos(data,4 + 3);
					imageY = getLengthAtPos(data,4 + 5);
					if (imageLength > 0){
						tCan.setImage(true, data,4 + 7,imageLength,imageX,imageY);
					}
					break;
				default : return;
			}
			tCan.show(true);
		}catch (Exception ex){ 
			throw new Exception ("showTextTitleCanvas " + ex.toString());
		}catch (Error er){ 
			throw new Error ("showTextTitleCanvas " + er.toString());
		}
	}
	/**
	 * Vibrates for the 16-bit value at index 4, which Display.vibrate takes as milliseconds. If
	 * that value cannot be read, the duration stays 0; only Exceptions are caught here.
	 */
	private void vibrate(byte[] data, int dataLength){
		BluetoothRemoteControl.debug ("vibrate");
		int duration = 0;
		try{
			duration = getLengthAtPos(data,4);
		}catch (Exception ex){
				
		}
		Display.getDisplay(own).vibrate(duration);
	}
	/**
	 * Player-screen layout: a length-prefixed UTF-8 text at index 4, then six 2-byte values read
	 * in order as duration, player position, play state, shuffle, repeat and mute. All of them go
	 * to the player canvas. Example: a text length of 10 puts the duration at 16 and mute at 26.
	 */
	private void showDialog(byte[] data, int dataLength) throws Exception, Error {
		stateDisplay = SHOW_DIALOG;
		BluetoothRemoteControl.debug("showDialog");
		try{
			
			int length = getLengthAtPos(data,4);
			int duration = getLengthAtPos(data,4 + 2 + length);
			int playerPos = getLengthAtPos(data,4 + 2 + length + 2);
			int buttonStatus = getLengthAtPos(data,4 + 2 + length + 2 + 2);
			int shuffleStatus = getLengthAtPos(data,4 + 2 + length + 2 + 2 + 2);
			int repeatStatus = getLengthAtPos(data,4 + 2 + length + 2 + 2 + 2 + 2);
			int muteStatus = getLengthAtPos(data,4 + 2 + length + 2 + 2 + 2 + 2 + 2);
			
			
			
			String text = new String(data, 4 + 2, length, "UTF-8");	
			deleteAll();
			int ix = 0;
			//chopp string in rows
			ix = getSubStrings(text, stringBuffer);
			can.setText(stringBuffer,ix);
			can.setTimerBar(duration, playerPos);
			can.setButtonStatus(buttonStatus);
			can.setShuffleButton(shuffleStatus);
			can.setRepeatButton(repeatStatus);
			can.setMuteStatus(muteStatus);
			can.show();
		}catch (Exception ex){ 
			throw new Exception ("showDialog " + ex.toString());
		}catch (Error er){ 
			throw new Error ("showDialog " + er.toString());
		}
	}
	
	/**
	 * Takes the image length from the header field at index 2 and decodes the bytes from index 4
	 * onward. A decoding failure surfaces as an exception prefixed with showImage.
	 */
	private void showImage(byte[] data, int dataLength) throws Exception, Error {
		stateDisplay = SHOW_IMAGE;
		BluetoothRemoteControl.debug("showImage");
		try{
			int imageLength = getLengthAtPos(data,2);
			img.setImage(data,4,imageLength);
			img.show();
	
		}catch (Exception ex){ 
			throw new Exception ("showImage " + ex.toString());
		}catch (Error er){ 
			throw new Error ("showImage " + er.toString());
		}
	}
	/**
	 * Payload layout: a length-prefixed label at index 4, then the initial value. Builds an
	 * interactive gauge with range 0..100 below a blank line and shows this form. Each later
	 * change is sent by itemStateChanged, and OK calls parent.sendOK.
	 */
	private void showPercentInput(byte[] data, int dataLength) throws Exception, Error {
		try{
			stateDisplay = SHOW_PERCENT_INPUT;
			BluetoothRemoteControl.debug("showPercentInput");
			int length = getLengthAtPos(data,4);
			int intervall = getLengthAtPos(data,4 + 2 + length);
			
			String text = new String(data, 4 + 2, length, "UTF-8");
			
			//debug
			BluetoothRemoteControl.debug(Integer.toString(length));
			BluetoothRemoteControl.debug(Integer.toString(intervall));
			BluetoothRemoteControl.debug(text + "\n");
					
			deleteAll();
			insertEmptyString();
			percentInput = new Gauge(text,true,100,0);
			percentInput.setValue(intervall);
			percentInput.setLayout(Item.LAYOUT_CENTER);
			percentInput.setPreferredSize(getWidth(),getHeight());
			append(percentInput);
			show();
		}catch (Exception ex){ 
			throw new Exception ("showPercentInput " + ex.toString());
				
		}catch (Error er){ 
			throw new Error ("showPercentInput " + er.toString());
		}
										
	}
	/**
	 * The label fills the whole payload, so its length is the header length at index 2. Shows a
	 * non-interactive, continuously running gauge of indefinite length.
	 */
	private void showProgress(byte[] data, int dataLength) throws Exception, Error {
		try{
			stateDisplay = SHOW_PROGRESS;
			BluetoothRemoteControl.debug("showProgress");
			
			int length = getLengthAtPos(data,2);
						
			String text = new String(data, 4, length, "UTF-8");
		
			//debug
			BluetoothRemoteControl.debug(text + "\n");
			deleteAll();
			insertEmptyString();
				
			append(new Gauge(text,false,Gauge.INDEFINITE,Gauge.CONTINUOUS_RUNNING));
			show();

		}catch (Exception ex){ 
			throw new Exception ("showProgress " + ex.toString());
		}catch (Error er){ 
			throw new Error ("showProgress " + er.toString());
		}
	}
	/**
	 * Uses the same title and text layout as showText, and opens a TextBox of at most 300
	 * characters prefilled with the text; a longer prefill makes the TextBox constructor throw. OK
	 * on the box comes to commandAction, which sends the typed string.
	 */
	private void showTextInput(byte[] data, int dataLength) throws Exception, Error {
		try{
			stateDisplay = SHOW_TEXT_INPUT;
			BluetoothRemoteControl.debug("showTextInput");
			
			int titleLength = getLengthAtPos(data,4);
			int textLength = getLengthAtPos(data,4 + 2 + titleLength);
			
			String title = new String(data, 4 + 2, titleLength, "UTF-8");
			String text = new String(data, 4 + 2 + titleLength + 2, textLength, "UTF-8");
			
			//debug
			BluetoothRemoteControl.debug(Integer.toString(titleLength));
			BluetoothRemoteControl.debug(Integer.toString(textLength));
			BluetoothRemoteControl.debug(title + "\n");
			BluetoothRemoteControl.debug(text + "\n");
					
			
			deleteAll();
			myInput = new TextBox(title,text,300,TextField.ANY);
			myInput.addCommand(SCR_MAIN_BACK_CMD);
			myInput.addCommand(SCR_MAIN_OK_CMD);
			myInput.setCommandListener(this);	
			showTextBox();
		}catch (Exception ex){ 
			throw new Exception ("showTextInput " + ex.toString());
		}catch (Error er){ 
			throw new Error ("showTextInput " + er.toString());
		}
	}
	/**
	 * Builds a new implicit List on every call. For a fresh packet every entry goes into menuStore
	 * and the first MAX_MENU_ITEMS are listed. Paging calls rebuild the list for the next or
	 * previous page from the stored entries. Navigation rows come last: Next... when entries
	 * remain after this page, and Previous... at the top on any page but the first.
	 */
	private void showMenu(byte[] data, int dataLength, int direction) throws Exception, Error {
		try{
			stateDisplay = SHOW_MENU;
			BluetoothRemoteControl.debug("showMenu");
			String title = "";
			// Read before menuList is replaced, so paging keeps the title set by the original
			// packet.
			try{
				if (menuList != null)
					title = menuList.getTitle();
			} catch (Exception ex){} catch (Error err){}
			menuList = new List("", List.IMPLICIT);
			menuList.addCommand(SCR_MAIN_BACK_CMD);
			menuList.addCommand(SCR_MAIN_OK_CMD);
			menuList.setCommandListener(this);
			deleteAll();
			if (direction == DIRECTION_NO){
				String temp;
				boolean headline = true;
				int length, start = 4, index = 0;
				// Entries run from index 4 up to 4 plus the header length. Each is a 2-byte length
				// followed by UTF-8 bytes, and the first one becomes the title. Example: a header
				// length of 12 holding a 3-byte title and a 5-byte entry is walked at start 4,
				// then 9, and ends at 16 = 12 + 4.
				int packetlength = getLengthAtPos(data,2);
				menuCount = 0;
				menuStore.removeAllElements();
				
				while (start < packetlength + 4){
					length = getLengthAtPos(data,start);
					temp = new String(data, start + 2, length, "UTF-8");
					if (headline){
						menuList.setTitle(temp);
						headline = false;
					}else {
						menuStore.addElement(temp);
						if (index < MAX_MENU_ITEMS)
							menuList.append(temp,null);
						index++;
					}
					BluetoothRemoteControl.debug("Row: " + temp);
					start += length + 2;
				} 
				
			}else if (direction == DIRECTION_NEXT){
				menuList.setTitle(title);
				menuCount++;
				for (int i = 0 ; i < MAX_MENU_ITEMS ; i++){
					String temp;
					try{
						// A page that runs past the stored entries ends at the first missing
						// index, which Vector reports by throwing.
						temp = (String)menuStore.elementAt(i + (MAX_MENU_ITEMS * menuCount));
					}catch (ArrayIndexOutOfBoundsException ex){
						break;
					}catch (Exception ex){
						break;
					}catch (Error err){
						break;
					}
					menuList.append(temp,null);
				}
			}else if (direction == DIRECTION_PREVIOUS){
				menuList.setTitle(title);
				menuCount--;
				for (int i = 0 ; i < MAX_MENU_ITEMS ; i++){
					String temp;
					try{
						temp = (String)menuStore.elementAt(i + (MAX_MENU_ITEMS * menuCount));
					}catch (ArrayIndexOutOfBoundsException ex){
						break;
					}catch (Exception ex){
						break;
					}catch (Error err){
						break;
					}
					menuList.append(temp,null);
				}
				// Selects the last entry of the page before Previous... is inserted at the top.
				menuList.setSelectedIndex(MAX_MENU_ITEMS - 1 , true);
			}
			// Checked before Previous... is added, so size counts only this page's entries.
			// Example: 95 entries give pages of 40, 40 and 15. Next... appears on pages 0 and 1,
			// because 0 + 40 and 40 + 40 are below 95, but not on page 2, where 80 + 15 equals 95.
			if ((menuCount * MAX_MENU_ITEMS + menuList.size() < menuStore.size()))
				menuList.append("Next...",null);
			if (menuCount > 0)
				menuList.insert(0,"Previous...",null);
			showMenuList();
		}catch (Exception ex){ 
			throw new Exception ("showMenu " + ex.toString());
		}catch (Error er){ 
			throw new Error ("showMenu " + er.toString());
		}
	}
	
	/**
	 * Encodes one key event as a 5-byte packet with a 1-byte payload, sends it and returns true.
	 * Returns false without sending when the key has no code, so callers can fall back to the soft
	 * keys. Positive key codes are looked up only as digits, star and pound; other codes use the
	 * game action. Example: pressing 5 sends 0, 4, 0, 1, 5.
	 */
	private boolean interpretateAndWrite(int key,byte command,int action){
		byte[] data = new byte[5];
		data[0] = 0;
		data[1] = command;
		data[2] = 0;
		data[3] = 1;
		if (key > 0){
			switch(key) {
				case Canvas.KEY_NUM0:
					BluetoothRemoteControl.debug("KEY_NUM0");
					data[4] = NUM0;
					break;
				case Canvas.KEY_NUM1:
					BluetoothRemoteControl.debug("KEY_NUM1");
					data[4] = NUM1;
					break;
				case Canvas.KEY_NUM2:
					BluetoothRemoteControl.debug("KEY_NUM2");
					data[4] = NUM2;
					break;
				case Canvas.KEY_NUM3:
					BluetoothRemoteControl.debug("KEY_NUM3");
					data[4] = NUM3;
					break;
				case Canvas.KEY_NUM4:
					BluetoothRemoteControl.debug("KEY_NUM4");
					data[4] = NUM4;
					break;
				case Canvas.KEY_NUM5:
					BluetoothRemoteControl.debug("KEY_NUM5");
					data[4] = NUM5;
					break;
				case Canvas.KEY_NUM6:
					BluetoothRemoteControl.debug("KEY_NUM6");
					data[4] = NUM6;
					break;
				case Canvas.KEY_NUM7:
					BluetoothRemoteControl.debug("KEY_NUM7");
					data[4] = NUM7;
					break;
				case Canvas.KEY_NUM8:
					BluetoothRemoteControl.debug("KEY_NUM8");
					data[4] = NUM8;
					break;
				case Canvas.KEY_NUM9:
					BluetoothRemoteControl.debug("KEY_NUM9");
					data[4] = NUM9;
					break;
				case Canvas.KEY_STAR:
					BluetoothRemoteControl.debug("*");
					data[4] = KEY_STAR;
					break;	
				case Canvas.KEY_POUND:
					BluetoothRemoteControl.debug("#");
					data[4] = KEY_POUND;
					break;
				default:
					BluetoothRemoteControl.debug("Unknown key press! " + Integer.toString(key));
					return false;
			}
						
		}else{
			switch(action) {
				case Canvas.LEFT:	
					BluetoothRemoteControl.debug("Canvas.LEFT");
					data[4] = NUM_LEFT;
					break;
				case Canvas.RIGHT:	
					BluetoothRemoteControl.debug("Canvas.RIGHT");
					data[4] = NUM_RIGHT;
					break;
				case Canvas.UP:
					BluetoothRemoteControl.debug("Canvas.UP");
					data[4] = NUM_UP;
					break;
				case Canvas.DOWN:
					BluetoothRemoteControl.debug("Canvas.DOWN");
					data[4] = NUM_DOWN;
					break;
				case Canvas.FIRE:
					BluetoothRemoteControl.debug("Canvas.FIRE");
					data[4] = NUM_FIRE;
					break;
				default:
					return false;
			}
		}
		writePacket(data);
		return true;
	}
	/**
	 * These tests find a tag anywhere in the string, but setStyle, setSize and paint remove
	 * leading characters, so tags take effect only at the start of a row.
	 */
	private boolean isBold(String text){
		if (text.indexOf("<b>") >= 0) return true;
		return false;
	}
	private boolean isSmall(String text){
		if (text.indexOf("<s>") >= 0) return true;
		return false;
	}
	private boolean isLarge(String text){
		if (text.indexOf("<l>") >= 0) return true;
		return false;
	}
	private boolean isUnderlined(String text){
		if (text.indexOf("<u>") >= 0) return true;
		return false;
	}
	private boolean isLeft(String text){
		if (text.indexOf("<le>") >= 0) return true;
		return false;
	}
	private boolean isRight(String text){
		if (text.indexOf("<ri>") >= 0) return true;
		return false;
	}
	private boolean isSpace(String text){
		if (text.indexOf("<sp>") >= 0) return true;
		return false;
	}
	private boolean isScroll(String text){
		if (text.indexOf("<sc>") >= 0) return true;
		return false;
	}
	//for settext Canvas
	private boolean bold, small, large, underlined, left, right, space, scroll;
	private int style;
	private int size;
	/**
	 * Sets the font style from <b> and <u>. Each tag found removes three leading characters, so
	 * <b><u>Hi becomes Hi in bold underlined. With def set, a plain row is drawn bold, which
	 * titles use.
	 */
	private void setStyle(String[] text, int pos, boolean def){
		bold = isBold(text[pos]);
		underlined = isUnderlined(text[pos]);
		style = Font.STYLE_PLAIN;
		if (bold){ 
			style = style | Font.STYLE_BOLD;
			text[pos] = text[pos].substring(3);
		}
		if (underlined){ 
			style = style | Font.STYLE_UNDERLINED;
			text[pos] = text[pos].substring(3);
		}	
		if (def && style == Font.STYLE_PLAIN) style = Font.STYLE_BOLD; 
	}
	/**
	 * Does the same for <s> and <l> with medium as the default; if both are present, large wins
	 * because it is applied last. It runs after setStyle, so a row's prefix holds style and size
	 * tags before any 4-character alignment tag.
	 */
	private void setSize(String[] text, int pos){
		small = isSmall(text[pos]);
		large = isLarge(text[pos]);
		size = Font.SIZE_MEDIUM;
		if (small){
			size = Font.SIZE_SMALL;
			text[pos] = text[pos].substring(3);
		}
		if (large){
			size = Font.SIZE_LARGE;
			text[pos] = text[pos].substring(3);
		}
	}
	/**
	 * Full-screen player canvas. It draws up to 59 tagged text rows, an optional progress bar with
	 * elapsed and remaining time, icons for play state, shuffle and repeat, and a soft-key bar. It
	 * also scrolls one over-wide <sc> row on a timer.
	 */
	public static class MyCanvas extends Canvas implements CommandListener {

		/**
		 * Rows copied by setText; the array holds 60, but setText stops at 59.
		 */
		private String[] text;
		/**
		 * One-slot array, so setStyle and setSize strip tags from a copy and leave text intact for
		 * the next paint.
		 */
		private String[] tempText;
		private int numOfString;
		private Font font;
		private String tempString;
		private int rowIndex;
		private int height;
		/**
		 * Layout scratch values, rewritten on each paint and by the add methods; boxHight carries
		 * over from one paint to the next.
		 */
		private int x, y, w, h, fontHeight, fontWidth ,backGroundColor, foreGroundColor, borderColor, boxHight;
		
		private ScrollTimerTask scrollTimerTask;
		private Timer scrollTimer;
		/**
		 * The number of characters already scrolled off the left edge. timerCount counts ticks up
		 * to timerTreshold, which is TIMER_DELAY before a scroll starts and 1 while it runs.
		 */
		private int scrollPos;
		private boolean scrolling;
		private int timerCount, timerTreshold;
		/**
		 * Counted in 150 ms timer ticks, so a wide row rests about 5.25 seconds before it starts
		 * moving.
		 */
		private final int TIMER_DELAY = 35;
		/**
		 * Created only when the platform does not double-buffer; paint then draws into it and
		 * copies it to the screen.
		 */
		protected Image offscreen;
		private String oldScrollText;
		/**
		 * Set by the timer just before a repaint, so paint knows to advance the scroll; other
		 * repaints redraw at the current position.
		 */
		private boolean timerPaint;
	
		
		//timebar
		private int duration, playerPos, seconds, minutes;
		private String tempTime;
		private boolean neg;
		private int steps;
		
		//status Button
		private int buttonStatus;
		/**
		 * Play-state values from the dialog packet; 0 or any other value draws no play icon.
		 */
		private final int BUTTON_STOP = 1;
		private final int BUTTON_PLAY = 2;
		private final int BUTTON_PAUSE = 3;
		private int shuffleStatus;
		private final int SHUFFLE_OFF = 0;
		private final int SHUFFLE_ON = 1;
		private int repeatStatus;
		private final int REPEAT_OFF = 0;
		private final int REPEAT_ON = 1;
		private int muteStatus;
		private final int MUTE_OFF = 0;
		private final int MUTE_ON = 1;
		
		private final GUIGeneral gui;
		
		
		
		
			
			
		/**
		 * Starts the scroll timer at once, with the first tick after 300 ms and then every 150 ms.
		 * The task only does work while scrolling is set.
		 */
		public MyCanvas(GUIGeneral gui) {
			this.gui = gui;
			
			text = new String[60];
			tempText = new String[1];

			if (!isDoubleBuffered())
				offscreen = Image.createImage(getWidth(), getHeight());
			backGroundColor=0xFFFFFF;
			foreGroundColor=0;
			
			
			setFullScreenMode(true);
			
			//timer for scrolling text
			scrollPos = 0;
			scrolling = false;
			timerCount = 0;
			timerTreshold = TIMER_DELAY;
			scrollTimerTask = new ScrollTimerTask(this);
			scrollTimer = new Timer();
			scrollTimer.schedule(scrollTimerTask, 300, 150);
			oldScrollText = "";
			timerPaint = false;
			
			//Timebar
			duration = 0;
			playerPos = 0;
			
			//Button Status
			buttonStatus = 0;
			shuffleStatus = 0;
			repeatStatus = 0;
			muteStatus = 0;
				
		}
		/**
		 * Copies num rows, stopping after 59 because the i > 57 check ends the loop at index 58.
		 * With no <sc> row, scrolling stops and resets. With one, scrolling is on, and position
		 * and delay reset only when that row's text differs from last time, so a repeated update
		 * keeps the ticker moving. With several <sc> rows the last one is compared.
		 */
		public void setText(String [] text, int num){
			boolean scrollExist = false;
			String scrollTempString = "";
			numOfString = num;
			for (int i = 0 ; i < num ;i++){
				this.text[i] = text[i];
				if (gui.isScroll(this.text[i])){ 
					scrollTempString = this.text[i];
					scrollExist = true;
				}
				if (i > 57){
					numOfString = i + 1;
					break;
				}
			}
			if (!scrollExist){
				scrolling = false;
				timerCount = 0;
				timerTreshold = TIMER_DELAY;
				scrollPos = 0;
			}else{
				if (!scrollTempString.equals(oldScrollText)){
					timerTreshold = TIMER_DELAY;
					timerCount = 0;
					scrollPos = 0;
				}
				scrolling = true;
			}
			oldScrollText = scrollTempString;
		}
		public void setTimerBar(int dur, int pPos){
			duration = dur;
			playerPos = pPos;
		
		}
		public void setButtonStatus(int bS){
			buttonStatus = bS;
		}
		public void setShuffleButton(int sS){
			shuffleStatus = sS;
		}
		public void setRepeatButton(int rS){
			repeatStatus = rS;
		}
		public void setMuteStatus(int sS){
			muteStatus = sS;
		}
		
					
		/**
		 * A border that matches the background is replaced by the foreground. If background and
		 * foreground match, white, black and black are used instead.
		 */
		public void setColor(int background, int foreground, int frameColor){
			backGroundColor=background;
			foreGroundColor=foreground;
			borderColor = frameColor;
			if (backGroundColor == borderColor) borderColor = foreGroundColor;
			if (backGroundColor == foreGroundColor){ 
				backGroundColor=0xFFFFFF;
				foreGroundColor=0;
				borderColor = 0;
			}
		}
			
	//	paint options
		private void addOptions(Graphics g){
			// Draws the soft-key bar across the bottom in the border colour, with OK on the left
			// and BACK on the right, and sets boxHight, which the time bar and icons use to stack
			// above the bar.
			w = g.getClipWidth();
			h = g.getClipHeight();
			font = Font.getFont(Font.FACE_SYSTEM , Font.STYLE_PLAIN,Font.SIZE_SMALL);
			g.setFont(font);
			fontHeight = font.getHeight();
			fontWidth = font.stringWidth("Back");
			boxHight = fontHeight + 4;
			g.setColor(borderColor);
			g.fillRect(0, h - boxHight, w, boxHight);
			g.setColor(backGroundColor);
			g.drawString("OK", 2, h - (boxHight - fontHeight)/2,Graphics.BOTTOM  | Graphics.LEFT);
			g.drawString("BACK", w - 2, h - (boxHight - fontHeight)/2,Graphics.BOTTOM  | Graphics.RIGHT);
		}
	//	paint Timebar
		private void addTimeBar(Graphics g){
			// Draws elapsed time on the left, remaining time as a negative value on the right, and
			// above them a framed bar filled by playerPos / duration. boxHight here is the value
			// left by the previous paint's addOptions, which runs later in paint; it is 0 on the
			// first paint.
			w = g.getClipWidth();
			h = g.getClipHeight();
			font = Font.getFont(Font.FACE_SYSTEM , Font.STYLE_PLAIN,Font.SIZE_SMALL);
			g.setFont(font);
			fontHeight = font.getHeight();
			g.setColor(foreGroundColor);
			g.drawString(toTime(playerPos), 2, h - boxHight - (boxHight - fontHeight)/2,Graphics.BOTTOM  | Graphics.LEFT);
			g.drawString(toTime(playerPos - duration), w - 2, h - boxHight - (boxHight - fontHeight)/2,Graphics.BOTTOM  | Graphics.RIGHT);
			g.setColor(borderColor);
			g.fillRect(2,h - 2 * boxHight -  fontHeight , w - 4, fontHeight);
			g.setColor(backGroundColor);
			g.fillRect(3,h - 2 * boxHight -  fontHeight + 1  , w - 6, fontHeight - 2);
			// Works in thousandths to keep integer precision; paint calls this only when duration
			// > 0. Example: an inner width of 170 and a duration of 200 give steps 850, so
			// playerPos 100 fills 850 * 100 / 1000 = 85 pixels, half the bar.
			steps = (w-6) * 1000 / duration;
			g.setColor(borderColor);
			g.fillRect(3,h - 2 * boxHight -  fontHeight + 1  , steps * playerPos / 1000, fontHeight - 2);
				
		}
	//paint Status Button
		private void addStatusButton(Graphics g){
			
			// Icons are sized from the small font height minus 4, with a minimum of 4 pixels, and
			// sit one bar height above the time labels. h comes from the clip reads made earlier
			// in paint or addTimeBar.
			font = Font.getFont(Font.FACE_SYSTEM , Font.STYLE_PLAIN,Font.SIZE_SMALL);
			fontHeight = font.getHeight();
			w = g.getClipWidth();
			//Stop/Play/Pause Button
			fontHeight -= 4;
			if (fontHeight < 4) fontHeight = 4;
			g.setColor(borderColor);
			switch (buttonStatus){
				// Stop is drawn as a square, play as a right-pointing triangle with a double bar
				// beside it when muted, and pause as two narrow bars.
				case BUTTON_STOP	: 	g.fillRect(2,h - 3*boxHight -  fontHeight, fontHeight, fontHeight); break;
				case BUTTON_PLAY	:   g.fillTriangle(2,h - 3*boxHight -fontHeight, 2,h - 3*boxHight, 2+fontHeight,h - 3*boxHight -fontHeight/2);
										if (muteStatus == MUTE_ON){
											g.drawLine(2+fontHeight+2,h - 3*boxHight - fontHeight,2+fontHeight+2,h - 3*boxHight );
											g.drawLine(2+fontHeight+2+1,h - 3*boxHight - fontHeight,2+fontHeight+2+1,h - 3*boxHight );
										} //mute
										break;
				case BUTTON_PAUSE	: 	g.fillRect(2,h - 3*boxHight -  fontHeight, fontHeight/3, fontHeight);
									   	g.fillRect(2 + fontHeight/3 + 2 ,h - 3*boxHight -  fontHeight, fontHeight/3, fontHeight);
				default				: 	break;
			}
			//shuffle Button
			if (shuffleStatus == SHUFFLE_ON){
				// The shuffle icon is two crossing diagonals at the right edge, each ending in a
				// short horizontal arrow.
				g.drawLine(w-4-2*fontHeight, h - 3*boxHight -  fontHeight, w-4-fontHeight, h - 3*boxHight );
				g.drawLine(w-4-fontHeight, h - 3*boxHight, w-4, h - 3*boxHight);
				g.drawLine(w-4-2, h - 3*boxHight - 2 , w-4, h - 3*boxHight);
				g.drawLine(w-4-2, h - 3*boxHight + 2 , w-4, h - 3*boxHight);
				
				g.drawLine(w-4-2*fontHeight, h - 3*boxHight, w-4-fontHeight, h - 3*boxHight - fontHeight);
				g.drawLine(w-4-fontHeight, h - 3*boxHight - fontHeight, w-4, h - 3*boxHight - fontHeight);
				g.drawLine(w-4-2, h - 3*boxHight - fontHeight - 2 , w-4,  h - 3*boxHight - fontHeight);
				g.drawLine(w-4-2, h - 3*boxHight - fontHeight + 2 , w-4,  h - 3*boxHight - fontHeight);
			}
			//repeat Button
			if (repeatStatus == REPEAT_ON){
				// The repeat icon is two open halves of a rectangle with arrowheads, drawn left of
				// the shuffle icon.
				g.drawLine(w-8-4*fontHeight, h - 3*boxHight -  fontHeight, w-8-2*fontHeight, h - 3*boxHight - fontHeight);
				g.drawLine(w-8-2*fontHeight, h - 3*boxHight - fontHeight, w-8-2*fontHeight ,h - 3*boxHight -  2);
				g.drawLine(w-8-2*fontHeight-2, h - 3*boxHight - 2 - 2 , w-8-2*fontHeight,  h - 3*boxHight - 2);
				g.drawLine(w-8-2*fontHeight+2, h - 3*boxHight - 2 - 2 , w-8-2*fontHeight,  h - 3*boxHight - 2);
				
				g.drawLine(w-8-4*fontHeight, h - 3*boxHight, w-8-2*fontHeight , h - 3*boxHight );
				g.drawLine(w-8-4*fontHeight, h - 3*boxHight, w-8-4*fontHeight ,h - 3*boxHight - fontHeight + 2);
				g.drawLine(w-8-4*fontHeight - 2, h - 3*boxHight - fontHeight + 2 + 2, w-8-4*fontHeight,  h - 3*boxHight- fontHeight + 2);
				g.drawLine(w-8-4*fontHeight + 2, h - 3*boxHight - fontHeight + 2 + 2, w-8-4*fontHeight,  h - 3*boxHight - fontHeight + 2);
				
					
			}
			
		}
				
		/**
		 * Formats whole seconds as m:ss, with a leading minus for negative input. Example: -75
		 * becomes -1:15, and 5 becomes 0:05.
		 */
		private String toTime(int time){
			neg = false;
			if (time < 0){
				neg = true;
				time = time * -1;
			}
			seconds = time % 60;
			minutes = time / 60;
			tempTime = Integer.toString(seconds);
			if (tempTime.length() == 1) tempTime = "0" + tempTime;		
			if (neg)
				return "-" + Integer.toString(minutes) + ":" + tempTime;
			else
				return Integer.toString(minutes) + ":" + tempTime;
		}
		
		/* (non-Javadoc)
		 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
		 */
		public void commandAction(Command arg0, Displayable arg1) {
			
		}
		/**
		 * Sends the key to the remote side. Only keys that interpretateAndWrite cannot encode are
		 * checked against the parent's soft-key codes, which map to OK and Back.
		 */
		protected void keyPressed(int keyCode) {
			BluetoothRemoteControl.debug ("keyPressed " + String.valueOf(keyCode));
			int action = getGameAction(keyCode);
			if (!gui.interpretateAndWrite(keyCode,gui.PACK_KEYPRESS,action)){
				if (gui.parent.leftSoftKey(keyCode)) {
					gui.parent.sendOK();
					return;
				}
				if (gui.parent.rightSoftKey(keyCode)) {
					gui.parent.sendBack();
					return;
				}
			}
		}
		/**
		 * Release events go to interpretateAndWrite; keys it cannot encode are dropped without a
		 * soft-key check.
		 */
		protected void keyReleased(int keyCode) {
			BluetoothRemoteControl.debug ("keyReleased " + String.valueOf(keyCode));
			int action = getGameAction(keyCode);
			gui.interpretateAndWrite(keyCode,gui.PACK_KEYRELEASE,action);
			
		}
		
		public void show(){
			Display.getDisplay(gui.own).setCurrent(this);
			repaint();
			
		}
		/**
		 * Clears the clip, then lays rows out from the top, with height as the running baseline
		 * that starts one medium-font line down. Each row's tags are parsed from a copy. <sp> rows
		 * only add half their font height, <le> and <ri> rows drop the 4-character tag and are
		 * drawn flush left or right, and other rows are centred when they fit. The player elements
		 * and the soft-key bar are drawn last.
		 */
		public void paint(Graphics g) {
		
			Graphics og = null;
			if(offscreen == null)
				og = g;
			else
				og = offscreen.getGraphics();
			
			x = og.getClipX();
			y = og.getClipY();
			w = og.getClipWidth();
			h = og.getClipHeight();
	
			og.setColor(backGroundColor);
			og.fillRect(x,y,w,h);
			//set the Font on Graphic
			font = Font.getFont(Font.FACE_SYSTEM , Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
			fontHeight = font.getHeight();
			og.setColor(foreGroundColor);
			height = fontHeight;
			
			//paint Text
			for (rowIndex =0 ;rowIndex < numOfString ;rowIndex++) {
				tempText[0]=text[rowIndex];	
				gui.setStyle(tempText,0,false);
				gui.setSize(tempText,0);
				gui.left = gui.isLeft(tempText[0]);
				gui.right = gui.isRight(tempText[0]);
				gui.space = gui.isSpace(tempText[0]);
				gui.scroll = gui.isScroll(tempText[0]);
						
				if (gui.space){
					font = Font.getFont(Font.FACE_SYSTEM,gui.style,gui.size);
					fontHeight = font.getHeight();
					height = height + fontHeight / 2; 
				}else{
					font = Font.getFont(Font.FACE_SYSTEM,gui.style,gui.size);
					fontHeight = font.getHeight();
					og.setFont(font);
									
					fontWidth = font.stringWidth(tempText[0]);
					height = height + fontHeight;
					if (gui.left){
						tempString=tempText[0].substring(4);
						og.drawString(tempString, 0, height,Graphics.BASELINE | Graphics.LEFT);
					}else if (gui.right){
						tempString=tempText[0].substring(4);
						if (w-fontWidth > 0 )
							og.drawString(tempString, w, height,Graphics.BASELINE | Graphics.RIGHT);
						else
							og.drawString(tempString, 0, height,Graphics.BASELINE | Graphics.LEFT);
					}else {
						// A row wider than the screen is drawn from the left edge; an <sc> row
						// starts scrollPos characters in.
						if (gui.scroll) tempString=tempText[0].substring(4);
						else tempString = tempText[0];
									
						fontWidth = font.stringWidth(tempString);
									
						if (w-fontWidth >= 0 )	{								
							og.drawString(tempString, (w-fontWidth)/2 , height,Graphics.BASELINE  | Graphics.LEFT);	
						}else{
							if (gui.scroll)	{
								// On a timer-triggered paint the scroll advances one character and
								// the delay drops to one tick, so the row moves every 150 ms. Once
								// the remainder measures at most 1 pixel, it restarts from the
								// beginning and waits TIMER_DELAY ticks again.
								if (timerPaint){
									timerTreshold = 1;
									tempString=tempString.substring(scrollPos);
									scrollPos++;
									fontWidth = font.stringWidth(tempString);
									if (fontWidth <= 1){
										scrollPos = 0;
										tempString=tempText[0].substring(4);
										timerTreshold = TIMER_DELAY;
									}
									timerPaint = false;
								}else
									tempString=tempString.substring(scrollPos);
							}
							og.drawString(tempString, 2 ,height,Graphics.BASELINE  | Graphics.LEFT);													
						}											
					}					
				}
			}
			
			//Paint Elements for Music Player
			
			//paint TimeBar	if exist
			if (duration > 0){
				addTimeBar(og);
			}
			addStatusButton(og);
			
			
			
			//paint Options
			addOptions(og);
			
			if(offscreen != null){
				g.drawImage(offscreen, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
					
			
		}
		/**
		 * While scrolling is on, counts ticks; on reaching the threshold it flags a scroll step
		 * and forces a synchronous repaint. Otherwise it holds the count at 0.
		 */
		private static class ScrollTimerTask extends TimerTask {

			private final MyCanvas canvas;
			public ScrollTimerTask(MyCanvas canvas){
				this.canvas = canvas;
			}
			public void run() {
				if(canvas.scrolling){
					canvas.timerCount++;
					if(canvas.timerCount >= canvas.timerTreshold){
						canvas.timerCount = 0;
						canvas.timerPaint = true;
						canvas.repaint();
						canvas.serviceRepaints();
					}	
				}else{
					canvas.timerCount = 0;
				}
			}
			
			
		}

	}			
	/**
	 * Full-screen canvas that draws one decoded image at the top-left with the soft-key bar over
	 * the bottom; it handles keys the same way as the player canvas.
	 */
	public static class MyImageCanvas extends Canvas implements CommandListener {

		private int w,h,boxHight,backGroundColor,borderColor;
		private Font font;
		private int fontHeight;
		private Image image;
		private Image offScreen;
		private final GUIGeneral gui;
		
		public MyImageCanvas(GUIGeneral gui) {
			this.gui = gui;
			if (!isDoubleBuffered())
				offScreen = Image.createImage(getWidth(), getHeight());	
		}	
		/**
		 * Decodes length bytes from start with Image.createImage; the new image appears on the
		 * next paint.
		 */
		public void setImage(byte[] data, int start, int length){
			image = Image.createImage(data , start, length);
			
		}
			
		public void commandAction(Command arg0, Displayable arg1) {
			
		}
		
		/**
		 * Only background and border are used. A border that matches the background falls back to
		 * the foreground, and if that still matches, a black background with a white border is
		 * used.
		 */
		public void setColor(int background, int foreground, int frameColor){
			backGroundColor=background;
			borderColor = frameColor;
			if (backGroundColor == borderColor) borderColor = foreground;
			if (backGroundColor == borderColor){ 
				backGroundColor=0;
				borderColor = 0xFFFFFF;
			}
		}	
		//	paint options
		private void addOptions(Graphics g){
			w = g.getClipWidth();
			h = g.getClipHeight();
			font = Font.getFont(Font.FACE_SYSTEM , Font.STYLE_PLAIN,Font.SIZE_SMALL);
			g.setFont(font);
			fontHeight = font.getHeight();
			boxHight = fontHeight + 4;
			g.setColor(borderColor);
			g.fillRect(0, h - boxHight, w, boxHight);
			g.setColor(backGroundColor);
			g.drawString("OK", 2, h - (boxHight - fontHeight)/2,Graphics.BOTTOM  | Graphics.LEFT);
			g.drawString("BACK", w - 2, h - (boxHight - fontHeight)/2,Graphics.BOTTOM  | Graphics.RIGHT);
		}
		protected void keyPressed(int keyCode) {
			BluetoothRemoteControl.debug("keyPressed");
			int action = getGameAction(keyCode);
			if (!gui.interpretateAndWrite(keyCode,gui.PACK_KEYPRESS,action)){
				if (gui.parent.leftSoftKey(keyCode)) {
					gui.parent.sendOK();
					return;
				}
				if (gui.parent.rightSoftKey(keyCode)) {
					gui.parent.sendBack();
					return;
				}
			}
		}
		protected void keyReleased(int keyCode) {
			BluetoothRemoteControl.debug("keyReleased");
			int action = getGameAction(keyCode);
			gui.interpretateAndWrite(keyCode,gui.PACK_KEYRELEASE,action);
			
		}
			
		public void show(){
			Display.getDisplay(gui.own).setCurrent(this);
			repaint();
			
		}
		/**
		 * The image is drawn unscaled, so anything outside the clip is cut off. setImage must have
		 * run before the first paint.
		 */
		public void paint(Graphics g) {
			Graphics og = null;
			if(offScreen == null)
				og = g;
			else
				og = offScreen.getGraphics();
			
			w = og.getClipWidth();
			h = og.getClipHeight();
			og.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
			addOptions(og);
			
			
			if(offScreen != null)
				g.drawImage(offScreen, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
		
	}
	/**
	 * Canvas for a titled text view. An optional subtitle, image box, title and time sit at the
	 * top, followed by word-wrapped rows that scroll with the up and down keys and an auto-repeat
	 * timer. A soft-key bar with scroll arrows runs along the bottom.
	 */
	public static class MyTitleCanvas extends Canvas implements CommandListener {
		private String title, subTitle;
		private String time;
		private Font font;
		private int rowIndex;
		private int height;
		private int x, y, w, h, fontHeight, fontWidth ,backGroundColor, foreGroundColor, borderColor, boxHight;
	
		protected Image offscreen;
		/**
		 * Wrapped rows built by setText; textPos is the index of the first row drawn.
		 */
		private Vector textStore; 
		private int textPos;
		private int maxScreenWidth;
		/**
		 * Wrap width in characters, measured once from parent.maxScreenX on the first setText
		 * call.
		 */
		private int minCharacters;
		private boolean firstTime;
		private String tempString;
		private int index;
		private int charToRemove;
		private ScrollTimerTask scrollTimerTask;
		private Timer scrollTimer;
		private int scrolldirection;
		private static final int DIRECTION_UP = 0;
		private static final int DIRECTION_DOWN = 2;
		private String[] sTemp;
		/**
		 * Set by show; while it is false, keys other than up and down scrolling are not sent to
		 * the remote side.
		 */
		private boolean up, down, enableKeyEvent;
	
		//image
		private Image canvasImage;
		private int leftMargin;
		private int imageEndHight;
		private int imageY;
		private int imageX;
		private boolean image;
		/**
		 * True while an up or down key is held; the timer task moves textPos only while it is set.
		 */
		private boolean scrollTimerAlive;
		
		private final GUIGeneral gui;
		/**
		 * The timer runs from construction with a 200 ms delay and period. startTimer and
		 * stopTimer only flip the flag it checks.
		 */
		public MyTitleCanvas(GUIGeneral gui) {
			this.gui = gui;
			leftMargin = 0;
			imageEndHight = 0;
			imageY = 0;
			imageX = 0;
			sTemp = new String[1];
			if (!isDoubleBuffered())
				offscreen = Image.createImage(getWidth(), getHeight());
			backGroundColor=0xFFFFFF;
			foreGroundColor=0;
			textStore = new Vector();
			textPos = 0;
			firstTime = true;
			title = "";
			subTitle = "";
			time = "";
		
			setFullScreenMode(true);
			image = false;
			scrollTimerAlive = false;
			//timer for scrolling the text
			scrollTimerTask = new ScrollTimerTask(this);
			scrollTimer = new Timer();
			scrollTimer.schedule(scrollTimerTask, 200, 200);
		}		
		private void startTimer(){
			scrollTimerAlive = true;
		}
		private void stopTimer(){
			scrollTimerAlive = false;
			
		}
		
		//number of characters that fit into the given width, plus 2
		private int getFontInScreenWith(int width){
			// Grows a sample string of A followed by a's until it is at least width pixels wide.
			// Example: with 8-pixel characters and width 176, the loop stops at 22 characters and
			// returns 24. A width of 0 or less returns 3.
			Font f = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
			String candidate = "A";
			int i = 1;
			BluetoothRemoteControl.debug("getFontInScreenWith");
			while (true){
				if (f.stringWidth(candidate) < width){
					candidate = candidate.concat("a");
					i++;
				}else{
					return i + 2;
				}	
			}
		}
		/**
		 * Replaces the wrapped rows. A new title stops scrolling and returns to the top, while the
		 * same title keeps textPos, so updates do not jump. A row longer than minCharacters is cut
		 * at the last space in its first minCharacters characters, or at minCharacters when it has
		 * none, and the rest is wrapped again. Example with 10: hello big world gives hello, then
		 * big world. The caller's rows are trimmed and shortened in place.
		 */
		public void setText(String title, String subTitle, String [] text, int num,boolean keepImage, String time){
			if (!keepImage) image = false;
			if (!title.equals(this.title)){
				stopTimer();
				textPos = 0;
			} 			
			this.title = title;
			this.subTitle = subTitle;
			this.time = time;
			
			textStore.removeAllElements();
			
			if (firstTime){
				maxScreenWidth = gui.parent.maxScreenX;
				minCharacters = getFontInScreenWith(maxScreenWidth);
				firstTime = false;
				BluetoothRemoteControl.debug("minCharacters: " + Integer.toString(minCharacters));			
			}
			//sort out to big text in rows
			int i = 0;
			// A num of 0 skips wrapping and leaves no rows.
			while (num > 0){
				
				text[i] = text[i].trim();				
				if (text[i].length() <= minCharacters){ 
					textStore.addElement(text[i]);
					i++;
				}else{  
					tempString = "";
					charToRemove = minCharacters;
					tempString = text[i].substring(0,minCharacters).trim();
					index = tempString.indexOf(' ');
					if (index != -1){
					
						index = tempString.lastIndexOf(' ');
						BluetoothRemoteControl.debug("SpaceIndex: " + Integer.toString(index));
						tempString = tempString.substring(0,index+1).trim();
						charToRemove = index+1;
					}
					textStore.addElement(tempString.trim());
					text[i] = text[i].substring(charToRemove);
				}
				if (i == num) break;
			}
		}
	
		/**
		 * With ntfCnv true the bytes are decoded. With false only the box size is kept, and an
		 * empty box in the background colour is drawn. The image area stays until a setText call
		 * without keepImage.
		 */
		public void setImage(boolean ntfCnv, byte[] data, int start, int length, int imageX, int imageY){
			if (ntfCnv)
				canvasImage = Image.createImage(data , start, length);
			else
				canvasImage = null;
			this.imageX = imageX;
			this.imageY = imageY;
			image = true;
		}	
		
		/**
		 * Same colour fallbacks as the player canvas.
		 */
		public void setColor(int background, int foreground, int frameColor){
			backGroundColor=background;
			foreGroundColor=foreground;
			borderColor = frameColor;
			if (backGroundColor == borderColor) borderColor = foreGroundColor;
			if (backGroundColor == foreGroundColor){ 
				backGroundColor=0xFFFFFF;
				foreGroundColor=0;
				borderColor = 0;
			}
		}
			
	//	paint options
		private void addOptions(Graphics g, boolean up, boolean down){
			// Draws the same soft-key bar as the other canvases, adding an up triangle at the top
			// centre of the bar when rows are scrolled off above and a down triangle at its bottom
			// when rows run off below.
			w = g.getClipWidth();
			h = g.getClipHeight();
			font = Font.getFont(Font.FACE_SYSTEM , Font.STYLE_PLAIN,Font.SIZE_SMALL);
			g.setFont(font);
			fontHeight = font.getHeight();
			fontWidth = font.stringWidth("Back");
			boxHight = fontHeight + 4;
			g.setColor(borderColor);
			g.fillRect(0, h - boxHight, w, boxHight);
			g.setColor(backGroundColor);
			g.drawString("OK", 2, h - (boxHight - fontHeight)/2,Graphics.BOTTOM  | Graphics.LEFT);
			g.drawString("BACK", w - 2, h - (boxHight - fontHeight)/2,Graphics.BOTTOM  | Graphics.RIGHT);
			if (up) g.fillTriangle(w/2,h - boxHight + 3,w/2 - 4, h - boxHight + 3 + 4, w/2 + 4, h - boxHight + 3 + 4);
			if (down) g.fillTriangle(w/2,h - 2, w/2 - 4, h - 2- 4,w/2 + 4, h - 2- 4);
		}
						
		/* (non-Javadoc)
		 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
		 */
		public void commandAction(Command arg0, Displayable arg1) {
			
		}
		/**
		 * Leaving the screen stops the auto-scroll and resets to the top row.
		 */
		protected void hideNotify(){
			stopTimer();
			textPos = 0;
		}
		/**
		 * Positive codes are forwarded only while key events are enabled. Down moves one row and
		 * wraps to the top once textPos reaches size - 3. Up moves one row and returns before the
		 * soft-key check. Both set the direction and start the timer, so a held key keeps
		 * scrolling. Keys not forwarded then fall back to the soft keys.
		 */
		protected void keyPressed(int keyCode) {
			BluetoothRemoteControl.debug("keyPressed " + String.valueOf(keyCode));
			
			int action = getGameAction(keyCode);
			boolean found = false;
			if (keyCode > 0){
				if (enableKeyEvent) 
					found = gui.interpretateAndWrite(keyCode,gui.PACK_KEYPRESS,action);
			}else{
				switch (action) {
					case Canvas.DOWN:
						if (textPos < textStore.size() - 3){ 
							textPos++;
							repaint();
						}
						else {
							textPos = 0;
							repaint();
						}
						scrolldirection = DIRECTION_DOWN;
						startTimer();
						break;
					case Canvas.UP:
						if (textPos > 0) {
							textPos--;
							repaint();
						}
						scrolldirection = DIRECTION_UP ;
						startTimer();
						return;
					default:
						if (enableKeyEvent) 
							found = gui.interpretateAndWrite(keyCode,gui.PACK_KEYPRESS,action);
							break;
				}
			}
			if (!found){
				if (gui.parent.rightSoftKey(keyCode)) {
					
					gui.parent.sendBack();
					return;
				}
				if (gui.parent.leftSoftKey(keyCode)) {
						
					gui.parent.sendOK();
					return;
					
				}
			}
		}
		/**
		 * Releases of up and down are not forwarded; any release stops the auto-scroll.
		 */
		protected void keyReleased(int keyCode) {
			BluetoothRemoteControl.debug("keyReleased " + String.valueOf(keyCode));
			if (enableKeyEvent) {
				int action = getGameAction(keyCode);
				
				if (keyCode > 0){
					gui.interpretateAndWrite(keyCode,gui.PACK_KEYRELEASE,action);
				}else{
					switch (action) {
						case Canvas.DOWN:
						case Canvas.UP:
							break;
						default:
							gui.interpretateAndWrite(keyCode,gui.PACK_KEYRELEASE,action);
							break;
					}
				}	
			}
			stopTimer();
		}
		/**
		 * Makes this canvas current; enableKeyEvent decides whether ordinary keys go to the remote
		 * side.
		 */
		public void show(boolean enableKeyEvent){
			this.enableKeyEvent = enableKeyEvent;
			Display.getDisplay(gui.own).setCurrent(this);
			repaint();
			
		}
		/**
		 * Lays out top-down with height as the running bottom edge: subtitle, then the image box
		 * with the text beside it placed at leftMargin, then the title (bold by default), then the
		 * time. The text rows start below the image when there is one. Any exception during
		 * painting is swallowed, and the frame stays as far as it was drawn.
		 */
		public void paint(Graphics g) {
		try{
				Graphics og = null;
				if(offscreen == null)
					og = g;
				else
					og = offscreen.getGraphics();
				x = og.getClipX();
				y = og.getClipY();
				w = og.getClipWidth();
				h = og.getClipHeight();
		
				og.setColor(backGroundColor);
				og.fillRect(x,y,w,h);
				font = Font.getFont(Font.FACE_SYSTEM , Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
				fontHeight = font.getHeight();
				height = fontHeight + 4;
				//paint subtitle
				if(subTitle != null  && subTitle.length() > 0 ){
					sTemp[0]=subTitle;	
					gui.setStyle(sTemp,0,false);
					gui.setSize(sTemp,0);
					font = Font.getFont(Font.FACE_SYSTEM,gui.style,gui.size);
					fontHeight = font.getHeight();
					og.setFont(font);
					og.setColor(foreGroundColor);
					if (image){
						og.drawString(sTemp[0], 2, height,Graphics.BOTTOM  | Graphics.LEFT);	
					}else{
						fontWidth = font.stringWidth(sTemp[0]);
						if (fontWidth < w)
							og.drawString(sTemp[0], (w - fontWidth)/2, height,Graphics.BOTTOM  | Graphics.LEFT);
						else
							og.drawString(sTemp[0], 2, height,Graphics.BOTTOM  | Graphics.LEFT);
					}
				}
				if (image){
					//paint Image
						
					font = Font.getFont(Font.FACE_SYSTEM , Font.STYLE_PLAIN,Font.SIZE_SMALL);
					height += font.getHeight() / 2;
					og.setColor(backGroundColor);
					BluetoothRemoteControl.debug(Integer.toString(imageX));
					BluetoothRemoteControl.debug(Integer.toString(imageY));
				
					if (canvasImage == null){
						og.fillRect(2, height, imageX + 2, imageY + 2);
					}else{
						og.setColor(foreGroundColor);
						og.fillRect(2, height, imageX + 2, imageY + 2);
						og.drawImage(canvasImage , 3, height + 1, Graphics.LEFT | Graphics.TOP);
					}
					// leftMargin and imageEndHight change only while an image is set; otherwise
					// the time line uses the last leftMargin, which is 0 at first.
					leftMargin = imageX + 2 + 2 + font.getHeight() / 2;
					imageEndHight = imageY + height + 2 + 2;
				}
				//paint title
				if(title != null  && title.length() > 0 ){
					if (title != null){				
				
						sTemp[0]=title;	
						gui.setStyle(sTemp,0,true);
						gui.setSize(sTemp,0);
						font = Font.getFont(Font.FACE_SYSTEM,gui.style,gui.size);
						fontHeight = font.getHeight();
						og.setFont(font);
						og.setColor(foreGroundColor);
						height += fontHeight;
						if (image){
							og.drawString(sTemp[0], leftMargin, height,Graphics.BOTTOM  | Graphics.LEFT);	
						}else{
							fontWidth = font.stringWidth(sTemp[0]);
							if (fontWidth < w)
								og.drawString(sTemp[0], (w - fontWidth)/2, height,Graphics.BOTTOM  | Graphics.LEFT);
							else
								og.drawString(sTemp[0], 2, height,Graphics.BOTTOM  | Graphics.LEFT);
						}	
					}
				}
				if(time != null && time.length() > 0 ){
					//paint time
					font = Font.getFont(Font.FACE_SYSTEM , Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
					fontHeight = font.getHeight();
					
					og.setFont(font);
					height = height + fontHeight + 4;
					og.drawString(time, leftMargin, height,Graphics.BOTTOM  | Graphics.LEFT);	
				}				
				
				
				if (image){
					height = imageEndHight;
				}
				
				//paint Text
				font = Font.getFont(Font.FACE_SYSTEM , Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
				fontHeight = font.getHeight();
				og.setFont(font);
				og.setColor(foreGroundColor);
				up = false;
				down = false;
				//extra gap below a title shown alone
				if(title.length() > 0 && !image  && time.length() == 0 && subTitle.length() == 0){
					font = Font.getFont(Font.FACE_SYSTEM , Font.STYLE_PLAIN,Font.SIZE_SMALL);
					fontHeight = font.getHeight();
					height += fontHeight / 2 ;   	
				}
				// Rows are drawn from textPos until one reaches the bottom of the clip, which sets
				// the down arrow to show that more rows lie below.
				for (rowIndex =0 ;rowIndex < textStore.size() - textPos ;rowIndex++) {
					height = height + fontHeight;
					fontWidth = font.stringWidth((String)textStore.elementAt(textPos + rowIndex));
					og.drawString((String)textStore.elementAt(textPos + rowIndex), 2 ,height,Graphics.BOTTOM  | Graphics.LEFT);					
					if (height  >= h)
						{ 
							down = true;
							break;
						}							
					}	
				if (textPos > 0) up = true;
				//paint Options
				addOptions(og, up, down);
			
				if(offscreen != null){
					g.drawImage(offscreen, 0, 0, Graphics.LEFT | Graphics.TOP );
				}
			}catch (Exception ex){
				
			}
		}
		/**
		 * Every 200 ms while a scroll key is held, repeats that key's step: down wraps to the top
		 * once textPos reaches size - 3, and up stops at 0.
		 */
		private static class ScrollTimerTask extends TimerTask {
	
			private final MyTitleCanvas titleCanvas;
			public ScrollTimerTask(MyTitleCanvas titleCanvas){
				this.titleCanvas = titleCanvas;
			}
			public void run() {
				if (titleCanvas.scrollTimerAlive){
					switch (titleCanvas.scrolldirection){
						case DIRECTION_DOWN:
							if (titleCanvas.textPos < titleCanvas.textStore.size() - 3){ 
								titleCanvas.textPos++;
								titleCanvas.repaint();
							}
							else {
								titleCanvas.textPos = 0;
								titleCanvas.repaint();
							}
							break;
						case DIRECTION_UP:
							if (titleCanvas.textPos > 0) {
								titleCanvas.textPos--;
								titleCanvas.repaint();
							}
							break;
						default : break;
					}		
				}
			}
		}
	}
	/**
	 * Gauge subclass that only records the owning GUIGeneral and a form, adding no behaviour of
	 * its own to Gauge.
	 */
	public static class PercentIntput extends Gauge {
		Form parent;
		private final GUIGeneral gui;
		public PercentIntput(GUIGeneral gui, Form parent,String label, boolean incremental, int maxValue, int initialValue){
			super(label,incremental,maxValue,initialValue);
			this.gui = gui;
			this.parent = parent;
		}
			
	}
}
