/*
 * Signs a user in and decides whether the app may continue to the main screen. The sign-in button,
 * the stored-credential auto-login in onCreate and the debug account picker all end in initLogin,
 * which checks the fields, stores the base URL and calls Webservices.signIn. Its
 * EventLoginFinished result, delivered on the main thread through EventBus, stores the token and
 * then fires a version check and a user-data request in parallel. Each of those two callbacks
 * bumps a shared counter, and whichever arrives second calls startMainActivity, but only if both
 * succeeded. A user without the leads_management module is signed out again instead.
 */
package com.talmetec.tapclicks.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.talmetec.tapclicks.Constants;
import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.TapClicksApp;
import com.talmetec.tapclicks.dialogs.DebugLoginDialog;
import com.talmetec.tapclicks.events.EventLoginFinished;
import com.talmetec.tapclicks.events.EventUserDataFinished;
import com.talmetec.tapclicks.events.EventVersionFinished;
import com.talmetec.tapclicks.models.User;
import com.talmetec.tapclicks.services.LeadNotificationJob;
import com.talmetec.tapclicks.services.Webservices;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Listens for the debug dialog's callback so a chosen test account can be filled in and signed in.
 */
public class LoginActivity extends AppCompatActivity implements DebugLoginDialog.OnDebugDialogListener{

    private TextView errorText;
    private EditText emailField, passwordField, domainField;
    /**
     * Counts taps on the hidden debug button and is reset to 0 each time the dialog opens.
     */
    private int clickedDebug=0;
    /**
     * Number of post-login responses received, from 0 to 2: one from the version check and one
     * from the user-data request.
     */
    private int finishedServices=0;
    /**
     * Dashboard to open first, read from the user's homePage field; -1 means none was given and no
     * extra is sent to MainActivity.
     */
    private int dashboardDefault=-1;
    private ArrayList<User> testUsersArray;
    private String name;
    /**
     * versionOk and userDataOk record which of the two parallel requests succeeded, and hasModule
     * records whether leads_management was found.
     */
    private boolean hasModule = false, versionOk = false, userDataOk = false;

    //----- EventBus callbacks -----

    public void onEventMainThread(EventLoginFinished e){
        // On success the typed email, password and returned token are persisted, and impersonation
        // and debug state are reset, before any follow-up request is sent.
        if(e.mOk){

            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putString(Constants.EMAIL,emailField.getText().toString())
                    .putString(Constants.PASSWORD, passwordField.getText().toString())
                    .putString(Constants.TOKEN, e.token)
                    .putBoolean(Constants.GET_CLIENTS,false)
                    .putBoolean(Constants.IS_IMPERSONATING,false)
                    .putString(Constants.USER_IMPERSONATE, "")
                    .putBoolean(Constants.IS_DEBUG,false)
                    .apply();
            // The counter and flags are reset before both requests start, so leftovers from an
            // earlier attempt cannot make one response look like the second.
            finishedServices=0;
            versionOk=false;
            userDataOk=false;
            Webservices.checkVersion(this, e.token);
            // User data is fetched with the email and password, not with the token just received.
            Webservices.getUserdata(this, emailField.getText().toString(), passwordField.getText().toString());

        }else{
            // Both branches show an "Error" dialog; only the first has a message body, taken from
            // the server.
            if(e.mMessage!= null){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Error");
                builder.setMessage(e.mMessage);
                builder.setPositiveButton("OK",null);
                builder.show();
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Error");
                builder.setPositiveButton("OK",null);
                builder.show();
            }
            // Brings back the sign-in button and hides the spinner so the user can retry.
            findViewById(R.id.signin_button).setVisibility(View.VISIBLE);
            findViewById(R.id.login_progress).setVisibility(View.GONE);

        }
    }

    /**
     * Runs in any order relative to the user-data callback, and only the callback that raises the
     * counter to 2 can start MainActivity.
     */
    public void onEventMainThread(EventVersionFinished e){
        finishedServices++;
        if(e.mOk){
            // Only the first two characters of the app_version string are compared; for example,
            // "2.4.1" is accepted when "2." is among the returned versions.
            if(e.versions.contains(getString(R.string.app_version).substring(0,2))){
                versionOk=true;
                // If user data has not arrived yet, nothing happens here and the user-data
                // callback starts MainActivity later.
                if(finishedServices==2 && userDataOk){
                    startMainActivity();
                }
            }else{
                // A rejected version and a failed check both end in the same non-cancelable alert,
                // which closes this screen.
                unsuportedAlert();
            }
        }else{
            unsuportedAlert();
        }

    }

    /**
     * Parses the profile, reports it to Segment, stores it, and starts MainActivity if the version
     * check has already passed.
     */
    public void onEventMainThread(EventUserDataFinished e){
        finishedServices++;
        if(e.mOk){

            // Defaults kept when the fields are absent or parsing fails: an empty type and
            // dashboard id -1.
            String userType ="";
            int dashId = -1;

            // The session cookie is saved only when the response carried one; otherwise any
            // earlier stored cookie stays.
            if(e.mCookie!=null){
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putString(Constants.COOKIE, e.mCookie)
                        .apply();
            }
            try{
                String email, firstName, lastName, tapId;

                // A field that is missing or null is read as null; without modules none is active.
                firstName =text(e.mData, "firstName");
                lastName =text(e.mData, "lastName");
                tapId =text(e.mData, "userId");
                email = text(e.mData, "userEmail");
                name = firstName;
                // When availableModules is missing or not an array, an empty array is used, so
                // hasModule stays unchanged.
                JsonArray modules = e.mData.has("availableModules") && e.mData.get("availableModules").isJsonArray() ? e.mData.get("availableModules").getAsJsonArray() : new JsonArray();
                for (int i =0; i < modules.size();i++)
                    if (modules.get(i).getAsString().equals("leads_management")) {
                    hasModule = true;
                    break;
                }

                // Identity traits get the email, plus first and last name only when they are
                // non-empty.
                Traits traits = new Traits()
                        .putEmail(email);
                if(firstName!=null && !firstName.isEmpty())
                    traits.putFirstName(firstName);
                if(lastName!=null && !lastName.isEmpty())
                    traits.putLastName(lastName);
                Properties props = new Properties();
                props.put("app_name", getString(R.string.app_name));
                props.put("logged_in_email", email);
                props.put("logged_in_domain", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(Constants.BASE_URL, null));
                props.put("user_id", tapId);
                // Sends the logged-in event with the domain read back from BASE_URL, which
                // initLogin stored before signing in.
                Analytics.with(TapClicksApp.getInstance()).track(getString(R.string.app_name) + " - Logged In" , props);
                Analytics.with(TapClicksApp.getInstance()).identify(tapId, traits, null);

                if(e.mData.has("type"))
                    userType = e.mData.get("type").getAsString();
                if(e.mData.has("reportingProfileId"))
                    dashId = e.mData.get("reportingProfileId").getAsInt();
                // homePage is read as a BigInteger and truncated to an int. A non-numeric value
                // throws, and the catch below keeps whatever was assigned before it.
                if (e.mData.has("homePage") && e.mData.get("homePage").getAsBigInteger() != null){
                    dashboardDefault = e.mData.get("homePage").getAsBigInteger().intValue();
                }

            }catch (Exception exception){exception.printStackTrace();}
            // Runs even when parsing failed partway, so the raw user data is stored with whatever
            // type and dashboard id were read.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putString(Constants.USER_TYPE, userType).putInt(Constants.USER_DASHBOARD_ID, dashId)
                    .putString(Constants.USER_DATA, e.mData.toString())
                    .apply();
            // Set after storing, so startMainActivity and MainActivity see the saved preferences.
            userDataOk=true;
            if(finishedServices==2 && versionOk)
                startMainActivity();
        }else{
            // The account stays stored; the user can sign in again.
            findViewById(R.id.signin_button).setVisibility(View.VISIBLE);
            findViewById(R.id.login_progress).setVisibility(View.GONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setPositiveButton("OK",null);
            builder.show();
        }
    }

    /**
     * Returns the string value of key, or null when the key is absent or holds JSON null.
     */
    private static String text(JsonObject data, String key){
        return data.has(key) && !data.get(key).isJsonNull() ? data.get(key).getAsString() : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        testUsersArray = new ArrayList<>();
        errorText = (TextView) findViewById(R.id.error_text);
        emailField = (EditText) findViewById(R.id.email_edit);
        passwordField = (EditText) findViewById(R.id.password_edit);
        domainField = (EditText) findViewById(R.id.domain_edit);
        domainField.setEnabled(false);
        // Falls back to a fixed default domain when no BASE_URL has been stored; the field is
        // read-only.
        domainField.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(Constants.BASE_URL, "reporting.client-a.example"));

        findViewById(R.id.signin_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sign-in button always uses https. Only picked test accounts can pass another
                // scheme.
                initLogin("https");
            }
        });

        initTestUsers();
        // Tapping the hidden debug button five times opens the test account dialog
        findViewById(R.id.debug_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedDebug++;
                if(clickedDebug>=5){
                    clickedDebug=0;
                    new DebugLoginDialog().show(getSupportFragmentManager(),"DebugDialog");
                }
            }
        });
        // Registers before the auto-login below, so the EventLoginFinished it triggers has a
        // subscriber to reach.
        EventBus.getDefault().register(this);


        // All three values must be stored for an automatic sign-in. A user signed out in
        // startMainActivity has them cleared and sees the empty form.
        String mail = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(Constants.EMAIL, null);
        String password = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(Constants.PASSWORD, null);
        String instance = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(Constants.BASE_URL, null);
        if(mail!=null && password!=null && instance !=null) {
            emailField.setText(mail);
            passwordField.setText(password);
            // The stored BASE_URL already holds a scheme, so initLogin uses it unchanged.
            domainField.setText(instance);
            initLogin("https");
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so callbacks stop reaching a destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    //------ Listener ------
    @Override
    public void onLoginDialog() {
        // Called by DebugLoginDialog to show the account list.
        showDialog();
    }

    /**
     * Checks email, then password, then domain. The first failure writes its message to errorText
     * and returns false.
     */
    private boolean verifyFields(){
        String email = emailField.getText().toString();
        String domain = domainField.getText().toString();

        if(TextUtils.isEmpty(email)){
            errorText.setText(getString(R.string.error_no_mail));
            return false;
        }else if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            errorText.setText(getString(R.string.error_wrong_email));
            return false;
        }

        if(TextUtils.isEmpty(passwordField.getText().toString())){
            errorText.setText(getString(R.string.error_no_password));
            return false;
        }


        if(TextUtils.isEmpty(domain)){
            errorText.setText(getString(R.string.error_no_domain));
            return false;
        }else if(domain.contains(" ")){
            errorText.setText(getString(R.string.error_wrong_domain));
            return false;
        }

        return true;
    }


    /**
     * Fills the list shown by showDialog; each entry's index matches its position in the dialog.
     */
    private void initTestUsers(){
        testUsersArray.add(new User("Client A - SuperAdmin","user1+superadmin@vendor.example","PASSWORD_PLACEHOLDER","reporting.client-a.example", "https"));
        testUsersArray.add(new User("Client A - Production","user1@vendor.example","PASSWORD_PLACEHOLDER","reporting.client-a.example", "https"));
        testUsersArray.add(new User("Client A - Superadmin","admin@partner.example","PASSWORD_PLACEHOLDER","staging-a.demo.example", "https"));
        testUsersArray.add(new User("Client A - Agent","agent@partner.example","PASSWORD_PLACEHOLDER","staging-a.demo.example", "https"));
        testUsersArray.add(new User("Client A - Client","client@partner.example","PASSWORD_PLACEHOLDER","staging-a.demo.example", "https"));
        testUsersArray.add(new User("Client B - User 2","user2@vendor.example","PASSWORD_PLACEHOLDER","dashboard.client-b.example", "https"));
        testUsersArray.add(new User("Client C","user3@test.example","PASSWORD_PLACEHOLDER","client-c.vendor.example", "https"));
        testUsersArray.add(new User("Client D","user4@vendor.example","PASSWORD_PLACEHOLDER","client-d.vendor.example", "https"));
        testUsersArray.add(new User("Client A","user5@vendor.example","PASSWORD_PLACEHOLDER","reporting.client-a.example", "https"));
        testUsersArray.add(new User("User 1 - Client","user1@client.example","PASSWORD_PLACEHOLDER","staging-d.demo.example", "https"));
        testUsersArray.add(new User("User 1 Agent - Client E","user1@agent.example","PASSWORD_PLACEHOLDER","staging-e.demo.example", "https"));
        testUsersArray.add(new User("User 1 Client - Client E","user1@vendor.example","PASSWORD_PLACEHOLDER","staging-e.demo.example", "https"));
        testUsersArray.add(new User("User 1 - Client F QA","user1@agent.example","PASSWORD_PLACEHOLDER","qa-f.demo.example", "https"));
        testUsersArray.add(new User("User 6 - Client G","user6@partner.example","PASSWORD_PLACEHOLDER","staging-g.demo.example", "https"));
        testUsersArray.add(new User("User 6 - Client E","user6@partner.example","PASSWORD_PLACEHOLDER","staging-e-patch.demo.example", "https"));
        testUsersArray.add(new User("User 7 - Client H","user7@vendor.example","PASSWORD_PLACEHOLDER","client-h.vendor.example", "https"));
        testUsersArray.add(new User("User 8 - Client I","user8@vendor.example","PASSWORD_PLACEHOLDER","demo-i.demo.example", "https"));
        testUsersArray.add(new User("User 8 - Client J","user8@vendor.example","PASSWORD_PLACEHOLDER","uat-j.demo.example", "https"));
        testUsersArray.add(new User("User 8 - Client F QA","user8@vendor.example","PASSWORD_PLACEHOLDER","qa-f.demo.example", "https"));
        testUsersArray.add(new User("User 8 - Client K","user8@vendor.example","PASSWORD_PLACEHOLDER","client-k.vendor.example", "https"));
        testUsersArray.add(new User("User 8 - Client L","user8@vendor.example","PASSWORD_PLACEHOLDER","dashboard.client-l.example", "http"));
        testUsersArray.add(new User("User 2 - Client M","user2+client@vendor.example","PASSWORD_PLACEHOLDER","demo-m.demo.example", "https"));
        testUsersArray.add(new User("QA - Client N","qa@client1.example","PASSWORD_PLACEHOLDER","qa-n.demo.example", "https"));
        testUsersArray.add(new User("User 9 - reporting","user9@vendor.example","PASSWORD_PLACEHOLDER","reporting.vendor.example", "https"));

    }

    private void initLogin(String scheme){
        if(verifyFields()){
            String url;
            if(domainField.getText().toString().contains("http"))
                url = domainField.getText().toString();
            else {
                url = scheme+"://" + domainField.getText().toString();
            }
            // The combined URL must match the platform web URL pattern; otherwise errorText shows
            // the wrong-domain message and no request is sent.
            if(Patterns.WEB_URL.matcher(url).matches()) {
                findViewById(R.id.signin_button).setVisibility(View.GONE);
                findViewById(R.id.login_progress).setVisibility(View.VISIBLE);
                // The full URL with scheme is stored as BASE_URL, while signIn receives the domain
                // field text as typed.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putString(Constants.BASE_URL, url).apply();
                Webservices.signIn(this, emailField.getText().toString(), passwordField.getText().toString(), domainField.getText().toString());

            }else{
                errorText.setText(getString(R.string.error_wrong_domain));
            }
        }
    }
    /**
     * Lists the test account titles, with the first row preselected; picking one fills the form
     * and signs in.
     */
    public void showDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Alert);
        builder.setTitle("Pick an account to test.");

        ArrayList<String> testTitles = new ArrayList<>();
        for(User user:testUsersArray){
            testTitles.add(user.title);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.dialog_list_item, testTitles);
        builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the row index, which indexes testUsersArray directly because the titles
                // were added in the same order.
                setUser(testUsersArray.get(which));
                dialog.dismiss();
            }
        });
        builder.show();
    }
    private void setUser(User user){
        emailField.setText(user.email);
        passwordField.setText(user.password);
        domainField.setText(user.domain);
        // Uses the account's own scheme, which lets a domain on plain http be tried.
        initLogin(user.scheme);
    }

    /**
     * Restores the sign-in button, then blocks with an update prompt.
     */
    private void unsuportedAlert(){
        findViewById(R.id.signin_button).setVisibility(View.VISIBLE);
        findViewById(R.id.login_progress).setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Unsuported version");
        builder.setMessage("Please go to the Playstore to download the latest version.");
        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Opens the store page for this package.
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.talmetec.tapclicks"));
                startActivity(i);
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any dismissal, including after tapping Update, closes the login screen.
                finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Called only after both requests succeed.
     */
    private void startMainActivity(){
        if (hasModule){
            // The daily leads notification; -1 under "schedule_id" means none is scheduled yet.
            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(Constants.SCHEDULE_ID, -1) == -1)
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt(Constants.SCHEDULE_ID, LeadNotificationJob.schedule()).apply();
            // CLEAR_TASK with NEW_TASK removes this screen from the back stack, so Back from
            // MainActivity does not return to login.
            Intent i = new Intent(this, MainActivity.class);
            if (dashboardDefault!=-1)
                i.putExtra(MainActivity.EXTRA_DASHBOARD_ID,dashboardDefault);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }else {
            findViewById(R.id.signin_button).setVisibility(View.VISIBLE);
            findViewById(R.id.login_progress).setVisibility(View.GONE);
            // A user without the module is signed out by clearing the stored credentials, URL,
            // token, user data and widget id, and the schedule id is reset to -1.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putString(Constants.EMAIL, null)
                    .putString(Constants.PASSWORD, null)
                    .putString(Constants.BASE_URL, null)
                    .putString(Constants.TOKEN,null)
                    .putString(Constants.USER_DATA,null)
                    .putString(Constants.WIDGET_ID,null)
                    .putInt(Constants.SCHEDULE_ID,-1)
                    .apply();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // name holds the firstName read from the user data.
            builder.setMessage(name+" does not currently have the Leads Module activated. Please contact your account manager for more information.");
            builder.setPositiveButton("Close",null);
            builder.show();

        }

    }
}
