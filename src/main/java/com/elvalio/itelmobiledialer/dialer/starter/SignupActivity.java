/*
 * Runs the sign-up screen. The user enters a phone number or an email address, a code is requested
 * from the background service through local broadcasts, and then a PIN is verified, either typed
 * in or read from an incoming SMS. onSignUp checks the input and shows a confirmation dialog.
 * Confirming posts PhoneSignupRunnable or EmailSignupRunnable, which save the user name in the
 * "DialerPref" preferences and resend "signup" broadcasts on a countdown until signupReceiver
 * reports "sms_ack", then swap to the password page. onActivate, an OTP SMS, or a "pin_received"
 * broadcast posts PinVerificationRunnable, which resends "pinverification" until the receiver
 * reports success or failure. The flags smsAckReceived, signupRequestSent, pinRequested,
 * signupCompleted and serviceStarted, together with the single countDownTimer field, are shared by
 * the listeners, the runnables and the receiver.
 */
package com.elvalio.itelmobiledialer.dialer.starter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ActionMode;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.countrycom.bubbletone.R;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.Task;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvalio.itelmobiledialer.api.ApiUtil;
import com.elvalio.itelmobiledialer.backup.BackupInFirstRunActivity;
import com.elvalio.itelmobiledialer.data.AppPrefs;
import com.elvalio.itelmobiledialer.dialer.OtpListener;
import com.elvalio.itelmobiledialer.dialer.SignUpSMSBroadcastReceiver;
import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;
import com.elvalio.itelmobiledialer.permissions.PermissionCallback;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.registration.NumberRegistrar;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.itelmobiledialer.util.LanguageSettings;
import com.elvalio.itelmobiledialer.util.LocaleContextWrapper;
import com.elvalio.itelmobiledialer.util.MessageDialog;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.TagLogger;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.itelmobiledialer.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class SignupActivity extends AppCompatActivity {
	/**
	 * Waiting dialog opened by the phone and email signup runnables. It is dismissed by the
	 * receiver on "success" or "pin_received", by the OTP listener, or by a timer's onFinish, and
	 * it is set to null after dismissal so later dismiss attempts skip it.
	 */
	ProgressDialog progressDialog;
	/**
	 * Progress dialog shown during PIN verification. It is dismissed on a "success" broadcast, or
	 * when verification ends without one and the invalid-password alert is shown.
	 */
	private ProgressDialog signupProgressDialog;
	/**
	 * Holds only the most recently started timer. Each runnable replaces it, so the cancel calls
	 * in onResume, goBack, onBackPressed and onDestroy reach only the latest countdown.
	 */
	private CountDownTimer countDownTimer;
    /**
     * Cleared when PIN verification starts and set once it ends, either by success or by showing
     * the invalid-password alert. This lets the alert be shown at most once per verification run,
     * whether the tick or onFinish reaches it first.
     */
    private boolean signupCompleted = false;
	/**
	 * Set when PhoneSignupRunnable runs. While it is set, a rerun opens no second waiting dialog
	 * and onResume restarts the phone signup loop. It is cleared by goBack, onBackPressed and a
	 * signup timeout without an ack.
	 */
	private boolean signupRequestSent = false;
	MessageDialog alertHelper;
	SharedPreferences prefs;
	EditText signUpIdField;
	TextView signUpMethodChanger;
	RelativeLayout countrySpinnerContainer;
	TextView countryCodeText;
	private TextView termsText;
	/**
	 * Toggled by signUpMethodChanger. It selects the validation path in onSignUp, the field length
	 * limit (50 characters for email, 20 for phone), and what the password page shows.
	 */
	private boolean emailMode = false;
	LinearLayout inputPage;
	LinearLayout passwordPage;
	TextView phoneNumberText;
	EditText passwordField;
	/**
	 * Read from TelephonyManager once the permission is granted, and passed as the default region
	 * to isPhoneNumberValid. onActivityResult overwrites it with the result's "CountryCode" extra.
	 */
	String simCountryIso;
	/**
	 * True only when the SIM's ISO code matches a CountryCodes entry. Otherwise the permission
	 * callback falls back to the "RU" entry.
	 */
	boolean simCountryFound;
	ImageView curveLeft;
	ImageView curveRight;
	ImageView curveMiddle;
	View spaceTopView;
	View ivrCallButton;
	TextView passwordInstructions;
	Spinner countrySpinner;
	TagLogger phoneLogger = new TagLogger("msgCode");
	/**
	 * In phone mode this is the shown country code plus the typed digits; for example "+7" with
	 * "0123" gives "+7123". In email mode it holds the value returned by
	 * NetworkUtil.emailToUsername for the entered address.
	 */
	String fullNumber;
	/**
	 * True while the verification timer should keep sending. A "failed" or "signup_failed"
	 * broadcast clears it, and the next tick then stops the timer and shows the invalid-password
	 * alert.
	 */
	boolean pinRequested;
	/**
	 * Numbers read from the SIM. The permission callback rewrites them without the SIM country's
	 * calling code and removes duplicates.
	 */
	ArrayList<String> phoneNumbers;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.StartUpScreens);

		setContentView(R.layout.signup_2);
		AppPrefs.setReadyToSendSubscribe(false);
		Intent dialerServiceIntent = new Intent(this, DialerService.class);
		this.startService(dialerServiceIntent);

		spaceTopView = findViewById(R.id.spaceTopForDesign);
		curveLeft = (ImageView) findViewById(R.id.ivDesignCurveLeft);
		curveRight = (ImageView) findViewById(R.id.ivDesignCurveRight);
		curveMiddle = (ImageView) findViewById(R.id.ivDesignCurveMiddle);
		inputPage = (LinearLayout) findViewById(R.id.input_page);
		passwordPage = (LinearLayout) findViewById(R.id.password_page);
		// Only the input page shows at start. A signup timer swaps to the password page after the
		// ack, and back navigation swaps it back.
		passwordPage.setVisibility(View.GONE);
		inputPage.setVisibility(View.VISIBLE);
		phoneNumberText = (TextView) findViewById(R.id.tvNumber);
		passwordField = (EditText) findViewById(R.id.password);

		signUpMethodChanger = (TextView) findViewById(R.id.tvSignUpMethodChanger);
		// The listener uses signUpIdField, countrySpinnerContainer and countryCodeText, which are
		// assigned later in onCreate. This works because a click can only arrive after onCreate
		// has returned.
		signUpMethodChanger.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordField.setText("");
				// Every toggle clears both fields. Email mode hides the country picker and code
				// and switches to email input; phone mode restores them and switches to phone
				// input.
				emailMode = !emailMode;
				if (emailMode) {
					curveLeft.setImageResource(R.drawable.design_white_small_left);
					curveRight.setImageResource(R.drawable.design_white_small_right);
					curveMiddle.setImageResource(R.drawable.design_white_small_middle);
					spaceTopView.setVisibility(View.VISIBLE);
					signUpIdField.setText("");
					countrySpinnerContainer.setVisibility(View.INVISIBLE);
					countryCodeText.setVisibility(View.GONE);
					signUpMethodChanger.setText(getString(R.string.signUpWithPhone));
					signUpIdField.setHint(getString(R.string.yourEmail));
					signUpIdField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
					CountryCodeResolver.detectCountryCode(SignupActivity.this);
				} else {
					curveLeft.setImageResource(R.drawable.design_white_big_left);
					curveRight.setImageResource(R.drawable.design_white_big_right);
					curveMiddle.setImageResource(R.drawable.design_white_big_middle);
					spaceTopView.setVisibility(View.GONE);
					signUpIdField.setText("");
					countrySpinnerContainer.setVisibility(View.VISIBLE);
					countryCodeText.setVisibility(View.VISIBLE);
					signUpMethodChanger.setText(getString(R.string.signUpWithEmail));
					signUpIdField.setHint(getString(R.string.yourPhone));
					signUpIdField.setInputType(InputType.TYPE_CLASS_PHONE);
				}
			}
		});

		termsText = (TextView) findViewById(R.id.text3);
		passwordInstructions = (TextView) findViewById(R.id.tvPasswordInstructions);
		ivrCallButton = findViewById(R.id.bGetIVRCall);

		String textTxt = getString(R.string.signup_text_4);
		String linkTxt = getString(R.string.signup_text_6);
		String clicText = getString(R.string.signup_text_5);
		termsText.setText(Html.fromHtml("<font color=#d2d2d2>" + textTxt + "<br>" + linkTxt + "</font> <font color=#79B1FF><a href=\"http://www.carrier.example/legal\">" + clicText + "</a></font>."));
		// Without LinkMovementMethod the anchor in the HTML text would render but not respond to
		// taps.
		termsText.setMovementMethod(LinkMovementMethod.getInstance());

		countrySpinner = (Spinner) findViewById(R.id.country_spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.simple_spinner_item, CountryCodes.names);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		countrySpinner.setAdapter(adapter);
		// Each selection writes "+" plus that country's calling code into countryCodeText. That
		// text becomes the prefix of fullNumber in onSignUp and is compared against in the text
		// watcher below.
		countrySpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
													View view, int pos, long id) {
						countryCodeText.setText("+" + CountryCodes.codes[pos]);
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				}
		);
		countrySpinnerContainer = (RelativeLayout) findViewById(
				R.id.country_spinner_container
		);

		// Makes the whole container open the spinner's dropdown, not just the spinner itself.
		countrySpinnerContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.e("click ", " perform click");
				countrySpinner.performClick();
			}
		});

		signUpIdField = (EditText) findViewById(R.id.signUpId);
		signUpIdField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable signUpIdFieldField) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// For example, a 21-character phone entry is cut to 20 characters with the cursor
				// at index 19. The setText call re-enters this method with 20 characters, which
				// passes the check.
				int maxSymbols =  (emailMode? 50 : 20);
				if (s.length() > maxSymbols) {
					signUpIdField.setText(s.toString().substring(0, maxSymbols));
					signUpIdField.setSelection(maxSymbols-1);
				}
				String code;
				// A pasted number such as "+7123" with an extracted code of "7" leaves "123" in
				// the field. The spinner moves to the code if it differs, and nothing changes if
				// CountryCodes has no such code. The setText call re-enters the watcher, and since
				// the text no longer starts with "+", it stops there.
				if (s.toString().startsWith("+") && ((code = NetworkUtil.extractCountryCode(s.toString())).length() > 0)) {
					String codeWithPlus = "+" + code;
					String number = s.toString().substring(codeWithPlus.length());
					if (countryCodeText.getText().equals(codeWithPlus)) {
						signUpIdField.setText(number);
					} else {
						int i;
						if ((i = CountryCodes.indexOfCode(code)) >= 0) {
							countrySpinner.setSelection(i, true);
							signUpIdField.setText(number);
						}
					}
				}
			}
		});

		// Blocks long press, and returns false from onCreateActionMode, so no copy or paste menu
		// opens on the field.
		signUpIdField.setLongClickable(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			signUpIdField
					.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
						@Override
						public boolean onCreateActionMode(ActionMode mode,
								Menu menu) {
							return false;
						}

						@Override
						public boolean onPrepareActionMode(ActionMode mode,
								Menu menu) {
							return false;
						}

						@Override
						public boolean onActionItemClicked(ActionMode mode,
								android.view.MenuItem item) {
							return false;
						}

						@Override
						public void onDestroyActionMode(ActionMode mode) {
						}
					});
		}

		// Preferences used to store "username", "phone" and "TEMP_PIN" for the signup and
		// verification steps.
		prefs = getSharedPreferences("DialerPref", MODE_PRIVATE);
		countryCodeText = (TextView) findViewById(R.id.text_country_code);

		// One receiver is registered twice: locally for the signup action, and system-wide for
		// "messageSend". onReceive acts only on the signup action. Both registrations are undone
		// in onDestroy.
		LocalBroadcastManager.getInstance(SignupActivity.this).registerReceiver(signupReceiver , new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
		registerReceiver(signupReceiver, new IntentFilter("messageSend"));

		// The callback reads the SIM country and line numbers. onDenied does nothing, so the
		// spinner keeps its default and no number is prefilled.
		PermissionHelper.PermissionRequester.getInstance(this).request(this, new PermissionCallback() {
			@Override
			public void onGranted() {
				SignupActivity.this.simCountryFound = false;
				// First pass: select the SIM's country in the spinner, or fall back to the "RU"
				// entry when the ISO code is missing or unknown.
				SignupActivity.this.simCountryIso = ((TelephonyManager)SignupActivity.this.getSystemService("phone")).getSimCountryIso();
				SignupActivity.this.phoneNumbers = TelephonyInfo.getInstance(SignupActivity.this).getPhoneNumbers();
				if ((SignupActivity.this.simCountryIso != null) && (SignupActivity.this.simCountryIso.length() != 0)) {
					int cPosition = CountryCodes.indexOfIso(SignupActivity.this.simCountryIso);
					if (cPosition != -1) {
						SignupActivity.this.countrySpinner.setSelection(cPosition);
						SignupActivity.this.countryCodeText.setText("+" + CountryCodes.codes[cPosition]);
						SignupActivity.this.simCountryFound = true;
					}
				}
				if (!SignupActivity.this.simCountryFound) {
					int cPosition = CountryCodes.indexOfIso("RU");
					if (cPosition != -1) {
						SignupActivity.this.countrySpinner.setSelection(cPosition);
						SignupActivity.this.countryCodeText.setText("+" + CountryCodes.codes[cPosition]);
					}
				}
				// Second pass: the list is reset to empty, so if the SIM country is not found, no
				// number is offered. Otherwise each number loses a leading "+" and the calling
				// code. For example, with ccString "7", "+7123456" becomes "123456". A number
				// without that code keeps its original text, "+" included. The HashSet removes
				// duplicates and does not keep the list order.
				SignupActivity.this.phoneNumbers = new ArrayList();
				SignupActivity.this.simCountryIso = ((TelephonyManager) SignupActivity.this.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
				int index = CountryCodes.indexOfIso(SignupActivity.this.simCountryIso);
				if (index != -1) {
					String ccString = CountryCodes.codes[index];
					SignupActivity.this.phoneNumbers = TelephonyInfo.getInstance(SignupActivity.this).getPhoneNumbers();
					if (SignupActivity.this.phoneNumbers != null) {
						// Strip the SIM country's calling code from each number and drop duplicates
						for (int i = 0; i < SignupActivity.this.phoneNumbers.size(); i++) {
							String phone = (String) SignupActivity.this.phoneNumbers.get(i);
							if (phone.startsWith("+"))
								phone = phone.substring(1);
							if (phone.startsWith(ccString)) {
								phone = phone.substring(ccString.length());
								SignupActivity.this.phoneNumbers.set(i, phone);
							}
						}
						Set<String> set = new HashSet<>(SignupActivity.this.phoneNumbers);
						SignupActivity.this.phoneNumbers.clear();
						SignupActivity.this.phoneNumbers.addAll(set);
					}
				}
				// A single number is prefilled directly. For several, an empty entry is put first
				// and the list goes to ConfirmDialogue with request code 0, and the picked number
				// comes back through onActivityResult.
				if ((SignupActivity.this.phoneNumbers != null) && (SignupActivity.this.phoneNumbers.size() == 1)) {
					SignupActivity.this.signUpIdField.setText((CharSequence)SignupActivity.this.phoneNumbers.get(0));
				}
				else
				if ((SignupActivity.this.phoneNumbers != null) && (SignupActivity.this.phoneNumbers.size() > 1)) {
					Bundle listOfNumbers = new Bundle();
					SignupActivity.this.phoneNumbers.add(0, "");
					listOfNumbers.putSerializable("PhoneList", SignupActivity.this.phoneNumbers);
					Intent confirmationDialogue = new Intent(SignupActivity.this, ConfirmDialogue.class);
					confirmationDialogue.putExtra("Action", "PickFromMultipleContactsForMultipleLineNumbers");
					confirmationDialogue.putExtra("ListOfNumbers", listOfNumbers);
					SignupActivity.this.startActivityForResult(confirmationDialogue, 0);
				}
			}

			@Override
			public void onDenied() {

			}
		});

		Display display = getWindowManager().getDefaultDisplay();
		int screenHeight;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			screenHeight = size.y;
		} else {
			screenHeight = display.getHeight();
		}
		// Screens shorter than 480 pixels lose the info bar to make room.
		if (screenHeight < 480)
			findViewById(R.id.infobar).setVisibility(View.GONE);

		alertHelper = new MessageDialog(this);

		// Sends a broadcast carrying a "restart_sip_provider" extra on the dialer GUI action.
		sendDialerRestart();

		// Both retriever listeners are empty. Incoming codes arrive through the OtpListener set on
		// SignUpSMSBroadcastReceiver below.
		SmsRetrieverClient client = SmsRetriever.getClient(this);

		Task<Void> retrieverTask = client.startSmsRetriever();

		retrieverTask.addOnSuccessListener(SignupActivity::onSmsRetrievalSucceeded);

		retrieverTask.addOnFailureListener(SignupActivity::onSmsRetrievalFailed);

		SignUpSMSBroadcastReceiver.setOtpListener(new OtpListener() {
			@Override
			public void onOtpReceived(String smsMessage) {
				// The code is the run of digits right after the first colon
				try {
					// For example, "Code: 4821 sent" splits to " 4821 sent", is trimmed, and gives
					// "4821". A message without a colon throws on afSplit[1], and the outer catch
					// then does nothing. Text after the colon that starts with a non-digit gives
					// an empty PIN.
					String[] afSplit = smsMessage.split(":");
					String substr = afSplit[1].trim();
					StringBuilder part = new StringBuilder();
					for (int i = 0; i < substr.length(); i++) {
						char c = substr.charAt(i);
						if (c >= '0' && c <= '9') {
							part.append(c);
						} else {
							break;
						}
					}
					String smsPart = part.toString();
					passwordField.setText(smsPart);
					// commit writes synchronously, so TEMP_PIN is stored before the posted
					// verification runnable runs.
					prefs.edit().putString("TEMP_PIN", smsPart).commit();

					Handler h = new Handler();
					h.post(new PinVerificationRunnable());
					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onOtpFailed() {
				Log.e("SignupActivity", "OTP retrieving failed");
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();

		// A synthetic ACTION_DOWN at (0,0), with an event time 100 ms after its down time, is sent
		// to the terms text on every resume.
		MotionEvent motionEvent = MotionEvent.obtain(
				SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_DOWN, 0, 0, 0
		);
		termsText.dispatchTouchEvent(motionEvent);

		// After a phone request was sent, resuming restarts the signup loop. The running timer is
		// cancelled only if no ack has arrived. The new PhoneSignupRunnable replaces
		// countDownTimer and, because signupRequestSent is already set, opens no second waiting
		// dialog.
		if(signupRequestSent){
			if (!smsAckReceived && countDownTimer != null) {
				countDownTimer.cancel();
			}
			Handler h = new Handler();
			h.post(new PhoneSignupRunnable());
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling first keeps a pending tick from touching views or sending broadcasts once the
		// activity is gone.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		LocalBroadcastManager.getInstance(SignupActivity.this).unregisterReceiver(signupReceiver);
		unregisterReceiver(signupReceiver);
		super.onDestroy();
	}

	/**
	 * Set by an "sms_ack" broadcast and read by each signup tick to stop resending and show the
	 * password page. onResend, goBack and onBackPressed clear it.
	 */
	private volatile boolean smsAckReceived = false;

	private BroadcastReceiver signupReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts received through the "messageSend" registration fall through here
			// untouched.
			if (intent.getAction().equals("com.elvalio.itelmobiledialer.signupintent")) {
				phoneLogger.log("Msg_RECEIVED");
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					// The "requesttype" extra selects success, sms_ack, pin_received or failed.
					// When it is absent, a "signup_failed" extra may carry an error message to
					// show.
					String req = bundle.getString("requesttype");

					if (req != null) {
						if (req.equalsIgnoreCase("success")) {
							try {
								if (progressDialog != null) {
									progressDialog.dismiss();
									progressDialog = null;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							try {
								if (signupProgressDialog != null) {
									signupProgressDialog.dismiss();
									signupProgressDialog = null;
								}
							} catch (Exception e) {
							}
							// The PIN check goes out more than once and each gets its answer: the
							// first success (serviceStarted) is the one that opens the next screen.
							if (SignupActivity.this.serviceStarted) return;
							ToastUtil.showToast(AppContextHolder.context.getString(R.string.signup_success));
							// Setting signupCompleted keeps the verification timer's onFinish from
							// showing the invalid-password alert. finish() then leads to
							// onDestroy, which cancels that timer.
							signupCompleted = true;
							if (!SignupActivity.this.serviceStarted) {
								// Registration, API setup and the move to BackupInFirstRunActivity
								// happen only on the first success, since serviceStarted returns
								// early for later ones.
								NumberRegistrar.register();
								SignupActivity.this.serviceStarted = true;
							}
							ApiUtil.configureApi(DialerService.instance);
							startActivity(new Intent(SignupActivity.this, BackupInFirstRunActivity.class));
							finish();
						} else if (req.equalsIgnoreCase("sms_ack")) {
							// Only the flag changes here. The running signup timer acts on it at
							// its next tick, up to 3 seconds later.
							smsAckReceived = true;
						} else if (req.equalsIgnoreCase("pin_received")) {
							// Starts verification the same way onActivate does, but without
							// rewriting TEMP_PIN.
							Handler h = new Handler();
							h.post(new PinVerificationRunnable());

							try {
								if (progressDialog != null) {
									progressDialog.dismiss();
									progressDialog = null;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						} else if (req.equalsIgnoreCase("failed")) {
							// Clearing pinRequested makes the next verification tick stop and show
							// the invalid-password alert. Clearing signupCompleted makes sure that
							// alert is not suppressed.
							pinRequested = false;
							signupCompleted = false;
						}
					} else {
						// Without a request type, a "signup_failed" extra stops verification
						// resending and shows its message as a long toast when it is not empty.
						if (bundle.containsKey("signup_failed")) {
							pinRequested = false;
							String errorMsge = bundle.getString("signup_failed");
							if (!TextUtils.isEmpty(errorMsge)) {
								Toast.makeText(SignupActivity.this, errorMsge, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}

	};

	/**
	 * Email path: require a non-empty, valid address, then confirm it in a dialog. On "yes", the
	 * network is checked again, fullNumber becomes the converted username, the password field is
	 * cleared, and EmailSignupRunnable is posted.
	 */
	public void onSignUp(final View bVal) {
		if (emailMode) {
			final String input = signUpIdField.getText().toString();
			if (TextUtils.isEmpty(input)) {
				alertHelper.showMessage(getString(R.string.pleaseEnterAEmailId));
				return;
			}
			if (!NetworkUtil.isValidEmail(input)) {
				alertHelper.showMessage(getString(R.string.pleaseEnterAValidEmail));
				return;
			}

			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = dialog.getWindow();
			if (window != null) {
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}

			dialog.setContentView(R.layout.dialog_signup_blue);
			TextView dialogTitle = (TextView)dialog.findViewById(R.id.tvTitle);
			TextView confirmationMessage = (TextView)dialog.findViewById(R.id.tvConfirmationText);
			dialogTitle.setText(getString(R.string.checkYourEmail));
			confirmationMessage.setText(getString(R.string.weWillSendCodeInEmail));


			dialog.setCancelable(true);

			View btnYes = (View) dialog.findViewById(R.id.dialog_yes_btn);
			View btnNo = (View) dialog.findViewById(R.id.dialog_no_btn);
			((TextView) dialog.findViewById(R.id.signup_number)).setText(input);

			btnYes.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					if (!NetworkUtil.isNetworkAvailable(SignupActivity.this)) {
						alertHelper.showMessage(getString(R.string.network_dialog_content));
						return;
					}
					fullNumber = NetworkUtil.emailToUsername(input);
					passwordField.setText("");
					Handler h = new Handler();
					h.post(new EmailSignupRunnable());
					if (dialog != null)
						dialog.dismiss();
				}
			}
			);

			btnNo.setOnClickListener(new Button.OnClickListener() {
										 public void onClick(View view) {
											 if (dialog != null)
												 dialog.dismiss();
										 }
									 }
			);
			dialog.show();
		} else {
			// Only one leading zero is dropped. With "+7", "0123" gives "+7123", while "00123"
			// gives "+70123".
			String input = signUpIdField.getText().toString();
			if (input.length() > 0) {
				if (input.charAt(0) == '0') {
					input = input.substring(1);
				}
			}
			fullNumber = countryCodeText.getText().toString() + input;

			if (signUpIdField.getText().length() == 0) {
				alertHelper.showMessage(getString(R.string.empty_number_alert));
				return;
			}

			// When SMS signup is required, validation and the network check are skipped and dialog
			// 5 is shown. removeDialog forces onCreateDialog to build it again.
			if (SIPProvider.smsSignupRequired) {
				removeDialog(5);
				showDialog(5);
			} else {
				// Checks validity and the network, then asks for confirmation with the full number
				// shown. "Yes" checks the network once more, because time may have passed, before
				// posting PhoneSignupRunnable.
				if (!isPhoneNumberValid(fullNumber, simCountryIso)) {
					alertHelper.showMessage(getString(R.string.phone_number_is_not_valid));
					return;
				}

				if (!NetworkUtil.isNetworkAvailable(this)) {
					alertHelper.showMessage(getString(R.string.network_dialog_content));
					return;
				}
				// The final copy lets the "yes" listener restore the number confirmed in the
				// dialog, even if fullNumber has changed since.
				final String number = fullNumber;
				final Dialog dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.setContentView(R.layout.dialog_signup_blue);
				dialog.setCancelable(true);

				View btnYes = (View) dialog.findViewById(R.id.dialog_yes_btn);
				View btnNo = (View) dialog.findViewById(R.id.dialog_no_btn);
				((TextView) dialog.findViewById(R.id.signup_number)).setText(fullNumber);

				btnYes.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View view) {
						if (!NetworkUtil.isNetworkAvailable(SignupActivity.this)) {
							alertHelper.showMessage(getString(R.string.network_dialog_content));
							return;
						}
						fullNumber = number;
						Handler h = new Handler();
						h.post(new PhoneSignupRunnable());
						if (dialog != null)
							dialog.dismiss();
					}
				}
				);

				btnNo.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View view) {
						if (dialog != null)
							dialog.dismiss();
					}
				}
				);
				dialog.show();
			}
		}
	}

	/**
	 * A "+" is added when missing, and simCountryIso is used upper-cased as the default region.
	 * Any parse exception returns false.
	 */
	private static boolean isPhoneNumberValid(String phoneNumber, String simCountryIso) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber numberProto;
		try {
			if (!phoneNumber.startsWith("+")) {
				phoneNumber = "+" + phoneNumber;
			}
			// A "+" is always present at this point, so libphonenumber takes the country from the
			// calling code in the digits rather than from the region argument.
			numberProto = phoneUtil.parse(phoneNumber, simCountryIso != null ? simCountryIso.toUpperCase(Locale.ROOT) : null);
		} catch (Exception e) {
			System.err.println("NumberParseException was thrown: " + e.toString());
			return false;
		}
		// A number that parses can still fail here, for example when its length or prefix does not
		// fit the numbering plan of the parsed country.
		return phoneUtil.isValidNumber(numberProto);
	}

	/**
	 * Clears the ack flag and the input so a later signup loop resends its request. The running
	 * timer is not cancelled.
	 */
	public void onResend(View bVal) {
		smsAckReceived = false;
		signUpIdField.setText("");
	}

	/**
	 * The "I have an account" link: the chooser between logging in and signing up.
	 */
	public void onLogin(View bVal) {
		startActivity(new Intent(this, StartUpActivity.class));
	}

	/**
	 * removeDialog forces dialog 1 to be rebuilt, so its message formats the current fullNumber
	 * instead of a cached one.
	 */
	public void onVoice(View bVal) {
		removeDialog(1);
		showDialog(1);
	}

	/**
	 * Guards the one-time registration and navigation in the receiver's success branch against
	 * repeated success broadcasts.
	 */
	boolean serviceStarted = false;

	/**
	 * Requires a non-empty password and a network connection. It then stores the entry as TEMP_PIN
	 * with a synchronous commit and posts the verification runnable.
	 */
	public void onActivate(View bVal) {
		if (passwordField.getText().length() == 0) {
			alertHelper.showMessage(getString(R.string.empty_password_alert));
			return;
		}

		if (!NetworkUtil.isNetworkAvailable(this)) {
			MessageDialog alertHelper = new MessageDialog(this);
			alertHelper.showMessage(this.getString(R.string.network_dialog_content));
			return;
		}
		prefs.edit().putString("TEMP_PIN", passwordField.getText().toString()).commit();
		Handler h = new Handler();
		h.post(new PinVerificationRunnable());
	}

	/**
	 * A result from the multi-number picker sets both fullNumber and the field. The TextWatcher
	 * may then split off a "+" prefix. Other results carry a country code, and it is shown only
	 * for request code 100 with RESULT_OK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A result with no data is ignored, such as the picker being closed without a choice.
		if (intent == null) {
			return;
		}
		if (intent.hasExtra("Return Action")) {
			if(intent.getStringExtra("Return Action").equals("PickFromMultipleContactsForMultipleLineNumbers")){
				fullNumber = intent.getStringExtra("NumberPicked");
				signUpIdField.setText(fullNumber);
				return;
			}
		}
		simCountryIso = intent.getStringExtra("CountryCode");
		int i = CountryCodes.indexOfCode(simCountryIso);
		Drawable flag = getResources().getDrawable(CountryCodes.flags[i]);
		flag.setBounds(0, 0, 60, 40);
		if ((requestCode == 100) && (resultCode == RESULT_OK)) {
			countryCodeText.setText(intent.getStringExtra("CountryCode"));
		}

	}

	/**
	 * Intentionally empty; failures of the SMS retriever change nothing on this screen.
	 */
	private static void onSmsRetrievalFailed(Exception e) {
	}

	private static void onSmsRetrievalSucceeded(Void aVoid) {

	}

	/**
	 * Builds the dialogs shown through showDialog: 1 confirms an IVR call, 3 confirms exit, 4
	 * confirms an SMS code request, and 5 sends an SMS before signup. Any other id returns null.
	 * Each case returns, so none falls through.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:

			return new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher)
					.setTitle(R.string.continue_button)
					.setMessage(String.format(getString(R.string.signup_message_send_pass_by_ivr), fullNumber, getString(R.string.app_name)))
					.setPositiveButton(R.string.ok_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Sent on the same local action the signup and verification
									// loops use, with "voicecall" as the request type. "Cancel"
									// clears the input field.
									Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
									intent.putExtra("requesttype", "voicecall");

									LocalBroadcastManager.getInstance(SignupActivity.this).sendBroadcast(intent);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									signUpIdField.setText("");
								}
							}).create();

		case 3:
			return new AlertDialog.Builder(this)
					.setIcon(R.mipmap.ic_launcher)
					.setMessage(R.string.exit_confirmation)
					.setTitle(R.string.exit_title)
					.setPositiveButton(R.string.yes_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).setNegativeButton(R.string.no_button, null)
					.create();

		case 4:
			// Dialog 4's "OK" posts the phone signup loop. "Cancel" clears the field and dismisses
			// the dialog.
			return new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher)
					.setTitle(R.string.continue_button)
					.setMessage(String.format(getString(R.string.signup_message_send_pass_by_sms), getString(R.string.app_name), fullNumber))
					.setPositiveButton(R.string.ok_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Handler h = new Handler();
									h.post(new PhoneSignupRunnable());
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									signUpIdField.setText("");
									dismissDialog(4);
								}
							}).create();

		case 5:
			// Dialog 5's "OK" sends an SMS whose text is "IMEI:" followed by NetworkUtil.getImei.
			// Only if sending does not throw is the phone signup loop posted; otherwise a failure
			// toast is shown and nothing else happens.
			return new AlertDialog.Builder(this)
					.setIcon(R.mipmap.ic_launcher)
					.setTitle(R.string.continue_button)
					.setMessage(R.string.signup_message_want_to_send_sms)
					.setPositiveButton(R.string.ok_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Handler h = new Handler();
									h.post(new Runnable() {
										@Override
										public void run() {
											String sentMessage = "";
											String imei = "IMEI:" + NetworkUtil.getImei(SignupActivity.this);
											sentMessage = imei;
											try {
												SmsManager smsManager = SmsManager
														.getDefault();
												smsManager.sendTextMessage(
														"01700000000", null,
														sentMessage, null, null);
												ToastUtil.showToast(AppContextHolder.context.getString(R.string.sms_sent));
												Handler h = new Handler();
												h.post(new PhoneSignupRunnable());
											} catch (Exception ex) {
												ToastUtil.showToast(AppContextHolder.context.getString(R.string.sms_failed_try_again));
												ex.printStackTrace();
											}
										}
									});

								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									signUpIdField.setText("");
									dismissDialog(5);
								}
							}).create();
		}
		return null;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e("starting on ", "resume ");
	}


	/**
	 * Matches onBackPressed except that the password field is kept. The flags are reset and the
	 * timer is cancelled even when the user then declines to exit.
	 */
	public void goBack(View caller) {
		if (inputPage.getVisibility() == View.VISIBLE) {
			showExitConfirmation();
		} else {
			passwordPage.setVisibility(View.GONE);
			inputPage.setVisibility(View.VISIBLE);
		}
		signupRequestSent = false;
		smsAckReceived = false;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}

	/**
	 * Runs PIN verification. It sends one pinverification broadcast at once, then one every 2 s
	 * for 20 s while it is unanswered. Only a "success" broadcast ends the flow well. A "failed" broadcast clears
	 * pinRequested, and the next tick turns that into an invalid-password alert.
	 */
	final class PinVerificationRunnable implements Runnable {

		public void run() {
			// Re-arms both flags, so a new run after an earlier failure sends again and can show
			// its alert once more.
			pinRequested = true;
			signupCompleted = false;
			Log.d("Signup", "OnActivateRunnable");
			// Each run creates a new dialog and overwrites the field, so only the newest dialog
			// can be dismissed through it.
			signupProgressDialog = new ProgressDialog(
					SignupActivity.this, R.style.ProgressDialog);
			signupProgressDialog.setMessage(getString(R.string.singup_in_progress));
			signupProgressDialog.setIndeterminate(true);
			signupProgressDialog.setCancelable(true);
			signupProgressDialog.show();

			countDownTimer = new CountDownTimer(20000, 2000) {
				@Override
				public void onTick(long millisUntilFinished) {
					if (pinRequested) {
						Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
						intent.putExtra("requesttype", "pinverification");
						LocalBroadcastManager.getInstance(SignupActivity.this).sendBroadcast(intent);
						Log.d("Signup", "Sending intent mesage to Service for pinverification");
					} else {
						// Cancelling inside onTick stops further ticks and onFinish.
						// signupCompleted still guards the alert in case both paths are reached.
						countDownTimer.cancel();
						if (!signupCompleted) {
							try {
								if (signupProgressDialog != null) {
									signupProgressDialog.dismiss();
									signupProgressDialog = null;
								}
							} catch (Exception e) {

							}
							signupCompleted = true;
							alertHelper.showMessage(getString(R.string.invalid_password));
						}
					}
				}

				@Override
				public void onFinish() {
					// After 20 seconds with no success or failure reply, the run is treated as a
					// wrong PIN.
					if (!signupCompleted) {
						try {
							if (signupProgressDialog != null) {
								signupProgressDialog.dismiss();
								signupProgressDialog = null;
							}
						} catch (Exception e) {
						}
						signupCompleted = true;
						alertHelper.showMessage(getString(R.string.invalid_password));
					}
				}
			};
			// the timer's first tick, at once, sends the first check
			countDownTimer.start();
		}
	}

	/**
	 * Phone signup loop: saves the number, shows the waiting dialog on the first request, and
	 * resends "signup" every 3 seconds for 30 seconds until the ack flag is set, which shows the
	 * password page.
	 */
	final class PhoneSignupRunnable implements Runnable {

		public void run() {
			// Digits only: "+7 123-45" is stored as "712345", under both "username" and "phone".
			prefs.edit().putString("username", fullNumber.replaceAll("\\D", ""))
					.putString("phone", fullNumber.replaceAll("\\D", ""))
					.commit();
			if (!signupRequestSent) {
				progressDialog = new ProgressDialog(SignupActivity.this, R.style.ProgressDialog);
				progressDialog.setMessage(getString(R.string.waiting_for_sms));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				progressDialog.show();
			}
			signupRequestSent = true;
			// This tick does not cancel the timer after the ack, unlike the email loop. Later
			// ticks repeat the page switch, and onFinish still runs at 30 seconds and dismisses
			// the waiting dialog.
			countDownTimer = new CountDownTimer(30000, 3000) {
				@Override
				public void onTick(long millisUntilFinished) {
					if (!smsAckReceived) {
						Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
						intent.putExtra("requesttype", "signup");
						LocalBroadcastManager.getInstance(SignupActivity.this).sendBroadcast(intent);
					} else {
						inputPage.setVisibility(View.GONE);
						passwordPage.setVisibility(View.VISIBLE);
						if (emailMode) {
							ivrCallButton.setVisibility(View.GONE);
							passwordInstructions.setVisibility(View.GONE);
							phoneNumberText.setText(NetworkUtil.usernameToEmail(fullNumber));
							phoneNumberText.setSelected(true);
						} else {
							ivrCallButton.setVisibility(View.VISIBLE);
							passwordInstructions.setVisibility(View.VISIBLE);
							phoneNumberText.setText(fullNumber);
							phoneNumberText.setSelected(true);
						}
					}
				}

				@Override
				public void onFinish() {
					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// With no ack, the flag is cleared so a retry opens a fresh waiting dialog,
					// and a failure alert is shown. With an ack, the flag stays set, so onResume
					// restarts the loop.
					if (!smsAckReceived) {
						try {
							signupRequestSent = false;
							new AlertDialog.Builder(SignupActivity.this)
									.setIcon(R.mipmap.ic_launcher)
									.setTitle(R.string.signup_failed)
									.setMessage(R.string.signup_failed_new)
									.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											if(dialog != null)
												dialog.dismiss();
										}
									}).show();
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						signupRequestSent = true;
					}
				}
			};
			countDownTimer.start();
		}
	}

	/**
	 * Only the extra's key carries meaning here, since its value is empty. The method is
	 * synchronized on the activity.
	 */
	private synchronized void sendDialerRestart() {

		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("restart_sip_provider", "");
		LocalBroadcastManager.getInstance(SignupActivity.this).sendBroadcast(intent);
	}

	TagLogger emailLogger = new TagLogger("EmailSignUp");

	/**
	 * Email signup loop: stores the converted username with an empty phone and always opens a
	 * waiting dialog. It never sets signupRequestSent, so onResume does not restart it. On the ack
	 * tick it hides the dialog, shows the password page and cancels itself.
	 */
	final class EmailSignupRunnable implements Runnable {

		public void run() {
			prefs.edit().putString("username", NetworkUtil.emailToUsername(fullNumber))
					.putString("phone", "")
					.commit();
			emailLogger.log("Email = " + fullNumber);
			try {
				progressDialog = new ProgressDialog(SignupActivity.this, R.style.ProgressDialog);
				progressDialog.setMessage(getString(R.string.please_wait));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

			countDownTimer = new CountDownTimer(30000, 3000) {
				@Override
				public void onTick(long millisUntilFinished) {
					emailLogger.log("tick smsAckReceived = " + smsAckReceived);
					if (!smsAckReceived) {
						Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
						intent.putExtra("requesttype", "signup");
						LocalBroadcastManager.getInstance(SignupActivity.this).sendBroadcast(intent);
					} else {
						if (progressDialog != null) {
							if (progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						}
						inputPage.setVisibility(View.GONE);
						passwordPage.setVisibility(View.VISIBLE);
						if (emailMode) {
							ivrCallButton.setVisibility(View.GONE);
							passwordInstructions.setVisibility(View.GONE);
							phoneNumberText.setText(NetworkUtil.usernameToEmail(fullNumber));
							phoneNumberText.setSelected(true);
						} else {
							ivrCallButton.setVisibility(View.VISIBLE);
							passwordInstructions.setVisibility(View.VISIBLE);
							phoneNumberText.setText(fullNumber);
							phoneNumberText.setSelected(true);
						}
						// Cancelling here means onFinish runs only when no tick saw the ack.
						cancel();
					}
				}

				@Override
				public void onFinish() {
					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!smsAckReceived) {
						try {
							signupRequestSent = false;
							new AlertDialog.Builder(SignupActivity.this)
									.setIcon(R.mipmap.ic_launcher)
									.setTitle(R.string.signup_failed)
									.setMessage(R.string.signup_failed_new)
									.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											if(dialog != null)
												dialog.dismiss();
										}
									}).show();
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						// This is reached with an ack only when the ack arrived after the last
						// tick had already run.
						signupCompleted = true;
					}
				}
			};
			countDownTimer.start();
		}
	}

	/**
	 * super is not called, so back never closes the screen directly. The password page returns to
	 * the input page, and the input page asks before exiting. The flags and timer are reset and
	 * the password is cleared.
	 */
	@Override
	public void onBackPressed() {
		if (inputPage.getVisibility() == View.VISIBLE) {
			showExitConfirmation();
		} else {
			passwordPage.setVisibility(View.GONE);
			inputPage.setVisibility(View.VISIBLE);
		}
		signupRequestSent = false;
		smsAckReceived = false;
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		passwordField.setText("");
	}


	/**
	 * Builds a new dialog on each call, with the same content as dialog id 3, without the
	 * showDialog cache.
	 */
	private void showExitConfirmation() {
		new AlertDialog.Builder(SignupActivity.this).setIcon(R.mipmap.ic_launcher)
				.setMessage(R.string.exit_confirmation).setTitle(R.string.exit_title)
				.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).setNegativeButton(R.string.no_button, null)
				.show();
	}

	@Override
	public void attachBaseContext(Context base) {
		// On API 24 and later, the base context is wrapped with the stored language code before
		// being attached; earlier versions attach it unchanged.
		String storedCode = LanguageSettings.getLanguage();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			base = LocaleContextWrapper.wrap(base, storedCode);
			super.attachBaseContext(base);
		} else {
			super.attachBaseContext(base);
		}
	}
}
