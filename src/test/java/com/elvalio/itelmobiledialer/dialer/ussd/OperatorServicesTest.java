/*
 * Starts the app signed in as USER, whom setUp writes into Accounts and the "DialerPref"
 * preferences before launch, then walks from the main screen through the profile and settings to
 * the operator's USSD menu. Whether the number service gives USER a DID decides what the menu
 * does. With a DID it lists the operator's items, and a tap sends a command that
 * host.operator.commands records. Without one the menu closes and no command is sent.
 */
package com.elvalio.itelmobiledialer.dialer.ussd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.AppHost;
import com.elvalio.itelmobiledialer.dialer.ProfileActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Accounts;
import standin.HttpApiServer;

/**
 * The operator's self-service screen from the app's start against the operator stand-in:
 * the menu of a subscriber with a number, a command carried out, and no menu without a number.
 */
@RunWith(RobolectricTestRunner.class)
public class OperatorServicesTest {
    private static final String USER = "79001112233", PASSWORD = "5151", DID = "0079005552222";
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        Accounts.put(USER, PASSWORD);
        host.app.getSharedPreferences("DialerPref", 0).edit().putString("username", USER).putString("password", PASSWORD).commit();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
        // The DID map is reached through the class, so it is static; clearing it keeps one test's
        // number from reaching the next, where aUserWithoutANumberGetsNoMenu relies on there being
        // none.
        HttpApiServer.dids.clear();
    }

    private void openMenu() throws Exception {
        // top() may still be null right after launch, hence the check before getParent.
        host.waitUntil("the main screen", () -> host.top() != null && host.top().getParent() instanceof RootActivity, 30000);
        host.tab(host.app.getString(R.string.tab_profile));
        host.waitFor(ProfileActivity.class, 10000);
        host.tap("rl_settings");
        host.waitFor(SettingsActivity.class, 20000);
        host.tap("settings_ussd");
    }

    @Test
    public void theMenuShowsTheOperatorsItemsAndACommandIsCarriedOut() throws Exception {
        host.http.dids.put(USER, DID);
        host.grantAll().launch();
        // The menu depends on the number, so it is opened only once a DID is stored.
        host.waitUntil("the DID", () -> !host.app.getSharedPreferences("DialerPref", 0).getString("DID_NUMBER", "").isEmpty(), 20000);
        openMenu();
        USSDCommandActivity screen = host.waitFor(USSDCommandActivity.class, 20000);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Waiting for position 2 to be bound as well keeps the view holder lookups below from
        // getting null.
        host.waitUntil("the menu", () -> list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(2) != null, 20000);
        // The follow-me switch and the payment page are not listed; "Roaming" is an operation.
        TextView roaming = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.title);
        assertEquals("Roaming", roaming.getText().toString());
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.waitUntil("the result", () -> host.app.getString(R.string.activation_done_successfully).equals(ShadowToast.getTextOfLatestToast()), 20000);
        // Each recorded command is an array holding the user, then the command name.
        assertEquals(USER, host.operator.commands.get(0)[0]);
        assertEquals("ROAMING_ON", host.operator.commands.get(0)[1]);
    }

    @Test
    public void aUserWithoutANumberGetsNoMenu() throws Exception {
        host.grantAll().launch();
        openMenu();
        // The operator's refusal is shown, then that the number has no services, and the menu closes.
        host.waitUntil("the refusal", () -> ShadowToast.showedToast("This number has no services"), 20000);
        host.waitFor(SettingsActivity.class, 20000);
        assertTrue(host.operator.commands.isEmpty());
    }
}
