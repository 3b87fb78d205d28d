/*
 * Two steps share the request field. get_code checks the input and sendPhone asks the server, in
 * the background, to text a code. onPhoneSent keeps the entered data and shows the code field once
 * the server has answered. confirm needs that kept request and a typed code. sendCode then
 * verifies the code and registers off the UI thread, and onCodeSent either ends with RESULT_OK or
 * tells why it did not. The phone format and the saving of the account reuse
 * ActivityRegistration's static helpers, so both registration screens store the user the same way.
 */
package ru.quarorel.dpsorder;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.RegistrationRequest;
import ru.quarorel.dpsorder.server.model.RegistrationRequestResponse;
import ru.quarorel.dpsorder.server.model.VerifyPhoneResponse;
import ru.quarorel.dpsorder.server.model.VerifySmsResponse;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * Registration confirmed by an SMS code: the name, phone and optional e-mail are entered, a code
 * is sent to the phone, and the code typed back registers the user. The API key is kept in
 * Settings with the account, and the screen ends with RESULT_OK.
 */
@EActivity(R.layout.activity_sms_registration)
public class ActivitySMSRegistration extends BaseDPSOrderActivity {

    /**
     * Started from a promotion page: the user's promotions are reloaded once registered.
     */
    @Extra
    boolean promo;

    @ViewById
    EditText name;
    @ViewById
    EditText phone;
    @ViewById
    EditText email;
    @ViewById
    View code_container;
    @ViewById
    EditText sms_code;

    /**
     * What was entered when the code was asked for; null until then.
     */
    private RegistrationRequest request;

    @Click
    void get_code() {
        RegistrationRequest entered = new RegistrationRequest();
        entered.name = name.getText().toString().trim();
        String emailText = email.getText().toString().trim();
        // An empty e-mail becomes null, which makes it optional: the format check below skips
        // null.
        entered.email = TextUtils.isEmpty(emailText) ? null : emailText;
        String phoneText = phone.getText().toString().trim();
        if (TextUtils.isEmpty(entered.name) || TextUtils.isEmpty(phoneText)) {
            Utils.showRequiredFieldsToast(this);
            return;
        }
        if (!Utils.isPhone(phoneText)) {
            phone.setError(getString(R.string.wrong_phone_format));
            return;
        }
        if (entered.email != null && !Patterns.EMAIL_ADDRESS.matcher(entered.email).matches()) {
            email.setError(getString(R.string.registration_wrong_email));
            return;
        }
        // The normalised phone is the number texted here and later given to the verify and
        // register calls, so all three server calls get the same number.
        entered.phone = ActivityRegistration.fullPhone(phoneText);
        Utils.hideKeyboard(this);
        Utils.showProgress(this);
        sendPhone(entered);
    }

    @Background
    void sendPhone(RegistrationRequest entered) {
        VerifyPhoneResponse response = RequestManager.getInstance().sendVerificationPhone(entered.phone);
        // Only a null response counts as a failure; any answer opens the code step.
        onPhoneSent(entered, response != null);
    }

    @UiThread
    void onPhoneSent(final RegistrationRequest entered, boolean sent) {
        Utils.hideProgress();
        if (sent) {
            // The kept request is a snapshot. If the name or phone is edited afterwards, confirm
            // still sends the old values until get_code is pressed again.
            request = entered;
            code_container.setVisibility(View.VISIBLE);
            sms_code.requestFocus();
        } else {
            Utils.showNetworkErrorRetry(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        Utils.showProgress(ActivitySMSRegistration.this);
                        // The retry sends the same entered object, so what the user typed is not
                        // read again.
                        sendPhone(entered);
                    }
                }
            });
        }
    }

    @Click
    void confirm() {
        String code = sms_code.getText().toString().trim();
        // A null request means no code has been sent yet, and that case gets the same toast as an
        // empty code.
        if (request == null || TextUtils.isEmpty(code)) {
            Utils.showRequiredFieldsToast(this);
            return;
        }
        Utils.hideKeyboard(this);
        Utils.showProgress(this);
        sendCode(request, code);
    }

    /**
     * The code is checked first; a confirmed code then registers the user. The API key comes with
     * the registration, or else with the confirmation.
     */
    @Background
    void sendCode(RegistrationRequest entered, String code) {
        VerifySmsResponse verified = RequestManager.getInstance().sendVerificationSms(entered.phone, code);
        // A null verification reaches onCodeSent with confirmed false, which shows the wrong-code
        // message. This includes a network failure.
        if (verified == null) {
            onCodeSent(false, null);
            return;
        }
        RegistrationRequestResponse registered = RequestManager.getInstance().sendRegistrationSMS(entered, code);
        String apiKey = registered != null ? registered.getApiKey() : null;
        // If the registration answer has no key, the key from the code confirmation is used
        // instead.
        if (TextUtils.isEmpty(apiKey)) {
            apiKey = verified.getApiKey();
        }
        // saveAccount makes its own server calls, so it runs here on the background thread.
        Account account = TextUtils.isEmpty(apiKey) ? null : ActivityRegistration.saveAccount(apiKey, entered, promo);
        onCodeSent(true, account);
    }

    @UiThread
    void onCodeSent(boolean confirmed, Account account) {
        Utils.hideProgress();
        if (account != null) {
            userLoggedIn(String.valueOf(account.id));
            setResult(RESULT_OK);
            finish();
        } else {
            // If confirmed is true but account is null, the code was accepted but neither answer
            // held an API key.
            Utils.showInfoMessage(this, getString(confirmed ? R.string.registration_failed : R.string.registration_wrong_code));
        }
    }
}
