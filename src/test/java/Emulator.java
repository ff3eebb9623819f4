/*
 * Prepares MicroEmulator once per JVM so tests can create MIDP canvases, images and fonts without
 * a window. The synchronized ready flag makes later calls return at once. The context supplies a
 * no-UI display, J2SE input, display and font handling, and reads resources through the running
 * MIDlet's class.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Sets MicroEmulator up without a display, the way org.microemu.app.Headless does. */
public class Emulator {
    private static boolean ready;

    public static synchronized void setUp() {
        if (ready) {
            return;
        }
        ready = true;
        EmulatorContext context = new EmulatorContext() {
            private DisplayComponent displayComponent = new NoUiDisplayComponent();
            private InputMethod inputMethod = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            // Resource names resolve relative to the class of the MIDlet that MIDletBridge reports
            // as current.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            // Requests to open a URL on the platform are refused.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        List<String> args = new ArrayList<String>();
        // With memory record stores, saved records last only as long as the test JVM.
        args.add("--rms");
        args.add("memory");
        // Loads the default device description from MicroEmulator's resources and runs it as a
        // J2SE device.
        new Common(context).initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }
}
