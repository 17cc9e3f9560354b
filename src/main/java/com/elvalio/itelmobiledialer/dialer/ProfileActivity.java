/*
 * Android screen that shows and edits the signed-in user's profile: name, gender, presence status
 * and note, picture, contact phone and e-mails, DID number, the all-calls routing switch, the
 * balance, and call and SMS rate lookups. onCreate reads the "DialerPref" SharedPreferences, wires
 * the views and registers three local broadcast receivers, which onDestroy unregisters. Results
 * from background services, the verification flow and DidForwardManager come back through those
 * receivers and through the listener interfaces the class implements. Phone and e-mail
 * verification is a two-step broadcast exchange: a FIRST request leads to a code dialog, the typed
 * code goes out as a SECOND request, and the status reply updates the icons and the stored values.
 * A picture change runs camera or gallery pick, then crop, then upload through ProfileManager, and
 * logout clears local state before LogoutTask restarts the app.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;
import com.elvalio.itelmobiledialer.afilechooser.FileChooserUtils;
import com.elvalio.itelmobiledialer.customview.RoundedImageView;
import com.elvalio.itelmobiledialer.customview.customradiobutton.PresetRadioGroup;
import com.elvalio.itelmobiledialer.customview.customradiobutton.PresetValueButton;
import com.elvalio.itelmobiledialer.data.PhotoCache;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.data.PreferenceStore;
import com.elvalio.itelmobiledialer.dialer.rate.CallRateTask;
import com.elvalio.itelmobiledialer.dialer.rate.RateListener;
import com.elvalio.itelmobiledialer.dialer.ussd.MenuLoader;
import com.elvalio.itelmobiledialer.dialer.ussd.xmlPojo.MenuItem;
import com.elvalio.itelmobiledialer.dialer.ussd.xmlPojo.OperationResult;
import com.elvalio.itelmobiledialer.bubbletone.DidForwardManager;
import com.elvalio.itelmobiledialer.network.ProfileManager;
import com.elvalio.itelmobiledialer.ims.FullscreenCameraCaptureActivity;
import com.elvalio.itelmobiledialer.permissions.PermissionCallback;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.registration.NumberRegistrar;
import com.elvalio.itelmobiledialer.signalling.LastContacts;
import com.elvalio.itelmobiledialer.soap.AllCallsRoutingManager;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ToastUtil;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.TagLogger;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.HttpUtil;
import com.elvalio.itelmobiledialer.wrappres.IntentUtil;
import com.elvalio.revechatsdk.Utility.VisitorHolder;
import com.elvalio.revechatsdk.visitor.VisitorInfo;
import com.elvalio.revechatsdk.client.ClientInfo;
import com.elvalio.revechatsdk.ui.ReveChatActivity;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;

import net.cachapa.expandablelayout.ExpandableLayout;

/**
 * Besides its own view listeners, the activity gets call-rate replies through RateListener,
 * routing switch replies through AllCallsRoutingManager.ResultListener, and forwarding progress
 * and UI updates through DidForwardManager.ForwardView; these change the rate text, the all-calls
 * switch, the confirm button or the progress dialog.
 */
public class ProfileActivity extends BaseActivity
		implements View.OnClickListener, RateListener, AllCallsRoutingManager.ResultListener,
		DidForwardManager.ForwardView
{

	// read for each screen, not once a process: the billing URL is set after this class may load
	private final String checkClientRateUrl = DialerService.billingUrl + "/api/checkClientRate.jsp";
	/**
	 * changePropicIcon is shown by scaling it to 1.3 when edit mode starts and hidden by scaling
	 * it to 0 when edit mode ends; its click opens the picture-source dialog only while editable
	 * is true.
	 */
	private ImageView changePropicIcon, editIcon;
	ImageView presenceIcon;
	/**
	 * Selects which field the tail of onClick verifies: 0 phone, 1 primary e-mail, 2 alternative
	 * e-mail. Tapping a focused, non-blank field or pressing Done sets it; a second-step
	 * verification reply sets it to -1, which matches no branch, so nothing more is sent until a
	 * field sets it again.
	 */
	int verificationType;
	/**
	 * Holds the choice made in the presence dialog ("available", "busy" or "away"); onResume
	 * reloads it from prefs, and it is written back only when edit mode is left and it or the note
	 * differs from the stored value.
	 */
	String presenceStatus = "";
	private LinearLayout genderLayout;
	/**
	 * The dialog opened by showProgressDialog; hideProgressDialog dismisses it and sets this to
	 * null, so a second hide does nothing.
	 */
	private ProgressDialog progressDialog;
	private String password;
	/**
	 * Path of the chosen or cropped picture, filled by the onActivityResult branches and passed to
	 * showProfilePicture and, in the request-code 1 branch, to the upload.
	 */
	private String profilePicPath;
	private float densityScale;
	private TextView authPinText;
	private RoundedImageView profilePicture;
	EditText numberEdit, phoneEdit, emailEdit, altEmailEdit, profileNameEdit;
	private EditText statusEdit;
	ImageView	phoneStatusIcon, emailStatusIcon, altEmailStatusIcon;
	/**
	 * Read by the request-code 100 result as the captured image, and used to find the file to
	 * delete when a pick or crop is cancelled.
	 */
	Uri cameraImageUri;
	/**
	 * The image handed to the crop step; the crop result deletes its file once cropping ends, and
	 * the request-code 1 branch falls back to showing it when neither a URI nor a bitmap came
	 * back.
	 */
	private Uri pickedImageUri;
	ScrollView scrollParent;
	PresetRadioGroup genderGroup;
	TextView callRateText, smsRateText;
	private TextView	didNumberText;
	private TextView balanceText;
	// Bubble Tone Section
	SwitchCompat allCallsToggle;
	private Button confirmButton;
	private ImageView bubbleToneBalanceIcon;
	String username;
	/**
	 * True between the two taps on the edit icon: the first tap makes the name, status, gender and
	 * contact fields editable, the second saves them and locks the fields again.
	 */
	boolean editable = false;
	private boolean pending = false;
	/**
	 * Time of the last accepted switch click in SIM redirection mode; clicks within 1500 ms of it
	 * are dropped.
	 */
	long lastUpdateTime = 0L;
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		// Serves picture refreshes, DID forwarding results, DID lookups, the routing flag and
		// contact reloads; each branch tests the action and, for the message action, the extra it
		// carries.
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.elvalio.itelmobiledialer.messageintent".equals(intent.getAction())) {

				Bundle bundle = intent.getExtras();

				if (bundle != null) {

					// A picture refresh returns at once, so a broadcast that carries both extras
					// is not also handled as a forwarding result.
					if (intent.hasExtra("image_updated")) {
						loadProfilePicture();
						return;
					}

					// The extra's boolean tells whether subscribing the DID for forwarding worked;
					// the progress dialog opened for that request is closed first in both cases.
					if (intent.hasExtra("DID_FORWARD_SUCCESS_FAILURE")) {
						Log.d("DIDTEST", "intent.hasExtra(Constants.DID_FORWARD_SUCCESS_FAILURE :");
						hideProgressDialog();
						boolean success = intent.getExtras()
								.getBoolean("DID_FORWARD_SUCCESS_FAILURE");

						Log.d("DIDTEST", "intent.hasExtra(Constants.DID_FORWARD_SUCCESS_FAILURE success :" + success);
						// The DID is marked activated before the UI update, because
						// updateForwardUi(false) and refreshForwardToggle read that flag through
						// refreshAllCallsToggle, which then turns the switch on.
						if (success) {
							Log.d("DIDTEST", "intent.hasExtra(Constants.DID_FORWARD_SUCCESS_FAILURE if success :" + success);
							PreferenceStore.putBoolean("KEY_DID_NUMBER_ACTIVATED", true);
							updateForwardUi(false);
							refreshForwardToggle();
							ToastUtil.show(getString(R.string.all_calls_in_bubbletone_activation_successful));
						} else
						{
							Log.d("DIDTEST", "intent.hasExtra(Constants.DID_FORWARD_SUCCESS_FAILURE else success :" + success);
							// On failure the user sees a toast and an unsubscribe request goes out
							// through a new DidForwardManager bound to this screen.
							ToastUtil.show("Unsuccessful");
							DidForwardManager didForwardManager = new DidForwardManager(ProfileActivity.this);
							String forwardingUrl = ProfileManager.countryForwardingUrl;
							didForwardManager.unsubscribeForwardDid();
						}
					}
				}
			} else if ("DID_FOUND_ACTION".equals(intent.getAction()))
			{
				// didNumberText is tested for null because this receiver is registered in onCreate
				// before the view lookups; an empty stored DID_NUMBER blanks the text here,
				// whereas onCreate shows the not-activated string for the same case.
				if (didNumberText != null)
				{
					String didNumber = getSharedPreferences("DialerPref", MODE_PRIVATE).getString("DID_NUMBER", "");
					if (didNumber.length() > 0)
					{
						didNumberText.setText(didNumber);
					} else
					{
						didNumberText.setText("");
					}
				}
			} else if ("DID_NOT_FOUND_ACTION".equals(intent.getAction()))
			{
				if (didNumberText != null)
				{
					didNumberText.setText(getString(R.string.not_activated));
				}
			} else if ("ALL_CALLS_IN_BUBBLETONE_ENABLED_RESPONSE_RECEIVED_ACTION".equals(intent.getAction()))
			{
				if (allCallsToggle != null)
				{
					// The flag is read from prefs, not from the intent, so whatever was stored
					// under IS_ALL_CALLS_IN_BUBBLETONE_ENABLED before the broadcast decides the
					// switch; setChecked also runs handleAllCallsCheckedChange.
					boolean allCallsEnabled = getSharedPreferences("DialerPref", MODE_PRIVATE).getBoolean("IS_ALL_CALLS_IN_BUBBLETONE_ENABLED", false);
					allCallsToggle.setChecked(allCallsEnabled);
				}
			} else if ("com.elvalio.dialer.dialpad_intent_filter".equals(intent.getAction()))
			{
				Intent broadcastIntent = intent;
				Bundle extras = broadcastIntent.getExtras();
				// The same action also reaches balanceReceiver, which looks for a different extra;
				// this branch reacts only to the info-status extra and reloads the three contact
				// fields and their icons from prefs.
				if ((extras != null) && (broadcastIntent.hasExtra("com.anwarnet.yew.message.update_info_status"))) {
					try {
						phoneEdit.setText(prefs.getString("phone_number", ""));
						emailEdit.setText(prefs.getString("emailaddress", ""));
						altEmailEdit.setText(prefs.getString("emailaddress_alternative", ""));

						// A stored status of 0, also the default when none is stored, shows the
						// inactive icon and any other value the active one; a blank field hides
						// the icon but keeps its space, since INVISIBLE is used rather than GONE.
						if (phoneEdit.getText().toString().trim().length() > 0) {
							phoneStatusIcon.setVisibility(View.VISIBLE);
							if (prefs.getInt("phone_number_status", 0) == 0) {
								phoneStatusIcon.setImageResource(R.drawable.inactive_status);
							} else {
								phoneStatusIcon.setImageResource(R.drawable.active_status);
							}
						} else {
							phoneStatusIcon.setVisibility(View.INVISIBLE);
						}

						if (emailEdit.getText().toString().trim().length() > 0) {
							emailStatusIcon.setVisibility(View.VISIBLE);
							if (prefs.getInt("emailaddress_status", 0) == 0) {
								emailStatusIcon.setImageResource(R.drawable.inactive_status);
							} else {
								emailStatusIcon.setImageResource(R.drawable.active_status);
							}
						} else {
							emailStatusIcon.setVisibility(View.INVISIBLE);
						}

						if (altEmailEdit.getText().toString().trim().length() > 0) {
							altEmailStatusIcon.setVisibility(View.VISIBLE);
							if (prefs.getInt("emailaddress_alternative_status", 0) == 0) {
								altEmailStatusIcon.setImageResource(R.drawable.inactive_status);
							} else {
								altEmailStatusIcon.setImageResource(R.drawable.active_status);
							}
						} else {
							altEmailStatusIcon.setVisibility(View.INVISIBLE);
						}
					} catch (Exception ex)
					{
						// Exceptions from the view updates are printed and dropped, so a failing
						// reload leaves the fields as they were at the point it failed.
						ex.printStackTrace();
					}
				}
			}
		}
	};
	/**
	 * Assigned in onCreate before any receiver is registered, so the receivers can read it
	 * whenever they run.
	 */
	SharedPreferences prefs;
	/**
	 * Registered for the dialpad action only; it refreshes the balance text when the broadcast
	 * carries the update_balance extra and ignores the rest.
	 */
	private BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();

			if (bundle != null) {
				if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
					refreshBalance();
				}
			}
		}
	};

	// Scrolls the focused field into view
	View.OnFocusChangeListener focusScrollListener = new View.OnFocusChangeListener() {
		// hasFocus is not read, so the field is scrolled to on losing focus as well as on gaining
		// it.
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			// getY() is relative to the field's own row inside the panels, so the field is mapped
			// to the scroll content's coordinates, as ScrollView does for a focused child.
			Rect field = new Rect();
			view.getDrawingRect(field);
			scrollParent.offsetDescendantRectToMyCoords(view, field);
			// scrollTo puts the field's top edge at the top of the visible area; ScrollView clamps
			// a value past the end of its content.
			scrollParent.scrollTo(0, field.top);
		}
	};

	/**
	 * A tap on a field that already has focus causes no focus change, so the click listener
	 * repeats the same scroll by calling the focus listener directly.
	 */
	View.OnClickListener clickScrollListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			focusScrollListener.onFocusChange(view, true);
		}
	};

	/**
	 * Builds the screen: reads credentials and state from DialerPref, starts the DID lookup when
	 * needed, registers the three receivers, wires the views and listeners, then asks the server
	 * for the profile and requests the contacts permission.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView; Android throws if a feature is
		// requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_profile2);
		// From API 26 the whole view tree is excluded from autofill, so the system does not offer
		// to fill the phone, e-mail or name fields.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
			getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
		// The division runs on ints before the float assignment, so 480 dpi gives 3.0 and 420 dpi
		// gives 2.0.
		densityScale = getResources().getDisplayMetrics().densityDpi / 160;
		prefs = getSharedPreferences("DialerPref", Context.MODE_PRIVATE);
		// Read once per creation and sent with the profile, routing and SMS rate requests this
		// screen makes.
		username = prefs.getString("username", "");
		password = prefs.getString("password", "");

		// Subscription
		if (PreferenceStore.getBoolean("FIRST_REQUEST_MADE_FOR_DID", true)) {
			// Runs while FIRST_REQUEST_MADE_FOR_DID is true or not stored yet; the lookup goes to
			// the country forwarding URL held by ProfileManager.
			DidForwardManager didForwardManager = new DidForwardManager(this);
			didForwardManager.getExistingNumber(ProfileManager.countryForwardingUrl);
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.elvalio.itelmobiledialer.messageintent");
		intentFilter.addAction("com.elvalio.dialer.dialpad_intent_filter");

		intentFilter.addAction("DID_FOUND_ACTION");
		intentFilter.addAction("DID_NOT_FOUND_ACTION");
		intentFilter.addAction("ALL_CALLS_IN_BUBBLETONE_ENABLED_RESPONSE_RECEIVED_ACTION");
		Context context = this;
		// messageReceiver is registered here, before the views below are looked up, which is why
		// some of its branches test views for null.
		LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, intentFilter);


		LocalBroadcastManager.getInstance(this).registerReceiver(balanceReceiver,
				new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

		// verificationReceiver is declared further down as a field, but field initializers run
		// before onCreate, so it is already built when registered here.
		IntentFilter verificationFilter = new IntentFilter();
		verificationFilter.addAction("PHONE_OR_EMAIL_VERIFICATION_FIRST_STATUS_ACTION");
		verificationFilter.addAction("PHONE_OR_EMAIL_VERIFICATION_SECOND_STATUS_ACTION");
		verificationFilter.addAction("FAILED_ACTION");
		LocalBroadcastManager.getInstance(this).registerReceiver(verificationReceiver, verificationFilter);

		changePropicIcon = (ImageView) findViewById(R.id.iv_change_propic);
		scrollParent = (ScrollView) findViewById(R.id.sv_parent);
		findViewById(R.id.btn_back).setOnClickListener(this);
		editIcon = (ImageView) findViewById(R.id.iv_edit);
		editIcon.setOnClickListener(this);
		profilePicture = (RoundedImageView) findViewById(R.id.iv_profile_picture);
		phoneStatusIcon = (ImageView) findViewById(R.id.iv_phone);
		emailStatusIcon = (ImageView) findViewById(R.id.iv_mail1);
		altEmailStatusIcon = (ImageView) findViewById(R.id.iv_mail2);

		numberEdit = (EditText) findViewById(R.id.et_number);
		numberEdit.setOnFocusChangeListener(focusScrollListener);
		numberEdit.setOnClickListener(clickScrollListener);
		// Each edit of the number starts a call-rate and an SMS-rate lookup on its digits; results
		// come back through onRateReady and SmsRateTask.onPostExecute.
		numberEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only the digits are looked up: "+1 (555) 010" asks for "1555010".
				String number = s.toString().replaceAll("\\D", "");
				// When no digits remain, as with "+ ()", both rate texts are cleared and no
				// request is sent.
				if (number.length() > 0) {
					// Every edit starts its own lookups, and replies are shown in the order they
					// finish.
					new CallRateTask(ProfileActivity.this).execute(new String[]{number});
					new SmsRateTask().execute(number);
				} else {
					callRateText.setText("");
					smsRateText.setText("");
				}
			}
		});
		// Assigned after the watcher is attached; the watcher touches them only once the number
		// text changes.
		callRateText = (TextView) findViewById(R.id.tvCallRate);
		smsRateText = (TextView) findViewById(R.id.tv_sms_rate);

		profileNameEdit = (EditText) findViewById(R.id.et_profile_name);
		statusEdit = (EditText) findViewById(R.id.et_status);
		balanceText = (TextView) findViewById(R.id.tvBalance);
		authPinText = (TextView) findViewById(R.id.tvAuthPin);

		// The formatted username is shown only when it passes the number check; otherwise the
		// e-mail that the username stands for is shown, as the sign-up screens show it.
		if (NetworkUtil.isValidNumber(NetworkUtil.formatNumber(username))) {
			authPinText.setText(NetworkUtil.formatNumber(username));
		} else {
			authPinText.setText(NetworkUtil.usernameToEmail(username));
		}

		phoneEdit = (EditText) findViewById(R.id.et__phone_nmber);
		phoneEdit.setText(prefs.getString("phone_number", ""));
		// An empty stored phone hides its icon; the status block further down sets the same
		// visibility again from the trimmed text.
		if (phoneEdit.getText().length() == 0) {
			phoneStatusIcon.setVisibility(View.INVISIBLE);
		}
		phoneEdit.setOnFocusChangeListener(focusScrollListener);
		// The click records type 0 only when the field already has focus and holds non-blank text;
		// no request goes out until Done is pressed.
		phoneEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (phoneEdit.isFocused()) {
					if (phoneEdit.getText().toString().trim().length() > 0) {
						verificationType = 0;
					}
				}
			}
		});
		// Done sets type 0 and calls onClick with the field itself; its id matches no case, so
		// control reaches the verification request at the end of onClick. Returning true consumes
		// the action, so the keyboard's default Done handling does not run.
		phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					verificationType = 0;
					ProfileActivity.this.onClick(textView);
					return true;
				}
				return false;
			}
		});

		emailEdit = (EditText) findViewById(R.id.et_email);
		emailEdit.setOnFocusChangeListener(focusScrollListener);
		emailEdit.setText(prefs.getString("emailaddress", ""));
		if (emailEdit.getText().length() == 0) {
			emailStatusIcon.setVisibility(View.INVISIBLE);
		}
		// Same pattern as the phone field, with type 1 for the primary e-mail.
		emailEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (emailEdit.isFocused()) {
					if (emailEdit.getText().toString().trim().length() > 0) {
						verificationType = 1;
					}
				}
			}
		});
		// Done routes the primary e-mail through onClick's verification tail with type 1.
		emailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					verificationType = 1;
					ProfileActivity.this.onClick(textView);
					return true;
				}
				return false;
			}
		});

		altEmailEdit = (EditText) findViewById(R.id.et__email_2);
		altEmailEdit.setOnFocusChangeListener(focusScrollListener);
		altEmailEdit.setText(prefs.getString("emailaddress_alternative", ""));
		if (altEmailEdit.getText().length() == 0) {
			altEmailStatusIcon.setVisibility(View.INVISIBLE);
		}
		// Same pattern as the phone field, with type 2 for the alternative e-mail.
		altEmailEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(altEmailEdit.isFocused()){
					if (altEmailEdit.getText().toString().trim().length() > 0) {
						verificationType = 2;
					}
				}
			}
		});
		// Done routes the alternative e-mail through onClick's verification tail with type 2.
		altEmailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					verificationType = 2;
					ProfileActivity.this.onClick(textView);
					return true;
				}
				return false;
			}
		});

		// Initial icon state from the stored verification status; the same rule appears in
		// messageReceiver and contactInfoReceived, so the three copies stay alike when one
		// changes.
		if (phoneEdit.getText().toString().trim().length() > 0) {
			phoneStatusIcon.setVisibility(View.VISIBLE);
			if (prefs.getInt("phone_number_status", 0) == 0) {
				phoneStatusIcon.setImageResource(R.drawable.inactive_status);
			} else {
				phoneStatusIcon.setImageResource(R.drawable.active_status);
			}
		} else {
			phoneStatusIcon.setVisibility(View.INVISIBLE);
		}

		if (emailEdit.getText().toString().trim().length() > 0) {
			emailStatusIcon.setVisibility(View.VISIBLE);
			if (prefs.getInt("emailaddress_status", 0) == 0) {
				emailStatusIcon.setImageResource(R.drawable.inactive_status);
			} else {
				emailStatusIcon.setImageResource(R.drawable.active_status);
			}
		} else {
			emailStatusIcon.setVisibility(View.INVISIBLE);
		}

		if (altEmailEdit.getText().toString().trim().length() > 0) {
			altEmailStatusIcon.setVisibility(View.VISIBLE);
			if (prefs.getInt("emailaddress_alternative_status", 0) == 0) {
				altEmailStatusIcon.setImageResource(R.drawable.inactive_status);
			} else {
				altEmailStatusIcon.setImageResource(R.drawable.active_status);
			}
		} else {
			altEmailStatusIcon.setVisibility(View.INVISIBLE);
		}
		presenceIcon = (ImageView) findViewById(R.id.iv_status);
		// The presence dialog changes only presenceStatus and the icon; nothing is stored until
		// edit mode is left.
		presenceIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPresenceDialog();
			}
		});

		findViewById(R.id.rl_call_forwarding).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(ProfileActivity.this, CallForwardingActivity.class));
			}
		});

		genderLayout = (LinearLayout) findViewById(R.id.ll_gender);

		// DID Details
		didNumberText = (TextView) findViewById(R.id.did_number);

		// Captured once: the switch lambdas below keep this value for the life of the screen, so a
		// DID found later through DID_FOUND_ACTION updates the text but not the checks those
		// lambdas make.
		final String didNumber = prefs.getString("DID_NUMBER", "");
		if (didNumber.length() > 0) {
			didNumberText.setText(didNumber);
		} else {
			didNumberText.setText(getString(R.string.not_activated));
		}

		allCallsToggle = (SwitchCompat) findViewById(R.id.toggle_button_all_calls_in_bubbleTone);
		// The switch is set from prefs before its listeners are attached, so this first setChecked
		// runs no routing logic.
		refreshAllCallsToggle();

		// Clicks send routing or forwarding requests; checked changes also follow setChecked calls
		// elsewhere, so that listener does nothing but turn the switch back off when the
		// purchased-number rule fails.
		allCallsToggle.setOnClickListener(v -> onAllCallsToggleClicked(didNumber));
		allCallsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> handleAllCallsCheckedChange(didNumber, buttonView, isChecked));
		// Shown in place of the switch while a DID is stored but not activated; it asks
		// DidForwardManager to subscribe the DID at the country forwarding URL.
		confirmButton = (Button) findViewById(R.id.buttonConfirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DidForwardManager didForwardManager = new DidForwardManager(ProfileActivity.this);
				didForwardManager.subscribeForwardDid(ProfileManager.countryForwardingUrl);
			}
		});

		// Pending means a KEY_DID_NUMBER is stored and KEY_DID_NUMBER_ACTIVATED is false, which
		// shows the confirm button; any other case shows the switch, for example when no DID is
		// stored at all.
		if (PreferenceStore.getString("KEY_DID_NUMBER", "").equals("")
				|| PreferenceStore.getBoolean("KEY_DID_NUMBER_ACTIVATED", false)) {
			updateForwardUi(false);
		} else {
			updateForwardUi(true);
		}

		bubbleToneBalanceIcon = (ImageView) findViewById(R.id.iv_bubbleTonebalance);
		bubbleToneBalanceIcon.setOnClickListener(this::openRechargeLink);

		genderGroup = (PresetRadioGroup) findViewById(R.id.radio_group_gender_initial);
		genderGroup.setOnCheckedChangeListener(this::updateGenderBackground);
		// The gender buttons stay disabled until edit mode starts; showProfileInfo may enable the
		// one matching the server's gender.
		setGenderOptionsEnabled(false);

		ProfileManager pm = new ProfileManager(this);
		// The reply is handed to showProfileInfo, which fills the name, gender and contact fields;
		// loadProfilePicture then shows the locally cached picture.
		pm.requestProfileInfo(ProfileManager.profilePictureUrl, username, password, this::showProfileInfo);
		loadProfilePicture();

		// LastContacts
		PermissionHelper.CONTACTS
				.with(this)
				.request(this, new PermissionCallback() {
					@Override
					public void onGranted() {
						// With contacts permission the last-contacts cache is reset and a
						// block-list fetch is requested by broadcast; a denial changes nothing.
						LastContacts.reset(ProfileActivity.this);
						Intent i = new Intent("GET_BLOCK_CONTACT_LIST_ACTION");
						LocalBroadcastManager.getInstance(ProfileActivity.this).sendBroadcast(i);
					}

					@Override
					public void onDenied() {

					}
				});
	}

	/**
	 * Without a DID_NUMBER in PreferenceStore the balance shows "0.00" whatever AppPrefs holds;
	 * with one it shows the stored balance string as it is.
	 */
	private void refreshBalance() {
		if (balanceText != null) {
			String didNumber = PreferenceStore.getString("DID_NUMBER", "");

			if (didNumber.equals("")) {
				String balanceString = "0.00";
				balanceText.setText(balanceString);
			} else {
				String balanceString = AppPrefs.getBalance();
				balanceText.setText(balanceString);
			}
		}
	}

	/**
	 * Runs on each return to the screen: re-registers the number, refreshes the balance, and
	 * reloads presence, note, name, gender and picture from prefs, so edits not yet saved are
	 * replaced by the stored values.
	 */
	@Override
	public void onResume() {
		super.onResume();
		NumberRegistrar.register();
		refreshBalance();

		// A missing value counts as "available"; a stored value other than the three known ones
		// leaves the icon unchanged.
		presenceStatus = prefs.getString("presence_status", "available");

		if ("available".equals(presenceStatus)) {
			presenceIcon.setImageResource(R.drawable.active_status);
		} else if ("away".equals(presenceStatus)) {
			presenceIcon.setImageResource(R.drawable.away);
		} else if ("busy".equals(presenceStatus)) {
			presenceIcon.setImageResource(R.drawable.inactive_status);
		}

		String statusMessage = prefs.getString("presence_note", "");
		statusEdit.setText(statusMessage);

		String name = prefs.getString("FULL_NAME", "");
		// The stored name is URL-decoded and then read as HTML, so "Ann+Lee" shows as "Ann Lee"
		// and "&amp;" as "&".
		profileNameEdit.setText(Html.fromHtml(URLDecoder.decode(name)));
		loadGenderSelection();
		loadProfilePicture();
	}

	/**
	 * Second verification step for a phone: closes the code dialog, shows progress, and broadcasts
	 * the number, the nonce from the first step and the typed code; verificationReceiver hides the
	 * progress when the status comes back.
	 */
	private void sendPhoneVerificationCode(String number, String nonce, EditText codeEdit, int type, DialogInterface dialog, int which) {
		dialog.dismiss();
		showProgressDialog(getString(R.string.please_wait));
		Intent i = new Intent("PHONE_OR_EMAIL_VERIFICATION_SECOND_ACTION");
		i.putExtra("PHONE_TO_VERIFY", number);
		i.putExtra("PHONE_OR_EMAIL_VERIFICATION_NONCE", nonce);
		i.putExtra("PHONE_OR_EMAIL_VERIFICATION_CODE", codeEdit.getText().toString());
		i.putExtra("PHONE_OR_EMAIL_VERIFICATION_REQUEST_TYPE", type);
		LocalBroadcastManager.getInstance(ProfileActivity.this).sendBroadcast(i);
	}

	private static void dismissPhoneSuccessDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	private static void dismissPhoneFailureDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * Same as the phone step but with the address under EMAIL_TO_VERIFY; type is 1 or 2 and
	 * decides which e-mail field the reply updates.
	 */
	private void sendEmailVerificationCode(String address, String nonce, EditText codeEdit, int type, DialogInterface dialog, int which) {
		dialog.dismiss();
		showProgressDialog(getString(R.string.please_wait));
		Intent i = new Intent("PHONE_OR_EMAIL_VERIFICATION_SECOND_ACTION");
		i.putExtra("EMAIL_TO_VERIFY", address);
		i.putExtra("PHONE_OR_EMAIL_VERIFICATION_NONCE", nonce);
		i.putExtra("PHONE_OR_EMAIL_VERIFICATION_CODE", codeEdit.getText().toString());
		i.putExtra("PHONE_OR_EMAIL_VERIFICATION_REQUEST_TYPE", type);
		LocalBroadcastManager.getInstance(ProfileActivity.this).sendBroadcast(i);
	}

	private static void dismissEmailSuccessDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	/**
	 * Shown by onClick in place of a request when a non-empty e-mail fails
	 * NetworkUtil.isValidEmail; the message is formatted with the address, and errors while
	 * building the dialog are printed and dropped.
	 */
	private void showInvalidEmailDialog(final String email) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.verification);
			builder.setMessage(String.format(getString(R.string.invalid_email_address), email));

			builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unregisters the three receivers registered in onCreate, so later broadcasts no longer reach
	 * this screen's views.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(balanceReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(verificationReceiver);
	}

	/**
	 * Runs on every checked change, including setChecked from code. Without service and without a
	 * DID, turning on shows the purchased-number toast and flips back to off; that flip re-enters
	 * with isChecked false and does nothing.
	 */
	private void handleAllCallsCheckedChange(String didNumber, CompoundButton buttonView, boolean isChecked) {
		if (!DialerService.serviceAvailable && didNumber.length() == 0) {
			if (isChecked) {
				if (allCallsToggle.isChecked()) {
					ToastUtil.show(AppContextHolder.context.getString(R.string.the_service_is_available_for_users_with_purchased_number));
					allCallsToggle.setChecked(false);
				}
			}
		}
	}

	/**
	 * A click on the all-calls toggle. In SIM redirection mode, turning it on asks which way calls
	 * go and turning it off unsubscribes the forwarded DID (or switches the routing off). Otherwise
	 * the toggle maps to an ON or OFF switch request, for users with a purchased number only.
	 */
	private void onAllCallsToggleClicked(String didNumber) {
		if (DialerService.isSimRedirectionMode) {
			// Clicks less than 1500 ms after the last accepted one are ignored.
			if (System.currentTimeMillis() - lastUpdateTime > 1500) {
				// The time is stored before any request is made; a dropped click still flips the
				// switch but sends nothing.
				lastUpdateTime = System.currentTimeMillis();
				// A switch toggles itself before its click listener runs, so checked here means
				// the user has just turned it on.
				if (allCallsToggle.isChecked()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setCancelable(false);
					builder.setTitle(getString(R.string.call_redirection_sim));
					builder.setPositiveButton(R.string.yes_button, this::onSimRedirectionChosen);
					builder.setNegativeButton(R.string.no_button, this::onSimRedirectionRefused);
					builder.create().show();
				} else if (PreferenceStore.getString("KEY_DID_NUMBER", "").equals("")
						|| !PreferenceStore.getBoolean("KEY_DID_NUMBER_ACTIVATED", false)) {
					// Turning off with no activated forwarded DID switches app routing off; with
					// an activated DID the forwarding subscription is cancelled instead.
					new AllCallsRoutingManager(this).sendSwitchRequest(username, "OFF");
				} else {
					new DidForwardManager(this).unsubscribeForwardDid();
				}
			}
		} else if (!DialerService.serviceAvailable && didNumber.length() == 0) {
			// The checked-change listener runs first during the toggle and already resets the
			// switch, so this check finds it unchecked and shows no second toast.
			if (allCallsToggle.isChecked()) {
				ToastUtil.show(AppContextHolder.context.getString(R.string.the_service_is_available_for_users_with_purchased_number));
				allCallsToggle.setChecked(false);
			}
		} else {
			// The switch state maps straight to an "ON" or "OFF" request; the reply comes back
			// through onResult, which sets the switch again.
			new AllCallsRoutingManager(this).sendSwitchRequest(username, allCallsToggle.isChecked() ? "ON" : "OFF");
		}
	}

	/** Yes to redirecting the SIM's calls: a checked toggle subscribes the DID for forwarding. */
	private void onSimRedirectionChosen(DialogInterface dialog, int which) {
		dialog.dismiss();
		// The dialog cannot be cancelled, so one of its buttons runs; the switch was checked when
		// the dialog opened, so the unsubscribe branch runs only if it changed while the dialog
		// was up.
		if (allCallsToggle.isChecked()) {
			new DidForwardManager(this).subscribeForwardDid(ProfileManager.countryForwardingUrl);
		} else {
			new DidForwardManager(this).unsubscribeForwardDid();
		}
	}

	/** No leads to a second question: route all calls through the app instead? */
	private void onSimRedirectionRefused(DialogInterface dialog, int which) {
		dialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.call_redirection_bubbletone));
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.yes_button, (d, w) -> {
			d.dismiss();
			// The switch request follows the toggle only when a DID_NUMBER is stored.
			if (prefs.getString("DID_NUMBER", "").length() == 0) {
				if (allCallsToggle.isChecked()) {
					ToastUtil.show(AppContextHolder.context.getString(R.string.the_service_is_available_for_users_with_purchased_number));
					allCallsToggle.setChecked(false);
				}
			} else {
				new AllCallsRoutingManager(this).sendSwitchRequest(username, allCallsToggle.isChecked() ? "ON" : "OFF");
			}
		});
		// No: nothing is sent and the toggle is restored.
		builder.setNegativeButton(R.string.no_button, (d, w) -> {
			d.dismiss();
			refreshAllCallsToggle();
		});
		builder.create().show();
	}

	/**
	 * The profile from the server. Gender starting with "1" or "2" picks the male or female
	 * initial, which is stripped from the name before showing and storing it. Up to three
	 * comma-separated entries of email are read: entries 0 and 1 go to email and alternative
	 * email when valid or empty, else to phone; entry 2 always goes to phone.
	 */
	private void showProfileInfo(ProfileManager.ProfileInfo profileInfo) {
		// A value equal to the text "null", in any case, is skipped like a Java null.
		if (profileInfo.name != null && !profileInfo.name.equalsIgnoreCase("null")) {
			String gender = String.valueOf(profileInfo.gender);
			String initial = gender.startsWith("1") ? getString(R.string.name_initial_male)
					: gender.startsWith("2") ? getString(R.string.name_initial_female) : "";
			if (!initial.isEmpty()) {
				// Child 0 is the male button and child 1 the female one, as in
				// loadGenderSelection; only the matching button is enabled and the other keeps its
				// state.
				genderGroup.getChildAt(gender.startsWith("1") ? 0 : 1).setEnabled(true);
				prefs.edit().putString("NAME_INITIAL", initial).apply();
			}
			// replace removes every occurrence of the initial from the name, not just a leading
			// one; the trimmed result is shown and also stored as FULL_NAME, the stored copy
			// without URL decoding.
			profileNameEdit.setText(Html.fromHtml(URLDecoder.decode(profileInfo.name).replace(initial, "").trim()));
			prefs.edit().putString("gender", profileInfo.gender).putString("FULL_NAME", profileInfo.name.replace(initial, "").trim()).apply();
		}
		if (profileInfo.email != null && !profileInfo.email.equalsIgnoreCase("null")) {
			String[] emailsPhonesOrURLs = profileInfo.email.split(",");
			EditText[] emailFields = {emailEdit, altEmailEdit};
			ImageView[] emailIcons = {emailStatusIcon, altEmailStatusIcon};
			for (int i = 0; i < emailsPhonesOrURLs.length && i < 3; i++) {
				// An entry in position 0 or 1 that is neither a valid e-mail nor empty lands in
				// the phone field, where a later phone entry overwrites it; each field written
				// here gets the active icon whatever its stored status.
				boolean email = i < 2 && (NetworkUtil.isValidEmail(emailsPhonesOrURLs[i]) || TextUtils.isEmpty(emailsPhonesOrURLs[i]));
				(email ? emailFields[i] : phoneEdit).setText(emailsPhonesOrURLs[i]);
				(email ? emailIcons[i] : phoneStatusIcon).setVisibility(View.VISIBLE);
				(email ? emailIcons[i] : phoneStatusIcon).setImageResource(R.drawable.active_status);
			}
		}
	}

	/**
	 * Shows a progress dialog and fetches the menu through MenuLoader; the callback closes the
	 * dialog and opens the payment page named in the menu.
	 */
	private void openRechargeLink(View v) {
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.gettingRechargeLink));
		pd.show();
		MenuLoader.getInstance();
		MenuLoader.fetchMenu(operationResult -> openPaymentPage(pd, operationResult));
	}

	/**
	 * Each menu item whose operation matches one of two payment names, ignoring case, opens a web
	 * page with its own link and title, so two matching items open two pages; with no match, or no
	 * result, a toast is shown and the default payment link opens.
	 */
	private void openPaymentPage(ProgressDialog pd, OperationResult result) {
		if (pd != null && pd.isShowing()) pd.dismiss();

		String link = "https://payments.example/pay/visa-mastercard";
		if (result != null) {
			String title = getString(R.string.payment);
			boolean foundPaymentItem = false;
			for (MenuItem item : result.menu.items) {
				if ("PAYMENT".equalsIgnoreCase(item.operation) || "PAIMENT".equalsIgnoreCase(item.operation)) {

					foundPaymentItem = true;
					try {
						link = item.link;
						title = item.title;
					} catch (Exception e) {
						ToastUtil.show(getString(R.string.cannotResolveLink));
					}
					WebViewActivity.launch(link, title);
				}
			}
			if (!foundPaymentItem) {
				ToastUtil.show(getString(R.string.cannotResolveLink));
				WebViewActivity.launch(link, title);
			}
		} else {
			ToastUtil.show(getString(R.string.cannotResolveLink));
			WebViewActivity.launch("https://payments.example/pay/visa-mastercard", getString(R.string.payment));
		}
	}

	/**
	 * The background follows the checked button: a value equal to the male full-form string picks
	 * the maleDown drawable, anything else femaleDown.
	 */
	private void updateGenderBackground(View group, View checked, boolean fromUser, int checkedId) {
		PresetRadioGroup rg = (PresetRadioGroup) group;
		PresetValueButton btn = (PresetValueButton) checked;
		if (btn.getValue().compareTo(getString(R.string.gender_full_form_male)) == 0) {
			rg.setBackground(NetworkUtil.getThemedDrawable(this, R.attr.maleDown));
		} else {
			rg.setBackground(NetworkUtil.getThemedDrawable(this, R.attr.femaleDown));
		}
	}

	/**
	 * An activated forwarded DID forces the switch on; otherwise it mirrors the stored
	 * IS_ALL_CALLS_IN_BUBBLETONE_ENABLED flag, off by default. setChecked here also runs the
	 * checked-change listener.
	 */
	final void refreshAllCallsToggle() {
		if (!PreferenceStore.getString("KEY_DID_NUMBER", "").equals("")
				&& PreferenceStore.getBoolean("KEY_DID_NUMBER_ACTIVATED", false)) {
			allCallsToggle.setChecked(true);
		} else {
			allCallsToggle.setChecked(prefs.getBoolean("IS_ALL_CALLS_IN_BUBBLETONE_ENABLED", false));
		}
	}

	/**
	 * Enables or disables each child of the gender group; entering edit mode turns them on and
	 * leaving it turns them off.
	 */
	private void setGenderOptionsEnabled(boolean enabled) {
		for (int i = 0; i < genderGroup.getChildCount(); ++i) {
			View v = genderGroup.getChildAt(i);
			v.setEnabled(enabled);
		}
	}

	/**
	 * Errors from dismissing, for example when the window is already gone, are printed and
	 * dropped.
	 */
	private void hideProgressDialog() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dialog cannot be cancelled by the user, so it stays until hideProgressDialog runs; for
	 * verification requests that happens when verificationReceiver gets a reply.
	 */
	final void showProgressDialog(String message) {
		try {
			// progressDialog holds only the most recent dialog; hideProgressDialog dismisses that one.
			progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Handles the screen's clicks by view id; ids that match no case, including the three contact
	 * fields passed in by their Done actions, fall through to the verification request after the
	 * switch.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.btn_back:
				goBack();
				return;

			// The arrow turns to -180 degrees when the panel opens and back to 0 when it closes,
			// so its angle follows the panel state.
			case R.id.expand_check_price:
			{
				final ExpandableLayout exLayout = (ExpandableLayout) findViewById(R.id.check_price_panel);
				final ImageView iconBtn = (ImageView) findViewById(R.id.check_price_icon);
				if (exLayout.isExpanded()) {
					iconBtn.animate().rotation(0f).start();
					exLayout.setExpanded(false);
				} else {
					iconBtn.animate().rotation(-180f).start();
					exLayout.setExpanded(true);
				}
				return;
			}

			case R.id.expand_information:
			{
				final ExpandableLayout exLayout = (ExpandableLayout) findViewById(R.id.information_panel);
				final ImageView iconBtn = (ImageView) findViewById(R.id.information_icon);
				// The stored gender is reloaded each time this panel is toggled, so an unsaved
				// gender choice made in edit mode is replaced by the stored one.
				loadGenderSelection();
				if (exLayout.isExpanded()) {
					iconBtn.animate().rotation(0f).start();
					exLayout.setExpanded(false);
				} else {
					iconBtn.animate().rotation(-180f).start();
					exLayout.setExpanded(true);
					exLayout.invalidate();
				}
				return;
			}
			case R.id.faq:

				startActivity(new Intent(ProfileActivity.this, FaqActivity.class));
				return;


			case R.id.iv_edit:
				// The three contact fields are locked before the branch in both directions;
				// entering edit mode unlocks them again further down.
				phoneEdit.setFocusable(false);
				phoneEdit.setClickable(false);
				emailEdit.setFocusable(false);
				emailEdit.setClickable(false);
				altEmailEdit.setFocusable(false);
				altEmailEdit.setClickable(false);
				Log.d("MyProfileActivity", "handleEditClick: isEditable-> " + editable);

				// Leaving edit mode: the fields are locked, the name, contacts and gender go to
				// the server, the name and gender are stored, and a presence change is stored and
				// broadcast.
				if (editable) {
					editable = false;
					changePropicIcon.animate().scaleX(0f).scaleY(0f).start();
					editIcon.setImageResource(R.drawable.ic_edit_black);
					profileNameEdit.setBackgroundResource(0);
					statusEdit.setBackgroundResource(0);
					genderLayout.setBackgroundResource(0);
					numberEdit.setClickable(false);
					phoneEdit.setFocusable(false);
					phoneEdit.setClickable(false);
					emailEdit.setFocusable(false);
					emailEdit.setClickable(false);
					altEmailEdit.setFocusable(false);
					altEmailEdit.setClickable(false);
					profileNameEdit.setFocusable(false);
					profileNameEdit.setClickable(false);
					statusEdit.setFocusable(false);
					statusEdit.setClickable(false);
					genderLayout.setFocusable(false);
					genderLayout.setClickable(false);
					setGenderOptionsEnabled(false);

					// Request to server update
					ProfileManager pm = new ProfileManager(this);
					String fName = profileNameEdit.getText().toString().trim();
					String gender;
					// The gender sent is "Male" when child 0 is checked and "Female" otherwise, so
					// no checked button counts as female; the matching initial is stored under
					// NAME_INITIAL.
					if (((PresetValueButton) genderGroup.getChildAt(0)).isChecked()) {
						gender = "Male";
						prefs.edit().putString("gender", "Male").apply();
						String.format("%s %s", getString(R.string.name_initial_male), fName);
						prefs.edit().putString("NAME_INITIAL", getString(R.string.name_initial_male)).apply();
					} else {
						gender = "Female";
						String.format("%s %s", getString(R.string.name_initial_female), fName);
						prefs.edit().putString("gender", "Female").apply();
						prefs.edit().putString("NAME_INITIAL", getString(R.string.name_initial_female)).apply();
					}
					// getContactsCsv takes its values from prefs, not from the fields, so text
					// typed into a contact field but not yet verified is not sent here.
					pm.updateOptionalInfo(ProfileManager.profilePictureUrl, username, password, fName, getContactsCsv(), gender);
					prefs.edit().putString("FULL_NAME", fName).apply();

					String previousStatus = prefs.getString("presence_status", "available");
					String previousNote = prefs.getString("presence_note", "");
					String currentNote = statusEdit.getText().toString().trim();
					// Only a change of note or status stores both, broadcasts changestatus with an
					// empty array and shows the posted toast.
					if (!previousNote.equals(currentNote) || !previousStatus.equals(presenceStatus)) {
						prefs.edit().putString("presence_note", currentNote)
								.putString("presence_status", presenceStatus).apply();
						Intent intObj = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
						intObj.putExtra("changestatus", new String[0]);
						LocalBroadcastManager.getInstance(this).sendBroadcast(intObj);
						statusEdit.setTextKeepState(currentNote);
						ToastUtil.showSuccess(AppContextHolder.context.getString(R.string.status_posted));
					}

					InputMethodManager ime = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (ime != null) {
						// The focused view is looked up on the parent activity that hosts this
						// screen, the same parent goBack talks to.
						View focusedView = getParent().getCurrentFocus();
						if (focusedView != null) {
							ime.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
						}
					}
				} else {
					// Entering edit mode: the change-picture icon grows in, the edit icon becomes
					// a check, and the name, status, gender and contact fields become focusable
					// and get edit backgrounds.
					editable = true;
					changePropicIcon.animate().scaleX(1.3f).scaleY(1.3f).start();
					editIcon.setImageResource(R.drawable.blue_check);
					numberEdit.setClickable(true);
					phoneEdit.setFocusable(true);
					phoneEdit.setClickable(true);
					phoneEdit.setFocusableInTouchMode(true);
					emailEdit.setFocusable(true);
					emailEdit.setClickable(true);
					emailEdit.setFocusableInTouchMode(true);
					altEmailEdit.setFocusable(true);
					altEmailEdit.setClickable(true);
					altEmailEdit.setFocusableInTouchMode(true);
					profileNameEdit.setBackgroundResource(R.drawable.write_icon_with_text_area);
					statusEdit.setBackgroundResource(R.drawable.write_icon_with_text_area);
					genderLayout.setBackgroundResource(R.drawable.rectangle_dotted_border);
					profileNameEdit.setFocusable(true);
					profileNameEdit.setClickable(true);
					profileNameEdit.setFocusableInTouchMode(true);
					statusEdit.setFocusable(true);
					statusEdit.setClickable(true);
					statusEdit.setFocusableInTouchMode(true);
					genderLayout.setFocusable(true);
					genderLayout.setClickable(true);
					genderLayout.setFocusableInTouchMode(true);
					setGenderOptionsEnabled(true);
				}
				return;
			case R.id.iv_change_propic:
				// Handle change pro pic click
				if (editable) {
					// Shown only in edit mode: camera first asks for camera permission, gallery
					// goes straight to the picker, and either choice closes the dialog.
					final Dialog dialog = new Dialog(this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

					final Window window =  dialog.getWindow();
					if (window != null) {
						window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					}

					dialog.setContentView(R.layout.dialog_show_image_source_options);
					View cameraLayout = dialog.findViewById(R.id.itemCamera);
					cameraLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							requestCameraPermission();
							dialog.dismiss();
						}

					});
					View galleryLayout = dialog.findViewById(R.id.itemGallery);
					galleryLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							pickProfileImage("gallery");
							dialog.dismiss();
						}

					});

					dialog.setCancelable(true);
					dialog.show();
				}
				return;

			case R.id.rl_invite:
				startActivity(new Intent(this, InviteActivity.class));
				return;

			case R.id.rl_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				return;

			case R.id.rl_about:
				startActivity(new Intent(this, AboutActivity.class));
				return;

			case R.id.rl_liveChat:
				ClientInfo.INSTANCE.setAccountId("YOUR_REVE_CHAT_ACCOUNT_ID");
				// The live chat visitor is built from the name and e-mail fields and the number
				// shown in authPinText, then the chat screen opens.
				String name = profileNameEdit.getText().toString();
				String emailId = emailEdit.getText().toString();
				String numberString = authPinText.getText().toString();

				VisitorInfo.Builder builder = new VisitorInfo.Builder();
				builder.name = name;
				builder.email = emailId;
				builder.phone = numberString;

				VisitorHolder.visitor = builder.build();

				startActivity(new Intent(this, ReveChatActivity.class));

				return;
			default:
				break;
		}
		// This is reached by the editor-action listeners, which pass the text field itself, and by
		// any click whose id the switch does not return from. A request is sent only for a
		// non-empty trimmed value that differs from the stored one; emails must also pass
		// the e-mail check.
		if (verificationType == 0) {
			// With "555 0100" stored and " 555 0100 " typed, the trimmed values match and nothing
			// is sent; a phone gets no format check before the request.
			String primaryPhone = phoneEdit.getText().toString().trim();
			if (primaryPhone.length() > 0) {
				if (!prefs.getString("phone_number", "").equals(primaryPhone)) {
					showProgressDialog(getString(R.string.please_wait));
					Intent i = new Intent("PHONE_OR_EMAIL_VERIFICATION_FIRST_ACTION");
					i.putExtra("PHONE_TO_VERIFY", primaryPhone);
					i.putExtra("PHONE_OR_EMAIL_VERIFICATION_REQUEST_TYPE", 0);
					LocalBroadcastManager.getInstance(ProfileActivity.this).sendBroadcast(i);
				}
			}
		} else if (verificationType == 1) {
			String primaryEmail = emailEdit.getText().toString().trim();
			if (primaryEmail.length() > 0) {
				// An e-mail that fails the check shows the invalid-address dialog and sends
				// nothing; a valid one equal to the stored value sends nothing either.
				if (NetworkUtil.isValidEmail(primaryEmail)) {
					if (!prefs.getString("emailaddress", "").equals(primaryEmail)) {
						showProgressDialog(getString(R.string.please_wait));
						Intent i = new Intent("PHONE_OR_EMAIL_VERIFICATION_FIRST_ACTION");
						i.putExtra("EMAIL_TO_VERIFY", primaryEmail);
						i.putExtra("PHONE_OR_EMAIL_VERIFICATION_REQUEST_TYPE", 1);
						LocalBroadcastManager.getInstance(ProfileActivity.this).sendBroadcast(i);
					}
				} else {
					showInvalidEmailDialog(primaryEmail);
				}
			}
		} else if (verificationType == 2) {
			String altEmail = altEmailEdit.getText().toString().trim();
			if (altEmail.length() > 0) {
				if (NetworkUtil.isValidEmail(altEmail)) {
					if (!prefs.getString("emailaddress_alternative", "").equals(altEmail)) {
						showProgressDialog(getString(R.string.please_wait));
						Intent i = new Intent("PHONE_OR_EMAIL_VERIFICATION_FIRST_ACTION");
						i.putExtra("EMAIL_TO_VERIFY", altEmail);
						i.putExtra("PHONE_OR_EMAIL_VERIFICATION_REQUEST_TYPE", 2);
						LocalBroadcastManager.getInstance(ProfileActivity.this).sendBroadcast(i);
					}
				} else {
					showInvalidEmailDialog(altEmail);
				}
			}
		}
	}

	/**
	 * Storage permission is asked for both sources; camera opens the in-app capture screen with
	 * request code 55 and gallery the system picker with 101.
	 */
	final void pickProfileImage(final String type) {
		PermissionHelper.storage.with(this)
				.request(ProfileActivity.this, new PermissionCallback() {
					@Override
					public void onGranted() {
						Intent pickProfilePictureIntent;
						if (type.compareTo("camera") == 0) {
							pickProfilePictureIntent = new Intent(ProfileActivity.this, FullscreenCameraCaptureActivity.class);
							pickProfilePictureIntent.putExtra("KEY_SHOULD_CAPTURE_IMAGE_ONLY", true);
							startActivityForResult(pickProfilePictureIntent, 55);
						} else {
							pickProfilePictureIntent = new Intent();
							pickProfilePictureIntent.setType("image/*");
							pickProfilePictureIntent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(pickProfilePictureIntent, 101);
						}

						// The 100 and 101 result branches clear this flag again.
						AppPrefs.setEnterPicSelection(true);
					}

					@Override
					public void onDenied() {

					}
				});
	}

	private void loadGenderSelection() {
		// A missing gender defaults to "1"; "1" or "Male" checks the first button and any other
		// value, such as "2" or "Female", the second.
		String gender = prefs.getString("gender", "1");

		if (gender.equals("1") || gender.equals("Male")) {
			PresetValueButton b = (PresetValueButton) genderGroup.getChildAt(0);
			b.setChecked(true);
		} else {
			PresetValueButton b = (PresetValueButton) genderGroup.getChildAt(1);
			b.setChecked(true);
		}
	}

	private void loadProfilePicture() {
		// Also run from onResume and on an image_updated broadcast, so the view is refreshed from
		// the cached photo each time.
		String picturePath = PhotoCache.resolvePhotoPath(null);
		ImageUtil.loadInto(picturePath, profilePicture, R.drawable.profile_page_person_icon);
	}

	/**
	 * Request codes: 55 in-app camera returning a file path extra, the crop library's code, 100
	 * camera URI, 101 gallery, and 1 a crop returning a URI or a bitmap. The body sits in one try,
	 * so any exception is printed and super still runs at the end.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,  Intent data) {
		try {

			if (requestCode == 55) {
				TagLogger.log("CameraCapture", "CAPTURE_FULLSCREEN_REQUEST");
				if (resultCode == RESULT_OK) {
					// An empty or missing path ends this branch with no message.
					String filePath = data.getStringExtra("resultFilePath");

					if (!TextUtils.isEmpty(filePath)) {
						File file = new File(filePath);

						if (file.exists()) {

							Uri uri = Uri.fromFile(file);
							// performCrop returns true once the crop screen is launched, and the
							// picture is then shown and uploaded from the crop result; when no
							// crop screen exists it returns false after showing its error dialog.
							boolean cropSupport = performCrop(uri);

							if (cropSupport) {
								Log.d("MyProfileActivity", "Crop supported");
							} else {
								showProfilePicture(profilePicPath);
							}
						} else {
							showErrorDialog(getString(R.string.error_file_path_not_resolved));
						}
					}

				} else {
					ToastUtil.show(getString(R.string.cancelled));
				}
			} else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
				// A successful crop shows the cropped file and uploads it from its URI; after any
				// crop result the picked image file is deleted.
				CropImageView.CropResult result = CropImage.getActivityResult(data);
				if (resultCode == RESULT_OK) {
					Uri resultUri = result.getUri();
					if (resultUri != null) {
						Log.d("MyProfileActivity", "Cropped uri not null " + resultUri);
						profilePicPath = FileChooserUtils.getPath(this, resultUri);
						Log.d("MyProfileActivity", "profile picture path " + profilePicPath);
						showProfilePicture(profilePicPath);

						ProfileManager pm = new ProfileManager(ProfileActivity.this);
						pm.updateProfilePictureFromUri(
								ProfileManager.profilePictureUrl, profilePicture, username, password, resultUri);
					} else {
						Toast.makeText(this, "Image Cropping failed", Toast.LENGTH_SHORT).show();
						showErrorDialog(getString(R.string.error_image_cropping_failed));
						Log.d("MyProfileActivity", "Cropped uri  null ");
					}

				} else if (resultCode == RESULT_CANCELED) {
					Log.d("MyProfileActivity", "Cropping was canceled ");
					Toast.makeText(this, R.string.error_no_image_selected, Toast.LENGTH_SHORT).show();
					if (cameraImageUri != null) {
						deleteFileAtPath(cameraImageUri.getPath());
					}
				}
				deleteFileAtPath(pickedImageUri.getPath());
			} else if (requestCode == 100) {
				AppPrefs.setEnterPicSelection(false);

				if (resultCode == RESULT_OK) {
					// The captured image is taken from cameraImageUri, not from the result intent.
					pickedImageUri = cameraImageUri;

					Log.d("MyProfileActivity", "Image uri " + pickedImageUri);
					if (pickedImageUri != null) {
						profilePicPath = FileChooserUtils.getPath(this, pickedImageUri);
						File file = new File(profilePicPath);
						if (profilePicPath != null && file.exists()) {
							Uri uri = Uri.fromFile(file);
							boolean cropSupport  = performCrop(uri);

							if (cropSupport) {
								Log.d("MyProfileActivity", "Crop supported");
							} else {
								showProfilePicture(profilePicPath);
							}
						} else {
							showErrorDialog(getString(R.string.error_file_path_not_resolved));
						}
					} else {
						ToastUtil.show(AppContextHolder.context.getString(R.string.error_no_image_selected));
					}

				} else if (resultCode == RESULT_CANCELED) {
					ToastUtil.show(AppContextHolder.context.getString(R.string.error_no_image_selected));
					String imagePath = FileChooserUtils.getPath(this, cameraImageUri);
					deleteFileAtPath(imagePath);
				}
			} else if (requestCode == 101) {
				AppPrefs.setEnterPicSelection(false);
				if (resultCode == RESULT_OK) {
					pickedImageUri = data.getData();

					Log.d("MyProfileActivity", "Image uri " + pickedImageUri);
					if (pickedImageUri != null) {
						profilePicPath = FileChooserUtils.getPath(this, pickedImageUri);
						File file = profilePicPath != null ? new File(profilePicPath) : null;
						if (profilePicPath != null && file.exists()) {
							Uri uri = Uri.fromFile(file);
							boolean cropSupport = performCrop(uri);

							if (cropSupport) {
								Log.d("MyProfileActivity", "Crop supported");
								// The uncropped gallery picture is shown right away whether or not
								// cropping started; a finished crop replaces it.
								showProfilePicture(profilePicPath);
							} else {
								showProfilePicture(profilePicPath);
							}
						} else {
							showErrorDialog(getString(R.string.error_file_path_not_resolved));
						}
					} else {
						ToastUtil.show(AppContextHolder.context.getString(R.string.error_no_image_selected));
					}
				} else if (resultCode == RESULT_CANCELED) {

					ToastUtil.show(AppContextHolder.context.getString(R.string.error_no_image_selected));
					String imagePath = FileChooserUtils.getPath(this, cameraImageUri);
					deleteFileAtPath(imagePath);
				}
			} else if (requestCode == 1) {
				try {
					if (resultCode == RESULT_OK) {
						// The result carries either a URI or a bitmap in the "data" extra; the
						// bitmap is written to the media store and its path read back, and with
						// neither the earlier pick is shown when there is one.
						Uri myUri = data.getData();
						Bundle extras = data.getExtras();
						if (myUri != null) {
							profilePicPath = FileChooserUtils.getPath(this, myUri);
							showProfilePicture(profilePicPath);
							Log.d("MyProfileActivity", "Cropped uri not null " + myUri);
						} else if (extras != null) {
							Bitmap bmp = (Bitmap) extras.getParcelable("data");
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							String path = MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), bmp, "Title", null);
							Uri uri = Uri.parse(path);
							profilePicPath = FileChooserUtils.getPath(this, uri);
							showProfilePicture(profilePicPath);
							Log.d("MyProfileActivity", "Cropped uri testing " + uri);
						} else {
							showErrorDialog(getString(R.string.error_image_cropping_failed));
							if (pickedImageUri != null) {
								String imagePath = FileChooserUtils.getPath(this, pickedImageUri);
								profilePicPath = imagePath;
								showProfilePicture(imagePath);
							}
							Log.d("MyProfileActivity", "Cropped uri  null ");
						}
					} else if (resultCode == RESULT_CANCELED) {
						Log.d("MyProfileActivity", "Cropping was canceled ");
						ToastUtil.show(AppContextHolder.context.getString(R.string.error_no_image_selected));
						String imagePath = FileChooserUtils.getPath(this, cameraImageUri);
						deleteFileAtPath(imagePath);
					}
					// A non-empty profilePicPath after this branch is uploaded by path.
					if (!TextUtils.isEmpty(profilePicPath)) {
						ProfileManager pm = new ProfileManager(ProfileActivity.this);
						pm.updateProfilePicture(ProfileManager.profilePictureUrl, profilePicture, username, password, profilePicPath);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showProfilePicture(String path) {
		ImageUtil.loadInto(path, profilePicture, R.drawable.person_icon);
	}

	//Checks if the device contains any app that supports crop functionality
	private boolean performCrop(Uri sourceUri) {

		// Returns false only when launching throws ActivityNotFoundException; an IOException while
		// creating the output file leaves the output URI null and the crop still starts.
		boolean cropSupport = true;
		try {

			// Start crop activity
			Uri mImageUri;
			try {
				mImageUri = Uri.fromFile(NetworkUtil.createImageFile());
			} catch (IOException ex) {
				Log.e("MyProfileActivity", "Exception creating Image File in performCrop - " + ex);
				ex.printStackTrace();
				mImageUri = null;
			}

			CropImage.activity(sourceUri)
					.setGuidelines(CropImageView.Guidelines.ON)
					.setOutputUri(mImageUri)
					.c()
					.setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
					.a(CropImageView.RequestSizeOptions.RESIZE_INSIDE)
					.b()
					.a()
					.start(this);
		} catch (ActivityNotFoundException anfe) {
			cropSupport = false;
			anfe.printStackTrace();
			Log.e("MyProfileActivity", "performCrop: " + anfe);
			showErrorDialog(getString(R.string.error_image_cropping_not_supported));
		}
		Log.d("MyProfileActivity", "returning from perform crop");
		return cropSupport;
	}

	/**
	 * The OK button has no listener; pressing it just closes the dialog.
	 */
	private void showErrorDialog(String errorMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(errorMessage);
		builder.setNeutralButton(android.R.string.ok, null);
		Log.d("MyProfileActivity", "Showing alert dialog: " + errorMessage);
		builder.create().show();
	}

	/**
	 * The File constructor throws NullPointerException for a null path, which in onActivityResult
	 * lands in its catch; a file that does not exist just gives false.
	 */
	private static boolean deleteFileAtPath(String filePath) {
		File f = new File(filePath);
		return f.delete();
	}

	/**
	 * Reply to a routing switch request: the switch is set to the reported state, which also runs
	 * the checked-change listener.
	 */
	@Override
	public final void onResult(boolean isEnabled)
	{
		if (allCallsToggle != null)
		{
			allCallsToggle.setChecked(isEnabled);
		}
	}

	/**
	 * Asks for confirmation first; No only closes the dialog.
	 */
	public void logOut(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.confirm));
		builder.setMessage(getString(R.string.areYourSureToLogOut));
		builder.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// The order is: drop the local picture, clear the notification flag, run
				// clear the forwarding DID, and only then start the background logout.
				ProfileManager.deleteProfilePicture(ProfileActivity.this);
				PreferenceStore.putBoolean("USER_READY_FOR_NOTIFICATION", false);
				ProfileActivity.clearDidNumber();
				// executeOnExecutor with the thread pool lets logout run beside other AsyncTasks,
				// such as rate lookups, instead of queueing behind them on the default serial
				// executor.
				final LogoutTask task = new LogoutTask();
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
				dialogInterface.dismiss();
			}
		});
		builder.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * A reply that arrives after the number field was emptied is ignored, so the cleared rate
	 * stays blank; "undefined" in any case shows the not-available string.
	 */
	@Override
	public final void onRateReady(String rate) {
		if (numberEdit.getText().length() > 0) {
			if (rate.equalsIgnoreCase("undefined")) {
				callRateText.setText(R.string.rate_not_available);
			} else {
				callRateText.setText(rate);
			}
		}
	}

	/**
	 * Posts to the UI thread, so DidForwardManager can call it from any thread; pending shows the
	 * confirm button in place of the switch, and not pending shows the switch and re-reads its
	 * state.
	 */
	@Override
	public final void updateForwardUi(final boolean isPending)
	{
		ProfileActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isPending)
				{
					confirmButton.setVisibility(View.VISIBLE);
					allCallsToggle.setVisibility(View.GONE);
				} else
				{
					confirmButton.setVisibility(View.GONE);
					allCallsToggle.setVisibility(View.VISIBLE);
					refreshAllCallsToggle();
				}

			}
		});
	}

	/**
	 * Also posted to the UI thread; re-reads the switch state from the DID flags and prefs.
	 */
	@Override
	public final void refreshForwardToggle()
	{
		ProfileActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshAllCallsToggle();
			}
		});
	}

	/**
	 * ForwardView hooks around forwarding requests, mapped onto the shared progress dialog.
	 */
	@Override
	public final void showProgress()
	{
		showProgressDialog(getString(R.string.please_wait));
	}

	@Override
	public final void hideProgress()
	{
		hideProgressDialog();
	}

	/**
	 * Runs on the SmsRateTask worker thread. Returns the trimmed body on HTTP 200, "" on any other
	 * status, and null when an exception is thrown, for example after the 20-second connect or
	 * read timeout.
	 */
	private String fetchSmsRate(String dialedNumber) {
		String response = null;

		HttpUtil.init();
		HttpURLConnection conn = null;
		try {
			URL url = new URL(checkClientRateUrl);

			conn = (HttpURLConnection) url.openConnection();

			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);

			HashMap<String, String> params = new HashMap<String, String>();
			// The account goes as pinNO and the number gets the "SMS" prefix, so the digits
			// 1555010 are sent as "SMS1555010".
			params.put("pinNO", username);
			params.put("dialedNumber", "SMS" + dialedNumber);

			// The encoded query is written as the request body, with a fixed streaming length
			// equal to its byte count.
			String stri = HttpUtil.buildQuery(params, "MyProfileActivity");

			conn.setDoOutput(true);

			conn.setRequestMethod("GET");

			conn.setFixedLengthStreamingMode(stri.getBytes().length);

			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			PrintWriter out = new PrintWriter(conn.getOutputStream());

			out.print(stri);

			out.close();

			int statusCode = conn.getResponseCode();
			Log.d("RateActivity", "HTTP status code " + statusCode);

			if (statusCode == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

				String line;
				StringBuilder strb = new StringBuilder();
				while ((line = br.readLine()) != null) {
					strb.append(line);
				}
				br.close();

				response = strb.toString().trim();
				Log.d("MyProfileActivity", "Response before parsing " + response);
				System.out.println();
			} else {
				Log.e("MyProfileActivity", "HTTP status code is not http ok!!!. status code : " + statusCode);
				response = "";
			}
			conn.disconnect();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return response;
	}

	/**
	 * Back is handed to the hosting RootActivity; with no parent activity nothing happens.
	 */
	private void goBack() {
		if (getParent() != null) {
			((RootActivity) getParent()).handleBack();
		}
	}

	/**
	 * super is not called, so back does not finish this activity itself; the host decides.
	 */
	@Override
	public void onBackPressed() {
		goBack();
	}

	private String getContactsCsv() {
		StringBuilder csv = new StringBuilder();
		if (emailEdit.getText().toString().length() != 0) {
			csv.append(prefs.getString("emailaddress", ""));
		}
		csv.append(",");

		if (altEmailEdit.getText().toString().length() != 0) {
			csv.append(prefs.getString("emailaddress_alternative", ""));
		}
		csv.append(",");

		if (phoneEdit.getText().toString().length() != 0) {
			csv.append(prefs.getString("phone_number", ""));
		}
		return csv.toString();
	}

	/**
	 * Failure dialog for a phone, formatted with the number; errors while building it are printed
	 * and dropped.
	 */
	private void showPhoneVerificationFailedDialog(String phone) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.verification);
			builder.setMessage(String.format(getString(R.string.verification_phone_number_failed), phone));
			builder.setPositiveButton(R.string.done, ProfileActivity::dismissPhoneFailureDialog);
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showEmailVerificationFailedDialog(String email) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.verification);
			builder.setMessage(String.format(getString(R.string.verification_email_failed), email));
			builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The code field takes digits only and spans the dialog with 10 dp side margins; Done hands
	 * the typed code, the number, the nonce and the type to sendPhoneVerificationCode.
	 */
	private void showPhoneCodeDialog(final String phone, final String nonce, final int type) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.verification);
			builder.setMessage(String.format(getString(R.string.verification_code_sent_to_number), phone));
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics());
			final EditText codeEdit = new EditText(this);
			codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
				codeEdit.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			params.setMargins(margin, 0, margin, 0);
			codeEdit.setLayoutParams(params);
			builder.setView(codeEdit);
			builder.setPositiveButton(R.string.done,
					(dialog, which) -> sendPhoneVerificationCode(phone, nonce, codeEdit, type, dialog, which));
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as the phone dialog but with 16 dp margins and the e-mail send step.
	 */
	private void showEmailCodeDialog(final String email, final String nonce, final int type) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.verification);
			builder.setMessage(String.format(getString(R.string.verification_code_sent_to_email), email));
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, getResources().getDisplayMetrics());
			final EditText codeEdit = new EditText(this);
			codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
				codeEdit.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			params.setMargins(margin, 0, margin, 0);
			codeEdit.setLayoutParams(params);
			builder.setView(codeEdit);
			builder.setPositiveButton(R.string.done,
					(dialog, which) -> sendEmailVerificationCode(email, nonce, codeEdit, type, dialog, which));
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showPhoneVerifiedDialog(String phone) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.verification);
			builder.setMessage(String.format(getString(R.string.verification_phone_number_successful), phone));
			builder.setPositiveButton(R.string.done, ProfileActivity::dismissPhoneSuccessDialog);
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showEmailVerifiedDialog(String email) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.verification);
			builder.setMessage(String.format(getString(R.string.verification_email_successful), email));
			builder.setPositiveButton(R.string.done, ProfileActivity::dismissEmailSuccessDialog);
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shown for FAILED_ACTION from the verification flow.
	 */
	private void showProfileUpdateFailedDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.failed);
			builder.setMessage(getString(R.string.faliedToUpdateProfile));
			builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each row sets presenceStatus and its icon (available active, busy inactive, away away) and
	 * closes the dialog; the close row leaves both unchanged.
	 */
	private void showPresenceDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_status_codes);
		RelativeLayout activeLayout = (RelativeLayout) dialog.findViewById(R.id.rl_active);
		RelativeLayout busyLayout = (RelativeLayout) dialog.findViewById(R.id.rl_busy);
		RelativeLayout awayLayout = (RelativeLayout) dialog.findViewById(R.id.rl_away);
		RelativeLayout closeLayout = (RelativeLayout) dialog.findViewById(R.id.rl_close);
		activeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenceStatus = "available";
				presenceIcon.setImageResource(R.drawable.active_status);
				dialog.dismiss();
			}
		});
		busyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenceStatus = "busy";
				presenceIcon.setImageResource(R.drawable.inactive_status);
				dialog.dismiss();
			}
		});
		awayLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				presenceStatus = "away";
				presenceIcon.setImageResource(R.drawable.away);
				dialog.dismiss();
			}
		});
		closeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Camera permission comes first; pickProfileImage then asks for storage as well before opening
	 * the capture screen.
	 */
	private void requestCameraPermission() {
		PermissionHelper.camera.with(this).request(this, new PermissionCallback() {
			@Override
			public void onGranted() {
				pickProfileImage("camera");
			}

			@Override
			public void onDenied() {

			}
		});
	}

	/**
	 * Parses a reply shaped {"status":"success","serverResponse":{...}} holding the six contact
	 * keys; a missing key throws before apply, so all six values are stored or none, and the
	 * fields and icons are then reloaded with the same rule as onCreate.
	 */
	private void contactInfoReceived(String response) {
		JSONObject rootObj = null;
		try {

			rootObj = new JSONObject(response);

			if (rootObj.getString("status").equals("success")) {
				JSONObject resultObj = rootObj.getJSONObject("serverResponse");
				SharedPreferences.Editor pe = prefs.edit();
				pe.putString("phone_number", resultObj.getString("phone_number"));
				pe.putInt("phone_number_status", resultObj.getInt("phone_number_status"));
				pe.putString("emailaddress", resultObj.getString("emailaddress"));
				pe.putInt("emailaddress_status", resultObj.getInt("emailaddress_status"));
				pe.putString("emailaddress_alternative", resultObj.getString("emailaddress_alternative"));
				pe.putInt("emailaddress_alternative_status", resultObj.getInt("emailaddress_alternative_status"));
				pe.apply();

				phoneEdit.setText(prefs.getString("phone_number", ""));
				emailEdit.setText(prefs.getString("emailaddress", ""));
				altEmailEdit.setText(prefs.getString("emailaddress_alternative", ""));

				if (phoneEdit.getText().toString().trim().length() > 0) {
					phoneStatusIcon.setVisibility(View.VISIBLE);
					if (prefs.getInt("phone_number_status", 0) == 0) {
						phoneStatusIcon.setImageResource(R.drawable.inactive_status);
					} else {
						phoneStatusIcon.setImageResource(R.drawable.active_status);
					}
				} else {
					phoneStatusIcon.setVisibility(View.INVISIBLE);
				}

				if (emailEdit.getText().toString().trim().length() > 0) {
					emailStatusIcon.setVisibility(View.VISIBLE);
					if (prefs.getInt("emailaddress_status", 0) == 0) {
						emailStatusIcon.setImageResource(R.drawable.inactive_status);
					} else {
						emailStatusIcon.setImageResource(R.drawable.active_status);
					}
				} else {
					emailStatusIcon.setVisibility(View.INVISIBLE);
				}

				if (altEmailEdit.getText().toString().trim().length() > 0) {
					altEmailStatusIcon.setVisibility(View.VISIBLE);
					if (prefs.getInt("emailaddress_alternative_status", 0) == 0) {
						altEmailStatusIcon.setImageResource(R.drawable.inactive_status);
					} else {
						altEmailStatusIcon.setImageResource(R.drawable.active_status);
					}
				} else {
					altEmailStatusIcon.setVisibility(View.INVISIBLE);
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private BroadcastReceiver verificationReceiver = new BroadcastReceiver() {

		// Every reply first hides the progress dialog. The request type comes from the reply,
		// defaulting to 0, and this local shadows the field of the same name.
		@Override
			public void onReceive(Context context, Intent intent) {
				hideProgressDialog();
				final String action = intent.getAction();
				final int verificationType = intent.getIntExtra("PHONE_OR_EMAIL_VERIFICATION_REQUEST_TYPE", 0);

				logger.print("verificationReceiver > action= " + action);

				if ("PHONE_OR_EMAIL_VERIFICATION_FIRST_STATUS_ACTION".equals(action)) {
					// First step: status 0 shows the failure dialog and 1 asks for the code with
					// the reply's nonce; other statuses show nothing. Type 0 is the phone and any
					// other type an e-mail.
					final int status = intent.getIntExtra("PHONE_OR_EMAIL_VERIFICATION_FIRST_STATUS", 0);
					if (status == 0) {
						if (verificationType == 0) {
							final String phone = intent.getStringExtra("PHONE_TO_VERIFY");
							showPhoneVerificationFailedDialog(phone);
						} else {
							final String email = intent.getStringExtra("EMAIL_TO_VERIFY");
							showEmailVerificationFailedDialog(email);
						}
					} else if (status == 1) {
						// Code sent. Ask the user for it.
						final String nonce = intent.getStringExtra("PHONE_OR_EMAIL_VERIFICATION_NONCE");

						if (verificationType == 0) {
							final String phone = intent.getStringExtra("PHONE_TO_VERIFY");
							showPhoneCodeDialog(phone, nonce, verificationType);
						} else {
							final String email = intent.getStringExtra("EMAIL_TO_VERIFY");
							showEmailCodeDialog(email, nonce, verificationType);
						}
					}
				} else if ("PHONE_OR_EMAIL_VERIFICATION_SECOND_STATUS_ACTION".equals(action)) {
					// Resetting the field to -1 keeps a later fall-through in onClick from sending
					// again for the field just handled.
					ProfileActivity.this.verificationType = -1;
					final int status = intent.getIntExtra("PHONE_OR_EMAIL_VERIFICATION_SECOND_STATUS", 0);

					// A failure still stores the value with status 0, so it shows with the
					// inactive icon and onClick does not request it again while the field text
					// matches the stored value.
					if (status == 0) {
						// verification failed
						if (verificationType == 0) {
							final String number = intent.getStringExtra("PHONE_TO_VERIFY");
							showPhoneVerificationFailedDialog(number);
							phoneStatusIcon.setVisibility(View.VISIBLE);
							phoneStatusIcon.setImageResource(R.drawable.inactive_status);
							prefs.edit().putString("phone_number", number).putInt("phone_number_status", status).apply();
						} else if (verificationType == 1) {
							final String email = intent.getStringExtra("EMAIL_TO_VERIFY");
							showEmailVerificationFailedDialog(email);
							emailStatusIcon.setVisibility(View.VISIBLE);
							emailStatusIcon.setImageResource(R.drawable.inactive_status);
							prefs.edit().putString("emailaddress", email).putInt("emailaddress_status", status).apply();
						} else if (verificationType == 2) {
							final String email = intent.getStringExtra("EMAIL_TO_VERIFY");
							showEmailVerificationFailedDialog(email);
							altEmailStatusIcon.setVisibility(View.VISIBLE);
							altEmailStatusIcon.setImageResource(R.drawable.inactive_status);
							prefs.edit().putString("emailaddress_alternative", email).putInt("emailaddress_alternative_status", status).apply();
						}
					} else if (status == 1) {
						// verified
						if (verificationType == 0) {
							// Success stores the value with status 1 before getContactsCsv runs,
							// so the upload already carries the newly verified value; name and
							// gender are passed as null.
							final String number = intent.getStringExtra("PHONE_TO_VERIFY");
							showPhoneVerifiedDialog(number);
							phoneStatusIcon.setVisibility(View.VISIBLE);
							phoneStatusIcon.setImageResource(R.drawable.active_status);
							prefs.edit().putString("phone_number", number).putInt("phone_number_status", status).apply();

							ProfileManager pm = new ProfileManager(ProfileActivity.this);
							pm.updateOptionalInfo(ProfileManager.profilePictureUrl, username, password, null, getContactsCsv(), null);
						} else if (verificationType == 1) {
							final String email = intent.getStringExtra("EMAIL_TO_VERIFY");
							showEmailVerifiedDialog(email);
							emailStatusIcon.setVisibility(View.VISIBLE);
							emailStatusIcon.setImageResource(R.drawable.active_status);
							prefs.edit().putString("emailaddress", email).putInt("emailaddress_status", status).apply();

							ProfileManager pm = new ProfileManager(ProfileActivity.this);
							pm.updateOptionalInfo(ProfileManager.profilePictureUrl, username, password, null, getContactsCsv(), null);
						} else if (verificationType == 2) {
							final String email = intent.getStringExtra("EMAIL_TO_VERIFY");
							showEmailVerifiedDialog(email);
							altEmailStatusIcon.setVisibility(View.VISIBLE);
							altEmailStatusIcon.setImageResource(R.drawable.active_status);
							prefs.edit().putString("emailaddress_alternative", email).putInt("emailaddress_alternative_status", status).apply();

							ProfileManager pm = new ProfileManager(ProfileActivity.this);
							pm.updateOptionalInfo(ProfileManager.profilePictureUrl, username, password, null, getContactsCsv(), null);
						}
					}
				} else if ("FAILED_ACTION".equals(action)) {
					showProfileUpdateFailedDialog();
				}
			}

		};
	/**
	 * Created as the instance is built, before onCreate, so verificationReceiver can log on any
	 * reply.
	 */
	TagLogger logger = new TagLogger("PhoneVerify");

	/**
	 * Raw AsyncTask, so the parameter arrives as an Object[]; fetches the SMS rate off the UI
	 * thread and shows it on the UI thread.
	 */
	final class SmsRateTask extends AsyncTask {

		private SmsRateTask() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// execute(number) on the raw type passes an Object[], not a String[]
			return fetchSmsRate((String) params[0]);
		}

		@Override
		protected void onPostExecute(Object result) {
			String message = (String) result;
			super.onPostExecute(message);
			System.out.println("MyProfileActivityRate GetSmsRatesTask: " + message);

			// A null result, from a request that threw, leaves the text unchanged; a reply after
			// the number was cleared is dropped, and "undefined" shows the not-available string.
			if (message != null) {
				if (numberEdit.getText().length() > 0) {
					if (message.equalsIgnoreCase("undefined")) {
						smsRateText.setText(R.string.rate_not_available);
					} else {
						// the server's "null" is no rate known, as CallRateTask reads it
						smsRateText.setText(message.equals("null") ? "" : message);
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	/**
	 * Shows a progress dialog, runs logout() on a worker thread, then on the UI thread sends the
	 * exit broadcasts, waits 1000 ms, hides the dialog and restarts the app.
	 */
	public final class LogoutTask extends AsyncTask {
		@Override
		protected void onPreExecute() {
			try
			{
				showProgressDialog(getString(R.string.loggingOut));
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		private Boolean performLogout() {
			logout();
			return Boolean.TRUE;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return performLogout();
		}

		@Override
		protected void onPostExecute(Object result) {
			IntentUtil.sendExitSelection(ProfileActivity.this);
			IntentUtil.sendSplashExit(ProfileActivity.this.getApplicationContext());
			try {
				// The sleep holds the UI thread for one second after the exit broadcasts; finally
				// runs the restart even if the sleep is interrupted.
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				hideProgressDialog();
				ExitActivity.restartApp();
			}
		}
	}

}
