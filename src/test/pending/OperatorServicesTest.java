package com.elvalio.itelmobiledialer.dialer.ussd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import standin.HttpApiServer;
import standin.OperatorServer;

/**
 * The operator's self-service screen against the operator stand-in: the menu of a subscriber
 * with a number, a command carried out, and no menu for one without a number.
 */
@RunWith(RobolectricTestRunner.class)
public class OperatorServicesTest {
    private static final String USER = "79001112233", DID = "74950001122";
    private OperatorServer operator;
    private Application app;

    @Before
    public void setUp() throws Exception {
        operator = new OperatorServer();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("DialerPref", 0).edit().putString("username", USER)
                .putString("operator_server", operator.baseUrl()).commit();
    }

    @After
    public void tearDown() {
        operator.stop();
        HttpApiServer.dids.clear();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void theMenuShowsTheOperatorsItemsAndACommandIsCarriedOut() throws Exception {
        // The operator gave the user a number, and the number registration stored it.
        HttpApiServer.dids.put(USER, DID);
        app.getSharedPreferences("DialerPref", 0).edit().putString("DID_NUMBER", DID).commit();
        USSDCommandActivity screen = Robolectric.buildActivity(USSDCommandActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        waitFor(() -> list.findViewHolderForAdapterPosition(2) != null);
        // The follow-me switch and the payment page are not listed; "Roaming" is an operation.
        TextView roaming = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.title);
        assertEquals("Roaming", roaming.getText().toString());
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ll_ussd_item).performClick();
        waitFor(() -> app.getString(R.string.activation_done_successfully).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(USER, operator.commands.get(0)[0]);
        assertEquals("ROAMING_ON", operator.commands.get(0)[1]);
    }

    @Test
    public void aNumberTheOperatorDidNotGiveGetsNoMenu() throws Exception {
        app.getSharedPreferences("DialerPref", 0).edit().putString("DID_NUMBER", DID).commit();
        USSDCommandActivity screen = Robolectric.buildActivity(USSDCommandActivity.class).setup().get();
        waitFor(screen::isFinishing);
        assertEquals("This number has no services", ShadowToast.getTextOfLatestToast());
        assertEquals(0, screen.menuItems.size());
    }
}
