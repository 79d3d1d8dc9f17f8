/*
 * Static bridge between the game and MIDP. It opens data readers over connector URLs or bundled
 * resources, keeps one byte record per numbered record store, decodes images into Glyph objects
 * and creates sound players. Screen size and repaint go through GameCanvas, while the MIDlet
 * reached via PlatformMIDlet supplies display, resources and app properties. One Painter is shared
 * by every getPainter caller. Most I/O here swallows failures and returns null or nothing, so
 * callers must check results rather than catch exceptions.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Platform
{

    static Graphics graphics;

    static final Painter painter = new Painter();
    private static Font fonts[];

    /**
     * Indices pair plain and bold for each size: 0/1 small, 2/3 medium, 4/5 large, i.e. index = 2
     * * size + bold.
     */
    static void initFonts()
    {
        fonts = new Font[6];
        fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fonts[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fonts[3] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fonts[4] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        fonts[5] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    public static void resetState()
    {
        GameCanvas.exit();
    }

    // Shows a modal error alert and blocks until the main screen is current again
    public static void showError(String s)
    {
        Alert alert;
        alert = new Alert(s);
        alert.setType(AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(new BackCommandListener());
        Display display = PlatformMIDlet.display;
        display.setCurrent(alert);
        try
        {
            // Polls once a second, so it returns up to a second after the main displayable is
            // back. An interrupt ends the wait early.
            do
                Thread.sleep(1000L);
            while(display.getCurrent() != PlatformMIDlet.mainDisplayable);
        }
        catch(Exception _ex) { }
    }

    public static void sleep(int i)
    {
        // Zero or negative durations yield the thread instead of sleeping. An interrupt simply
        // cuts the sleep short.
        if(i <= 0)
        {
            Thread.yield();
            return;
        }
        try
        {
            Thread.sleep(i);
        }
        catch(InterruptedException _ex) { }
    }

    public static long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    public static void copyArray(Object obj, int i, Object obj1, int j, int k)
    {
        System.arraycopy(obj, i, obj1, j, k);
    }

    public static String getLocale()
    {
        // Null when the device does not define the property.
        return System.getProperty("microedition.locale");
    }

    public static String getAppProperty2(String s)
    {
        return ((MIDlet)PlatformMIDlet.instance).getAppProperty(s);
    }

    public static void platformRequest(String s)
    {
        // Stops every player before handing off to the platform, since the app is destroyed
        // right after.
        Updatable.stopAll();
        try {
            PlatformMIDlet.instance.platformRequest(s);
        } catch(Exception _ex) {}
        // Whether or not the request succeeded, the app pauses 300 ms and is then destroyed
        // unconditionally.
        sleep(300);
        PlatformMIDlet.instance.destroyApp(true);
    }

    public static DataReader openDataReader(String as)
    {
        // Any Throwable, including a malformed or unsupported URL, yields null, so callers must
        // check the result.
        try
        {
          String str = as;
          DataInputStream datainputstream = Connector.openDataInputStream(str);
            return new DataReader(datainputstream);
        } catch(Throwable throwable)
        {
          return null;
        }
    }

    public static DataReader openResourceReader(String s)
    {
        InputStream inputstream = PlatformMIDlet.instance.getClass().getResourceAsStream(s);
        // Null when no resource exists at that path.
        return inputstream != null ? new DataReader(new DataInputStream(inputstream)) : null;
    }

    public static byte[] readRecordBytes(int i)
    {
        byte abyte0[];
        // Store names are "RMS" plus the number, e.g. 3 reads "RMS3". The result is that store's
        // first record, or null.
        return abyte0 = Platform.readRecordStore(new StringBuffer().append("RMS").append(i).toString(), 0);
    }

    public static void writeRecord(int i, byte abyte0[], int j)
    {
    try
    {
        // Writes the first j bytes of abyte0 as the store's record, and failures are dropped
        // silently.
        Platform.writeRecordStore(new StringBuffer().append("RMS").append(i).toString(), 0, abyte0, j);
    } catch(Exception _ex)
    {
        return;
      }
    }

    private static byte[] readRecordStore(String s, int i)
    {
        RecordStore recordstore;
        recordstore = null;
        try
        {
            int j;
            // Opening with false never creates a missing store; the resulting exception lands in
            // the catch and gives null.
            recordstore = RecordStore.openRecordStore(s, false);
            j = recordstore.getNumRecords();
            if(j < 1)
                return null;
            byte abyte0[];
            abyte0 = recordstore.getRecord(1);
            return abyte0;
        }
        catch(Exception _ex)
        {
            return null;
        }
        finally
        {
            // The finally block runs after each return above, so the store is closed on every path
            // that opened it.
            if(recordstore != null)
                try
                {
                    recordstore.closeRecordStore();
                }
                catch(RecordStoreException _ex) { }
        }
    }

    private static void writeRecordStore(String s, int i, byte abyte0[], int j)
    {
        RecordStore recordstore;
        recordstore = null;
        try
        {
            int k;
            recordstore = RecordStore.openRecordStore(s, true);
            k = recordstore.getNumRecords();
            // For an empty store k is 0, so l is 1, the padding loop runs zero times, and the
            // single addRecord holds j bytes. In a newly created store that record gets id 1,
            // which reads and setRecord target.
            if(k < 1)
            {
                int l = 1 - k;
                for(int i1 = 0; i1 < l - 1; i1++)
                    recordstore.addRecord(abyte0, 0, 1);
                recordstore.addRecord(abyte0, 0, j);
            } else
            {
                recordstore.setRecord(1, abyte0, 0, j);
            }
        }
        catch(Exception _ex)
        {
        }
        finally
        {
            try
            {
                if(recordstore != null)
                    recordstore.closeRecordStore();
            }
            catch(RecordStoreException _ex) { }
        }
    }

    public static Updatable createPlayer(int format, byte[] data)
    {
        return new SoundPlayer(format, data);
    }

    public static Painter getPainter()
    {
        return painter;
    }

    public static int getScreenWidth()
    {
        return GameCanvas.screenWidth;
    }

    public static int getScreenHeight()
    {
        return GameCanvas.screenHeight;
    }

    public static Glyph createImage(byte abyte0[], int i, int j)
    {
        Image image;
        // Decodes j bytes starting at offset i. Unlike loadImage, a decoding failure from
        // Image.createImage reaches the caller.
        image = Image.createImage(abyte0, i, j);
        return new Glyph(image);
    }

    public static Glyph loadImage(String s)
    {
        InputStream inputstream;
        inputstream = PlatformMIDlet.instance.getClass().getResourceAsStream(s);
        Image image;
        // Null covers both a missing resource and an image that fails to decode.
        image = inputstream == null ? null : Platform.readImage(inputstream);
        if(image == null)
            return null;
        return new Glyph(image);
    }

    private static Image readImage(InputStream inputstream)
    {
        try
        {
            Image image;
            image = Image.createImage(inputstream);
            sleep(50);
            return image;
        }
        catch(Exception _ex)
        {
            return null;
        }
        finally
        {
            // The stream is closed whether decoding succeeded or not.
            try
            {
                inputstream.close();
            }
            catch(Exception _ex) { }
        }
    }

    public static void repaint()
    {
        GameCanvas.repaintAndWait();
    }


}
