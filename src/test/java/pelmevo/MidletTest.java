package pelmevo;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The MIDlet as MicroEmulator's headless host runs it. */
public class MidletTest {

    static Midlet midlet;

    @BeforeClass
    public static void startHost() throws Exception {
        new Thread(() -> Headless.main(new String[]{"--appclassloader", "system", "pelmevo.Midlet"})).start();
        for (int i = 0; i < 300 && (midlet == null || current() == null); i++) {
            Thread.sleep(100);
            midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
        }
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    @Test
    public void startShowsSettings() {
        Form settings = (Form) current();
        assertEquals("Settings", settings.getTitle());
        assertEquals("Mobile : ", ((TextField) settings.get(0)).getLabel());
        assertEquals("Message : ", ((TextField) settings.get(1)).getLabel());
    }
}
