// Stand-in for Google Pay (play-services-wallet), a billing service that is not served here.
// It always answers "not ready to pay"; Google Pay is switched off in this build (GOOGLE_PAY is
// false).
package com.google.android.gms.wallet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Carries the outcome of a payment task back to the activity's onActivityResult with the given
 * request code: RESULT_OK with the payment data, or RESULT_ERROR.
 */
public class AutoResolveHelper {

    public static final int RESULT_ERROR = 1;

    private AutoResolveHelper() {
    }

    public static <TResult> void resolveTask(Task<TResult> task, final Activity activity, final int requestCode) {
        task.addOnCompleteListener(new OnCompleteListener<TResult>() {
            @Override
            public void onComplete(Task<TResult> completed) {
                Intent data = new Intent();
                int resultCode = RESULT_ERROR;
                if (completed.isSuccessful() && completed.getResult() instanceof PaymentData) {
                    data.putExtra(PaymentData.EXTRA_PAYMENT_DATA, ((PaymentData) completed.getResult()).toJson());
                    resultCode = Activity.RESULT_OK;
                }

                try {
                    int flags = PendingIntent.FLAG_ONE_SHOT
                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
                    activity.createPendingResult(requestCode, data, flags).send(resultCode);
                } catch (PendingIntent.CanceledException ignored) {
                }
            }
        });
    }
}
