package com.elvalio.itelmobiledialer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.elvalio.itelmobiledialer.database.DataHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.xdatabase.DialerDatabase;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.Accounts;
import standin.SwitchServer;

/**
 * The app's user registered at the switch stand-in by its own DialerService, on a database of its
 * own: the stores and the signalling client are static, and each test has a new application.
 */
public abstract class AppOnSwitch {
    protected Application app;
    protected SwitchServer switchServer;
    private ServiceController<DialerService> service;

    public static Application freshApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Field helper = DialerDatabase.class.getDeclaredField("dbHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        DataHelper.resetInstance(app);
        return app;
    }

    protected void register(String user) throws Exception {
        app = freshApp();
        switchServer = new SwitchServer(0);
        Accounts.put(user, "pa");
        app.getSharedPreferences("DialerPref", 0).edit().putString("username", user).putString("password", "pa")
                .putString("switch_ip", "127.0.0.1").putString("switch_port", String.valueOf(switchServer.port())).commit();
        // as after a log-out: the signalling client takes the new user from the preferences
        SIPProvider.sipUsername = SIPProvider.sipPassword = "";
        service = Robolectric.buildService(DialerService.class).create().startCommand(0, 1);
        waitFor(() -> SIPProvider.isRegistered);
    }

    @After
    public void stopApp() {
        SIPProvider.getInstance().shutdown(false);
        service.destroy();
        switchServer.stop();
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
