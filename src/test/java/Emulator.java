import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Starts MicroEmulator's device once, so MIDP images, fonts and record stores work in tests. */
final class Emulator {

    private static boolean started;

    private Emulator() {
    }

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        ArrayList<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        ((Common) field.get(headless)).initParams(params,
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        started = true;
    }

    /** A fresh phone: no records, and SaveData read anew from them. */
    static void freshPhone() throws Exception {
        start();
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        Field saveData = SaveData.class.getDeclaredField("instance");
        saveData.setAccessible(true);
        saveData.set(null, null);
    }
}
