package ru.quarorel.dpsorder;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Patterns;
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
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * Registration by name, phone, e-mail and password. The API key the server gives is kept in
 * Settings with the account, and the screen ends with RESULT_OK.
 */
@EActivity(R.layout.activity_registration)
public class ActivityRegistration extends BaseDPSOrderActivity {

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
    EditText password;

    @Click
    void register() {
        RegistrationRequest request = new RegistrationRequest();
        request.name = name.getText().toString().trim();
        request.email = email.getText().toString().trim();
        request.password = password.getText().toString();
        String phoneText = phone.getText().toString().trim();
        if (TextUtils.isEmpty(request.name) || TextUtils.isEmpty(phoneText)
                || TextUtils.isEmpty(request.email) || TextUtils.isEmpty(request.password)) {
            Utils.showRequiredFieldsToast(this);
            return;
        }
        if (!Utils.isPhone(phoneText)) {
            phone.setError(getString(R.string.wrong_phone_format));
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(request.email).matches()) {
            email.setError(getString(R.string.registration_wrong_email));
            return;
        }
        request.phone = fullPhone(phoneText);
        Utils.hideKeyboard(this);
        Utils.showProgress(this);
        sendRegistration(request);
    }

    @Background
    void sendRegistration(RegistrationRequest request) {
        RegistrationRequestResponse response = RequestManager.getInstance().sendRegistration(request);
        String apiKey = response != null ? response.getApiKey() : null;
        Account account = TextUtils.isEmpty(apiKey) ? null : saveAccount(apiKey, request, promo);
        onRegistration(request, response != null, account);
    }

    /**
     * No answer offers a retry; an answer without an API key tells that registration failed.
     */
    @UiThread
    void onRegistration(final RegistrationRequest request, boolean answered, Account account) {
        Utils.hideProgress();
        if (account != null) {
            userLoggedIn(String.valueOf(account.id));
            setResult(RESULT_OK);
            finish();
        } else if (!answered) {
            Utils.showNetworkErrorRetry(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        Utils.showProgress(ActivityRegistration.this);
                        sendRegistration(request);
                    }
                }
            });
        } else {
            Utils.showInfoMessage(this, getString(R.string.registration_failed));
        }
    }

    /**
     * A typed phone as the server keeps it: "8 (900) 123-45-67" becomes "+79001234567". The phone
     * must have passed Utils.isPhone.
     */
    static String fullPhone(String phone) {
        String digits = phone.replaceAll("\\D", "");
        return Settings.PHONE_PREFIX_RU + digits.substring(digits.length() - 10);
    }

    /**
     * Keeps the API key and the account (as the server tells it, or else as entered) in Settings,
     * so the user is registered and no longer anonymous. Runs off the UI thread.
     */
    static Account saveAccount(String apiKey, RegistrationRequest request, boolean promo) {
        Settings.setApiKey(apiKey);
        Account account = RequestManager.getInstance().getAccount(apiKey);
        if (account == null) {
            account = new Account();
            account.success = true;
            account.phone = request.phone;
            account.first_name = request.name;
        }
        Settings.setAccount(account);
        Settings.setAnonymous(false);
        MainApplication_.getInstance().initFirebasePlayerId();
        Settings.setName(request.name);
        Settings.setPhone(request.phone);
        if (promo) {
            RequestManager.getInstance().getPromotionsForUserFromServer();
        }
        return account;
    }
}
