/*
 * Checks under Robolectric that the app's manifest exposes exactly one launcher entry, that this
 * entry is the sign-in screen with its form, and that the client filter screen lists clients from
 * saved preferences and copies a clicked row into its text field. Both tests build real activities
 * through Robolectric controllers, and layout calls and looper idling take the place of a device.
 */
package com.talmetec.tapclicks;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.talmetec.tapclicks.activity.FilterActivity;
import com.talmetec.tapclicks.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void launcherOpensLoginFormUnderTheApp() throws Exception {
        // The query is limited to the app's own package, so launcher activities from other
        // packages cannot change the count of one checked below.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        String launcher = launchers.get(0).activityInfo.name;
        assertEquals(LoginActivity.class.getName(), launcher);
        assertTrue(RuntimeEnvironment.getApplication() instanceof TapClicksApp);

        // The class is loaded from the resolved name instead of being named directly, so the test
        // runs the activity the manifest points at. asSubclass throws if that class is not a
        // LoginActivity.
        LoginActivity activity = (LoginActivity) Robolectric.buildActivity(Class.forName(launcher).asSubclass(LoginActivity.class), main).setup().get();
        assertNotNull(activity.findViewById(R.id.email_edit));
        assertNotNull(activity.findViewById(R.id.password_edit));
        assertFalse(((EditText) activity.findViewById(R.id.domain_edit)).isEnabled());
        assertTrue(activity.findViewById(R.id.signin_button).isShown());
    }

    @Test
    public void clientRowClickReachesListenerThroughBinding() {
        // commit() writes synchronously, so the values are stored before setup() starts
        // FilterActivity. The stored clients are in key order 2 then 1.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("user_first", true)
                .putString("user_clients", "[{\"key\":2,\"value\":\"Beta Corp\"},{\"key\":1,\"value\":\"Acme\"}]")
                .commit();
        ActivityController<FilterActivity> controller = Robolectric.buildActivity(FilterActivity.class).setup();
        FilterActivity activity = controller.get();
        RecyclerView recycler = activity.findViewById(R.id.filter_recycler);
        // Robolectric does not lay views out by itself. Measuring and laying out at a phone-sized
        // frame makes the recycler create the child rows that getChildAt returns.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();

        TextView first = recycler.getChildAt(0).findViewById(R.id.title_text);
        // Acme was stored second but is expected in the first row, so the list must not keep the
        // stored order.
        assertEquals("Acme", first.getText().toString());
        recycler.getChildAt(1).performClick();
        assertEquals("Beta Corp", ((EditText) activity.findViewById(R.id.text_autocomplete)).getText().toString());
        // Idling again lets the menu refresh after the click, so the apply action's visibility
        // reflects the selection.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_apply).isVisible());
    }
}
