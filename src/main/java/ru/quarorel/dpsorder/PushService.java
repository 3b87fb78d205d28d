package ru.quarorel.dpsorder;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Map;

/**
 * Receives the server's pushes (Firebase Cloud Messaging) and sends them on as the broadcasts that
 * LifecycleHandler shows over the activity in front. A push's "type" is the broadcast's name after
 * the application id; its other keys are the broadcast's extras, as LifecycleHandler reads them.
 */
public class PushService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Map<String, String> data = message.getData();
        String type = data.get("type");
        if (!Arrays.asList("FEEDBACK.DONE", "FEEDBACK.ORDER", "FEEDBACK.SERVICE", "PROMOTION_INTENT").contains(type)) {
            return;
        }
        Intent intent = new Intent(BuildConfig.APPLICATION_ID + "." + type).putExtra("restaurant_name", data.get("restaurant_name"));
        for (String key : new String[]{"id", "dialogType", "restaurant_number", "promo_action"}) {
            if (data.containsKey(key)) {
                intent.putExtra(key, Integer.parseInt(data.get(key)));
            }
        }
        // No screen open to show the promotion: the app starts and opens it on the main screen.
        if (type.equals("PROMOTION_INTENT") && !LifecycleHandler.isPromotionReceiverRegistered()) {
            SplashActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_NEW_TASK).promoAction(intent.getIntExtra("promo_action", -1)).start();
        } else {
            sendBroadcast(intent);
        }
    }
}
