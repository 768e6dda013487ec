import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.log.Logger;

/**
 * Runs every test method in a fresh MIDletClassLoader on MicroEmulator's default device, as the
 * emulator loads a MIDlet: the game's resource loads only work through that loader, a Canvas needs
 * the device, and a fresh loader gives each test fresh static game state. The record store starts
 * empty for each test. As in the emulator, the MIDlet's code sees only the MIDP API (and JUnit).
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
    private static boolean deviceReady = false;

    public EmulatorRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Statement methodBlock(final FrameworkMethod method) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                Class<?> c = newLoader().loadClass(getTestClass().getName());
                Object test = c.getConstructor().newInstance();
                try {
                    c.getMethod(method.getName()).invoke(test);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }

    static synchronized ClassLoader newLoader() throws Exception {
        if (!deviceReady) {
            Headless headless = new Headless();
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common emulator = (Common) field.get(headless);
            emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")), new DeviceEntry(
                    "Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            Logger.setLocationEnabled(false);
            // what the MIDlet asks of the emulator is noted in the system property emulator.calls
            final MicroEmulator host = MIDletBridge.getMicroEmulator();
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                    new Class<?>[] {MicroEmulator.class}, new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("platformRequest") || method.getName().equals("notifyDestroyed"))
                                System.setProperty("emulator.calls", System.getProperty("emulator.calls") + method.getName()
                                        + ((args[0] instanceof String) ? " " + args[0] : "") + ";");
                            return method.invoke(host, args);
                        }
                    }));
            deviceReady = true;
        }
        System.setProperty("emulator.calls", "");
        try {
            RecordStore.deleteRecordStore("FTG7");
        } catch (Exception none) {
            // no saved settings yet
        }
        MIDletClassLoader loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader());
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        // the MIDP API and the emulator come from the parent loader, JUnit is added to the MIDlet's
        config.addAppClassPath(new File(Assert.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        loader.configure(config, true);
        for (String name : new String[] {"org.microemu.Injected", "org.microemu.app.util.MIDletThread",
                "org.microemu.app.util.MIDletTimer", "org.microemu.app.util.MIDletTimerTask"})
            loader.disableClassPreporcessing(name);
        loader.addURL(new File("target/classes").toURI().toURL());
        loader.addURL(new File("target/test-classes").toURI().toURL());
        MIDletResourceLoader.classLoader = loader;
        return loader;
    }
}
