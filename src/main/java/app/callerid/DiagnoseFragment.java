/*
 * Runs an app diagnostic test through the shared test runner, shows its progress and result text,
 * and lets the user mail a report built from the result and many device and settings sections.
 * onCreateView hides all three buttons. onViewCreated shows the permission section.
 * onActivityCreated either asks for the RECORD_AUDIO permission or starts the test unless it
 * already finished. A broadcast listener on TEST_CHANGED then updates testInfo, finished, the text
 * and the buttons as the runner reports each phase, while onPause stops the test and onResume
 * shows a progress dialog or restores the final text. testInfo, finished and progressDialog are
 * shared between these paths and are mostly touched inside the CLock/DebugLog lock pair, which
 * also wraps sendReport.
 */
package app.callerid;

import GarleLin.CLock;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import solredor.Frynga.R;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

import shared.MobileVoip.AppDiagnostics;
import shared.MobileVoip.ActivityBroadcastSubscription;
import shared.MobileVoip.BroadcastSubscription;

import app.common.CallManager;
import app.common.Phase;
import app.common.TestReport;
import app.common.AccountView;

import audio.control.AudioDeviceProfile;
import audio.control.AudioSettings;

import logging.DebugLog;
import logging.Logger;

public class DiagnoseFragment extends BaseFragment {

    /**
     * Text shown below the permission section. It is filled from runner output by the broadcast
     * listener, read back from the arguments in onResume, or replaced there by the
     * permission-denied explanation.
     */
    private String testInfo;
    /**
     * Stays false until a broadcast arrives. The listener sets it true for every state except
     * inStep, and onActivityCreated uses it to decide whether to start the test again.
     */
    private boolean finished = false;
    private TextView diagnoseView;
    private Button sendButton;
    private Button okButton;
    private Button okSendAnywayButton;
    /**
     * Non-null only while a dialog is showing, because every cancel path sets it back to null.
     * onResume checks it so that it never opens a second dialog on top of the first.
     */
    private ProgressDialog progressDialog;

    /**
     * An empty Bundle is set as the arguments so that stopTest and onResume always have one to
     * write to and read from across a pause and resume, even when no instance state is saved.
     */
    public DiagnoseFragment() {
        super();
        mTitle = "Diagnose";
        setArguments(new Bundle());
    }

    /**
     * Called from onPause and cancelDiagnose. It first copies testInfo and finished into the
     * arguments for onResume, then cancels the runner and closes any progress dialog inside the
     * lock.
     */
    private void stopTest() {

        //put current test info in the arguments so that we can get it back from a saved instance
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.putString("TestInfo", testInfo);
            bundle.putBoolean("Finished", finished);
        }

        //CS as early as possible, as far as we need it
        CLock.getInstance().myLock();
        DebugLog.onLock();
        try {
            getApp().testRunner.cancel();

            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
        } finally {
            DebugLog.onUnlock();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Builds one "  - name : value" line for each phone setting, after the header. Keys are cast
     * to String, so a key of any other type throws a ClassCastException, and a null value throws
     * on toString.
     */
    private String buildClientSettingsReport() {
        String client = "\nCLIENT SERVER SETTINGS\n\n";
        Map<?, ?> settings = getApp().configStorage.getPhoneSettings();
        for (Map.Entry<?, ?> entry : settings.entrySet()) {
            String name = (String) entry.getKey();
            Object value = entry.getValue();

            // compareTo returns 0 only for an equal string, so these five keys are left out. For
            // example, an entry "Codec" mapped to 2 adds "  - Codec : 2", while
            // "AllowDomainFronting" adds nothing.
            if (name.compareTo("AllowDomainFronting") != 0
                    && name.compareTo("DomainFrontingLogging") != 0
                    && name.compareTo("NumberOfFingerprints") != 0
                    && name.compareTo("ContactsPerFingerprint") != 0
                    && name.compareTo("AllowOverlapWithOtherFingerprints") != 0)
                client += "  - " + name + " : " + value.toString() + "\n";
        }
        return client;
    }

    /**
     * Has the same line format as the client section, but lists every user override with no keys
     * filtered out.
     */
    private String buildUserSettingsReport() {
        String settings = "\nUSER SETTINGS\n\n";
        Map<?, ?> userSettings = getApp().configStorage.getUserOverrides();
        for (Map.Entry<?, ?> entry : userSettings.entrySet()) {
            String name = (String) entry.getKey();
            Object value = entry.getValue();
            settings += "  - " + name + " : " + value.toString() + "\n";
        }
        return settings;
    }

    /**
     * The limit comes from an integer resource and is printed in the header even when fewer events
     * come back. A null list yields the header alone.
     */
    private String buildEventsReport() {
        int limit = getResources().getInteger(R.integer.eventsLimit);
        ArrayList<AppDiagnostics.EventEntry> events = AppDiagnostics.eventLog.getEvents(limit);
        StringBuilder eventText = new StringBuilder();
        eventText.append("\nLAST " + limit + " EVENTS:\n\n");
        SimpleDateFormat formatter = new SimpleDateFormat("d MMM. yyyy HH:mm:s");
        if (events != null) {
            for (AppDiagnostics.EventEntry entry : events) {
                String time = formatter.format(entry.time);
                eventText.append(time + " " + entry.message + "\n");
            }
        }
        return eventText.toString();
    }

    /**
     * Returns an empty string below API 23, so any caller that prepends this section adds nothing
     * there. On API 23 and later it adds one GRANTED or DENIED line for each of the three
     * permissions.
     */
    private String buildPermissionReport() {
        StringBuilder report = new StringBuilder();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            report.append("\nPERMISSION INFORMATION:\n\n");

            if (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) {
                report.append("Permission: READ_CONTACTS - GRANTED\n");
            } else {
                report.append("Permission: READ_CONTACTS - DENIED\n");
            }

            if (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                report.append("Permission: RECORD_AUDIO - GRANTED\n");
            } else {
                report.append("Permission: RECORD_AUDIO - DENIED\n");
            }

            if (ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                report.append("Permission: READ_PHONE_STATE - GRANTED\n");
            } else {
                report.append("Permission: READ_PHONE_STATE - DENIED\n");
            }

        }

        return report.toString();
    }

    /**
     * The proximity sensor name is read first because getProximitySensorType needs it. Boolean
     * values are printed as "1" or "0", and other values are printed through string concatenation.
     */
    private String buildPhoneSettingsReport() {
        String proximitySensorName = getApp().configStorage.IConfigurationStorageGetDeviceInfoProximitySensorName();

        String phone = "\nPHONE DEFAULT SETTINGS\n\n";
        phone += "  - UseSpecialSamsungAudioMangerFix : " + ((AudioDeviceProfile.isBlacklistedModel()) ? "1" : "0") + "\n";
        phone += "  - OverruleVolumeControl : " + ((AudioDeviceProfile.getInstance().overruleVolumeControl()) ? "1" : "0") + "\n";
        phone += "  - BoostSpeakerVolume : " + ((AudioDeviceProfile.getInstance().isHtcDevice()) ? "1" : "0") + "\n";
        phone += "  - BoostMicrophoneVolume : " + ((AudioDeviceProfile.getInstance().isSpeakerOn()) ? "1" : "0") + "\n";
        phone += "  - AudioManagerForRinging : " + AudioDeviceProfile.getInstance().getDefaultMode() + "\n";
        phone += "  - 16kHzMicrophone : " + ((AudioDeviceProfile.getInstance().isModeSupported()) ? "1" : "0") + "\n";
        phone += "  - MicrophoneGainPercentage : " + AudioSettings.getInstance().getMicGainPercentage(true) + "\n";
        phone += "  - PreferredAudioMethod : " + AudioDeviceProfile.getInstance().detectAudioMethod() + "\n";
        phone += "  - InvertProximitySensorValues : " + AudioDeviceProfile.getInstance().getProximitySensorType(proximitySensorName) + "\n";
        phone += "  - AudioManagerForSpeakerPhone : " + AudioDeviceProfile.getInstance().getCallMode() + "\n";
        phone += "  - RequestAudioFocus : " + AudioSettings.getInstance().getAudioFocusRequest(0) + "\n";
        phone += "  - AudioManagerModeForCall : " + AudioDeviceProfile.getInstance().getCallMode() + "\n";

        return phone;
    }

    /**
     * Diagonal size in inches is sqrt((width/xdpi)² + (height/ydpi)²). For example, 1080x1920 at
     * 480 dpi on both axes gives 2.25² + 4² = 21.0625, whose root is about 4.59, printed as "4.6
     * inch".
     */
    private String buildDisplayReport() {
        String display = "\nDISPLAY INFORMATION:\n\n";

        DisplayMetrics dm = new DisplayMetrics();
        getBaseActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // widthPixels is an int but xdpi is a float, so the division is done in floating point and
        // is not truncated.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double dpi = Math.sqrt(x + y);

        display += getBaseResources().getString(R.string.debug_resolution) + " " + Integer.toString(dm.widthPixels) + " x " + Integer.toString(dm.heightPixels) +
                " (" + String.format("%.1f", dpi) + " inch)\n";

        String scalefactor = "";

        // Each bucket's upper bound is inclusive. A density of 0.75 is LDPI, 2.625 falls into
        // XXHDPI, and anything above 4 is UNKNOWN.
        if (dm.density <= 0.75) {
            scalefactor = "LDPI";
        } else if (dm.density <= 1) {
            scalefactor = "MDPI";
        } else if (dm.density <= 1.5) {
            scalefactor = "HDPI";
        } else if (dm.density <= 2) {
            scalefactor = "XHDPI";
        } else if (dm.density <= 3) {
            scalefactor = "XXHDPI";
        } else if (dm.density <= 4) {
            scalefactor = "XXXHDPI";
        } else if (dm.density > 4) {
            scalefactor = "UNKNOWN";
        }

        display += getBaseResources().getString(R.string.debug_scalefactor) + " " + Float.toString(dm.density) + " (" + scalefactor + ")\n";
        display += getBaseResources().getString(R.string.debug_dpi) + " " + Integer.toString(dm.densityDpi) + "\n";

        return display;
    }

    /**
     * Does nothing on non-tablets. true hands rotation to the sensor. false pins the current
     * orientation, with portrait kept as portrait and landscape becoming sensor-landscape so both
     * landscape directions stay allowed. Any other orientation value leaves the request as it is.
     */
    private void updateOrientationLock(final boolean turnOffOrientationLock) {

        //Unlock orientation only applies for tablets
        if (!getResources().getBoolean(R.bool.isTablet)) {
            return;
        }

        if (turnOffOrientationLock) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            switch (getResources().getConfiguration().orientation) {

                //Restore Portrait
                case Configuration.ORIENTATION_PORTRAIT:
                    setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;

                //Set Landscape
                case Configuration.ORIENTATION_LANDSCAPE:
                    setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;

                default:
                    break;
            }
        }
    }

    private void cancelDiagnose() {
        // Stopping first saves the state to the arguments and cancels the runner before the toast
        // and the back navigation.
        stopTest(); // stop in the normal way

        getApp().userAccountListener.showToast(getBaseResources().getString(R.string.DiagnoseActivity_DiagnoseCancelled), Toast.LENGTH_LONG, 0);

        // go back to the previous activity
        try {
            // Failures of the back navigation are only logged, so a cancel triggered from the
            // dialog never throws out of the listener.
            getBaseActivity().onBackPressed();
        } catch (Exception e) {
            Logger.error("DEBUG", "onBackPressed() Failed -> error: " + e.getMessage());
        }
    }

    /**
     * Static, so the layout id can be read without an instance. onCreateView inflates it.
     */
    public static int getLayoutIds() {
        return R.layout.fragment_diagnose;
    }

    public void startTest() {

        // Requires no active call and no run already in a step. The second check keeps a recreated
        // fragment from starting a second run while the first one is still going.
        if (CallManager.getInstance().getActiveCallCount() == 0 //But if there is a call, disallow testing
                && !getApp().testRunner.isInStep()) {

            AppDiagnostics.eventLog.log(AppDiagnostics.LogCategory.Application, "-- start diagnose test --");

            String title = "\nStart testing, this can take serveral minutes ...\n";
            // The same title is shown at once and passed to the runner.
            diagnoseView.setText(title);

            //CS as early as possible, as far as we need it
            CLock.getInstance().myLock();
            getApp().testRunner.start(title, getBaseActivity().getProximitySensorInfo());
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // On API 23 and later with RECORD_AUDIO denied, this shows an explanation dialog and does
        // not start the test. The Cancel button has no listener and only closes the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && getBaseActivity() != null
                && ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            Logger.error("PERMISSION", "[" + getClass().getName() + "] onActivityCreated() -> " +
                    "We've not been granted the RECORD_AUDIO permission -> requestPermissions()");
            getApp().userAccountListener.showDialog(
                    getBaseResources().getString(R.string.Permission_Title),
                    getBaseResources().getString(R.string.Permission_Explanation_RecordAudio),
                    new AccountView.TwoButtonDialog.DialogButton(
                            getResources().getString(R.string.Global_ButtonTextOk),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    BaseActivity myOwner = getBaseActivity();
                                    // When the system still allows a rationale, the permission is
                                    // requested again with request code 6 after this fragment is
                                    // recorded as the activity's current fragment. Otherwise the
                                    // app's details settings page opens, with the general
                                    // application list as a fallback if no activity handles that
                                    // page.
                                    if (myOwner != null && ActivityCompat.shouldShowRequestPermissionRationale(myOwner, Manifest.permission.RECORD_AUDIO)) {
                                        myOwner.currentFragment = DiagnoseFragment.this;
                                        ActivityCompat.requestPermissions(myOwner, new String[]{Manifest.permission.RECORD_AUDIO}, 6);
                                    } else {
                                        try {
                                            Intent i2 = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            i2.setData(Uri.parse("package:" + getPackageName()));
                                            startActivity(i2);
                                        } catch (android.content.ActivityNotFoundException anfe) {
                                            Intent i2 = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                            startActivity(i2);
                                        }
                                    }
                                }
                            }),
                    new AccountView.TwoButtonDialog.DialogButton(
                            getResources().getString(R.string.Global_ButtonTextCancel),
                            null));
        } else {
            // Locks the current orientation while a test may run. onDestroy and the buttons
            // release the lock again.
            updateOrientationLock(false);

            if (savedInstanceState != null) {
                // A saved state without the key counts as finished, so the test is not restarted
                // in that case.
                finished = savedInstanceState.getBoolean("Finished", true);
            }

            if (!finished) {
                startTest();
            }
        }
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // All three buttons start hidden. onResume or the broadcast listener shows the pair that
        // fits the outcome.
        View view = inflater.inflate(getLayoutIds(), container, false);

        diagnoseView = (TextView) view.findViewById(R.id.LayoutDiagnoseTextViewDiagnose);

        // Lets the long result text scroll inside the TextView itself.
        diagnoseView.setMovementMethod(new ScrollingMovementMethod());
        sendButton = (Button) view.findViewById(R.id.LayoutDiagnoseButtonSendDiagnose);
        okButton = (Button) view.findViewById(R.id.LayoutDiagnoseButtonOk);
        okSendAnywayButton = (Button) view.findViewById(R.id.LayoutDiagnoseButtonOkSendAnyway);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a finished test, true releases rotation to the sensor. While the test
                // still runs, false keeps the current orientation locked.
                updateOrientationLock(finished);
                // false means the report body does not get the "Diagnose OK" prefix. This button
                // is shown only after a failed run.
                sendReport(false);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateOrientationLock(finished);

                // go back to the previous activity
                try {
                    getBaseActivity().onBackPressed();
                } catch (Exception e) {
                    Logger.error("DEBUG", "onBackPressed() Failed -> error: " + e.getMessage());
                }
            }
        });

        okSendAnywayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateOrientationLock(finished);
                // true adds the "Diagnose OK" prefix. This button is shown after a successful run
                // or when the runner is not in a step on resume.
                sendReport(true);
            }
        });

        sendButton.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        okSendAnywayButton.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onDestroy() {

        //Always reset orientation lock when fragment is closed
        updateOrientationLock(true);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, so leaving the screen cancels a running test. The saved arguments
        // let onResume show its last text.
        stopTest(); // stop in the normal way
    }

    @Override
    public void onResume() {
        super.onResume();

        //CS as early as possible, as far as we need it
        CLock.getInstance().myLock();
        DebugLog.onLock();
        try {
            // While the runner is mid-step, a single dialog covers the screen. Otherwise the
            // stored result is shown with the OK and OK-send-anyway buttons.
            if (getApp().testRunner.isInStep()) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getContext(), R.style.AlertDialogCustom);
                    progressDialog.setTitle(getBaseResources().getString(R.string.DiagnoseActivity_LoadingTitle));
                    progressDialog.setMessage(getBaseResources().getString(R.string.Global_DialogTextPleaseWait));
                    progressDialog.setIndeterminate(true);
                    // The back key may cancel the dialog but touches outside it may not. Either
                    // way, cancelling goes through the listener below.
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    CLock.getInstance().myLock();
                                    DebugLog.onLock();
                                    try {
                                        // The field is cleared first, so a later onResume can
                                        // create a fresh dialog. The diagnose is cancelled only if
                                        // the runner is still in a step at that moment.
                                        progressDialog = null;
                                        if (getApp() != null && getApp().testRunner.isInStep())
                                            cancelDiagnose();
                                    } finally {
                                        DebugLog.onUnlock();
                                        CLock.getInstance().myUnlock();
                                    }
                                }
                            });
                    progressDialog.show();
                }
            } else {
                Bundle bundle = getArguments();
                if (bundle != null)
                    testInfo = bundle.getString("TestInfo");

                //PERMISSIONS - If the user denied the required permission earlier, inform him that this calls for rerunning/unsuccessful test...
                //We won't run the test at all.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && getBaseActivity() != null
                        && ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
                    // Overrides any restored text, so a denied permission always shows its
                    // explanation instead of a stale result.
                    testInfo = getBaseResources().getString(R.string.Diagnose_PermissionDenied_TestExplanation);
                }

                // A null testInfo shows just the permission section.
                diagnoseView.setText(buildPermissionReport() + (testInfo == null ? "" : testInfo));
                sendButton.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
                okSendAnywayButton.setVisibility(View.VISIBLE);

                // Closes a dialog left over from a step that has ended since it was shown.
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog = null;
                }
            }
        } finally {
            DebugLog.onUnlock();
            CLock.getInstance().myUnlock();
        }

        //Refresh the title of this Fragment, in order to show it in BaseActivity's Toolbar.
        getBaseActivity().getSupportActionBar().setTitle(mTitle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        //save current test info so that we can get it back from a saved instance
        outState.putString("TestInfo", testInfo);
        outState.putBoolean("Finished", finished);

        super.onSaveInstanceState(outState);
    }

    /*
     * Called immediately after onCreateView() has returned, but before any saved state has been restored in to the view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Gives the text view initial content before onActivityCreated. startTest later replaces
        // it with the start title.
        diagnoseView.setText(buildPermissionReport());
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Builds the body in this order: an optional "Diagnose OK" prefix, the runner report, user,
     * client, phone, display, permission and event sections. It then launches a mail chooser and
     * finally resets the stored highest values. Everything runs inside the lock pair.
     */
    public void sendReport(boolean ok) {
        CLock.getInstance().myLock();
        DebugLog.onLock();
        try {
            TestReport report = getApp().testRunner.getReport();
            StringBuilder fullreport = new StringBuilder();

            if (ok)
                fullreport.append("Diagnose OK");


            if (report != null) {
                // Each "\n" is turned into the platform line separator. The permission section
                // below is appended as it is.
                fullreport.append(report.text.replace("\n", System.getProperty("line.separator")));
            }

            //Append any black-box user settings...
            fullreport.append(buildUserSettingsReport().replace("\n", System.getProperty("line.separator")));
            fullreport.append(buildClientSettingsReport().replace("\n", System.getProperty("line.separator")));
            fullreport.append(buildPhoneSettingsReport().replace("\n", System.getProperty("line.separator")));
            fullreport.append(buildDisplayReport().replace("\n", System.getProperty("line.separator")));
            fullreport.append(buildPermissionReport());
            fullreport.append(buildEventsReport().replace("\n", System.getProperty("line.separator")));

            ArrayList<Uri> uris = new ArrayList<Uri>();

            Intent emailIntent;
            // With a runner report, the recipient and subject come from it. Without one, a fixed
            // recipient is used with a subject built from the device model and OS release.
            if (report != null) {
                emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{report.recipient});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, report.subject);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, fullreport.toString());
            } else {

                //No test report available, so construct the mail here.
                String mySubject = "TestReport: Android [" + android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE + "]";
                emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"testreport@support.example"});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mySubject);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, fullreport.toString());
            }

            //Pop fragments with this fragment's tag from the backstack.
            getBaseActivity().popFragmentsByName(getFragmentTag());

            //Check if there is an application installed to handle this action
            if (BaseActivity.canHandleIntent(getBaseActivity(), emailIntent)) {

                try {

                    // Counts one send click with the value 1 before the chooser starts.
                    mTracker.trackEvent(
                            getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Diagnose),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SendDiagnose),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1L);

                    // The chooser is started from the activity with request code 1.
                    getBaseActivity().startActivityForResult(Intent.createChooser(emailIntent, getBaseResources().getString(R.string.DiagnoseActivity_TextSendMail)), 1);
                } catch (android.content.ActivityNotFoundException ex) {
                    getApp().userAccountListener.showToast(getBaseResources().getString(R.string.DiagnoseActivity_NoMailClient), Toast.LENGTH_LONG, 0);
                } catch (Exception e) {
                    Logger.error("Diagnose", "Exception occured: " + e.getMessage());
                }
            } else {
                getApp().userAccountListener.showToast(getBaseResources().getString(R.string.DiagnoseActivity_NoMailClient), Toast.LENGTH_LONG, 0);
            }

            // Runs after every send attempt, whether or not a mail app was found.
            getApp().configStorage.resetHighestValues();
        } finally {
            DebugLog.onUnlock();
            CLock.getInstance().myUnlock();
        }

    }

    /**
     * Only requests a change when the orientation differs from the current request, and logs
     * whether it set or skipped the value.
     */
    void setOrientation(int orientation) {
        if (getBaseActivity().getRequestedOrientation() != orientation) {
            getBaseActivity().setRequestedOrientation(orientation);
            Logger.debug("Orientation", ">>> DiagnoseFragment -> SET Current orientation: " + orientation + "<<<");
        } else {
            Logger.debug("Orientation", ">>> DiagnoseFragment -> SKIP setting current orientation: " + orientation + "<<<");
        }
    }

    /**
     * After the base registrations, this subscribes one listener to TEST_CHANGED. The listener
     * reads the TEST_STATE int extra, which is -1 when absent, and maps it to a Phase.
     */
    @Override
    protected void registerBroadcastReceivers(
            BroadcastSubscription broadcastSubscription) {
        super.registerBroadcastReceivers(broadcastSubscription);

        ActivityBroadcastSubscription.BroadcastListener broadcastListener = null;

        broadcastListener = new ActivityBroadcastSubscription.BroadcastListener() {
            @Override
            public void receive(Intent intent) {

                //CS as early as possible, as far as we need it
                CLock.getInstance().myLock();
                DebugLog.onLock();
                try {
                    // Set before decoding, so a missing state or any phase other than inStep
                    // leaves the test marked finished.
                    finished = true;
                    int newTestState = intent.getIntExtra("solredor.MobileVoip.Value.TEST_STATE", -1);

                    if (newTestState != -1) {
                        Phase myTest = Phase.fromCode(newTestState);

                        switch (myTest) {

                            case inStep:
                                // Shows the runner output gathered so far and keeps finished
                                // false, so a recreated fragment would start the test again.
                                testInfo = getApp().testRunner.getOutput();
                                diagnoseView.setText(buildPermissionReport() + testInfo);
                                finished = false;
                                break;

                            case finished_failed:
                                // The result text is appended to the output. On API 23 and later
                                // the permission section and a blank line come first, and on older
                                // versions that section would be empty anyway.
                                testInfo = getApp().testRunner.getOutput() + "\n\n" + getBaseResources().getString(R.string.DiagnoseActivity_ResultText);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    diagnoseView.setText(buildPermissionReport() + "\n" + testInfo);
                                } else {
                                    diagnoseView.setText(testInfo);
                                }

                                // A failed run offers only the send button, which mails without
                                // the OK prefix.
                                sendButton.setVisibility(View.VISIBLE);
                                okButton.setVisibility(View.GONE);
                                okSendAnywayButton.setVisibility(View.GONE);

                                if (progressDialog != null) {
                                    progressDialog.cancel();
                                    progressDialog = null;
                                }
                                break;
                            case finished_success:
                                // testInfo is not re-read here, so the text is the last output
                                // stored by an inStep broadcast.
                                diagnoseView.setText(buildPermissionReport() + testInfo);
                                sendButton.setVisibility(View.GONE);
                                okButton.setVisibility(View.VISIBLE);
                                okSendAnywayButton.setVisibility(View.VISIBLE);

                                if (progressDialog != null) {
                                    progressDialog.cancel();
                                    progressDialog = null;
                                }
                                break;

                            default:
                                break;
                        }
                    }
                } catch (Throwable e) {
                    // Any Throwable, including one from a view update, is logged instead of
                    // escaping the listener. The finally block then releases both locks.
                    Logger.error("DIAGNOSE", "[" + getClass().getName() + "] receive() -> error: " + e);
                } finally {
                    DebugLog.onUnlock();
                    CLock.getInstance().myUnlock();
                }
            }
        };

        // The string key must match the id the runner broadcasts under, or this listener never
        // fires.
        broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.TEST_CHANGED", broadcastListener);

    }
}
