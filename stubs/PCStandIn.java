/*
 * PCStandIn: a stand-in for the PC program of Bluetooth Remote Control, which is outside this
 * project and never part of the MIDlet. It hosts BlueCove's emulated Bluetooth air, publishes the
 * remote control service, accepts the phone (and after each link the next), sends it alive
 * requests, answers its request for the main menu, prints every packet it sends, and builds one
 * PC -> phone packet for each command typed on its standard input (see README.md).
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class PCStandIn implements Runnable
{
    static final String SERVICE_URL = "btspp://localhost:7771FDC2FDDF4c9bAFFC98BCD91BF93B;name=Bluetooth Remote Control";

    private final Vector mainMenu;
    private StreamConnectionNotifier notifier;
    private OutputStream out;
    /** Milliseconds between two alive requests (0/10) while connected; 0 sends none. */
    int alivePeriod = 3000;

    public PCStandIn(Vector mainMenu)
    {
        this.mainMenu = mainMenu;
    }

    public static void main(String[] args) throws Exception
    {
        Vector items = new Vector();
        for (int i = 0; i < args.length; i++)
        {
            String[] names = args[i].split(",");
            for (int j = 0; j < names.length; j++)
                items.addElement(names[j].trim());
        }
        PCStandIn pc = new PCStandIn(items);
        pc.publish();
        new Thread(pc).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null)
        {
            if (line.trim().length() == 0)
                continue;
            try
            {
                pc.send(packet(line.trim()));
            }
            catch (Exception e)
            {
                System.out.println("? " + e.getMessage());
            }
        }
    }

    /** Makes the PC discoverable and publishes the remote control service. */
    void publish() throws IOException
    {
        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        notifier = (StreamConnectionNotifier) Connector.open(SERVICE_URL);
        System.out.println("PC " + local.getFriendlyName() + " (" + local.getBluetoothAddress() + ") waits for the phone");
    }

    /** Accepts the phone, serves it until the link ends, then accepts the next. */
    public void run()
    {
        while (true)
        {
            StreamConnection conn;
            try
            {
                conn = notifier.acceptAndOpen();
            }
            catch (IOException e)
            {
                System.out.println("PC stops accepting: " + e);
                return;
            }
            serve(conn);
        }
    }

    private void serve(StreamConnection conn)
    {
        Thread alive = null;
        try
        {
            out = conn.openOutputStream();
            DataInputStream in = new DataInputStream(conn.openInputStream());
            System.out.println("phone connected");
            alive = new Thread() {
                public void run()
                {
                    try
                    {
                        while (alivePeriod > 0)
                        {
                            Thread.sleep(alivePeriod);
                            send(new byte[] { 0, 10, 0, 0 });
                        }
                    }
                    catch (Exception e) { }
                }
            };
            alive.start();
            while (true)
            {
                int type = in.readUnsignedByte();
                int command = in.readUnsignedByte();
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                received(decode(type, command, payload));
                if (type == 0 && command == 1)
                    send(strings(0, 1, mainMenu));
            }
        }
        catch (IOException e)
        {
            System.out.println("phone disconnected");
        }
        finally
        {
            out = null;
            if (alive != null)
                alive.interrupt();
            try
            {
                conn.close();
            }
            catch (IOException e) { }
        }
    }

    /** Prints a packet from the phone, as decode() gives it. */
    protected void received(String packet)
    {
        System.out.println(packet);
    }

    /** A packet from the phone as a line: texts as text, numbers as numbers (PROTOCOL.md). */
    static String decode(int type, int command, byte[] payload) throws IOException
    {
        StringBuffer line = new StringBuffer("phone " + type + "/" + command);
        if ((type == 0 && command == 10) || (type == 1 && command == 5))
            line.append(" \"").append(new String(payload, "UTF-8")).append('"');
        else if (type == 0 && (command == 3 || command == 6 || command == 12))
            for (int i = 0; i + 1 < payload.length; i += 2)
                line.append(' ').append(((payload[i] & 0xFF) << 8) | (payload[i + 1] & 0xFF));
        else
            for (int i = 0; i < payload.length; i++)
                line.append(' ').append(payload[i]);
        return line.toString();
    }

    /** Sends a whole packet to the connected phone. */
    synchronized void send(byte[] packet) throws IOException
    {
        if (out == null)
            throw new IOException("no phone connected");
        out.write(packet);
        out.flush();
    }

    /**
     * Builds the packet of one typed command: its name, a space, then its fields separated by '|';
     * in texts "\n" stands for a new row.
     */
    static byte[] packet(String line) throws IOException
    {
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        String[] f = space < 0 ? new String[0] : line.substring(space + 1).replace("\\n", "\r\n").split("\\|", -1);
        Vector fields = new Vector();
        for (int i = 0; i < f.length; i++)
            fields.addElement(f[i]);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        if (name.equals("disconnect"))
            return header(0, 0, body);
        if (name.equals("mainmenu"))
            return strings(0, 1, fields);
        if (name.equals("menu"))
            return strings(0, 2, fields);
        if (name.equals("player"))
        {
            string(d, f[0]);
            for (int i = 1; i <= 6; i++)
                d.writeShort(Integer.parseInt(f[i]));
            return header(0, 3, body);
        }
        if (name.equals("image") || name.equals("fullimage"))
        {
            d.write(file(f[0]));
            return header(0, name.equals("image") ? 4 : 12, body);
        }
        if (name.equals("percent"))
        {
            string(d, f[0]);
            d.writeShort(Integer.parseInt(f[1]));
            return header(0, 5, body);
        }
        if (name.equals("progress"))
        {
            d.write(f[0].getBytes("UTF-8"));
            return header(0, 6, body);
        }
        if (name.equals("text") || name.equals("input"))
        {
            string(d, f[0]);
            string(d, f[1]);
            return header(0, name.equals("text") ? 7 : 8, body);
        }
        if (name.equals("screen"))
            return header(0, 9, body);
        if (name.equals("alive"))
            return header(0, 10, body);
        if (name.equals("version"))
            return header(0, 11, body);
        if (name.equals("title") || name.equals("titleupdate"))
        {
            d.writeByte(name.equals("title") ? 0 : 3);
            for (int i = 0; i < 4; i++)
                string(d, f[i]);
            return header(0, 13, body);
        }
        if (name.equals("titleimage"))
        {
            d.writeByte(1);
            for (int i = 0; i < 3; i++)
                string(d, f[i]);
            d.writeShort(0);
            d.writeShort(Integer.parseInt(f[3]));
            d.writeShort(Integer.parseInt(f[4]));
            string(d, f[5]);
            return header(0, 13, body);
        }
        if (name.equals("titlepicture"))
        {
            byte[] image = file(f[0]);
            d.writeByte(2);
            d.writeShort(image.length);
            d.writeShort(Integer.parseInt(f[1]));
            d.writeShort(Integer.parseInt(f[2]));
            d.write(image);
            return header(0, 13, body);
        }
        if (name.equals("vibrate"))
        {
            d.writeShort(Integer.parseInt(f[0]));
            return header(0, 14, body);
        }
        if (name.equals("mouse"))
            return header(1, 0, body);
        if (name.equals("mousepicture"))
        {
            d.write(file(f[0]));
            return header(1, 2, body);
        }
        if (name.equals("mousepress") || name.equals("mouserelease"))
            return header(1, name.equals("mousepress") ? 10 : 11, body);
        throw new IOException("unknown command " + name);
    }

    /** A packet whose payload is a list of strings. */
    static byte[] strings(int type, int command, Vector texts) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        for (int i = 0; i < texts.size(); i++)
            string(d, (String) texts.elementAt(i));
        return header(type, command, body);
    }

    private static void string(DataOutputStream d, String s) throws IOException
    {
        byte[] utf = s.getBytes("UTF-8");
        d.writeShort(utf.length);
        d.write(utf);
    }

    private static byte[] header(int type, int command, ByteArrayOutputStream body) throws IOException
    {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(packet);
        d.writeByte(type);
        d.writeByte(command);
        d.writeShort(body.size());
        body.writeTo(packet);
        return packet.toByteArray();
    }

    private static byte[] file(String path) throws IOException
    {
        InputStream in = new FileInputStream(path);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            data.write(buf, 0, n);
        in.close();
        return data.toByteArray();
    }
}
