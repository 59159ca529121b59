package com.dalbevel.kidslauncher.dexprotected.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalbevel.kidslauncher.addons.utils.AddonsData;
import com.dalbevel.kidslauncher.addons.utils.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives an addon's answer (action Constants.answer_data) to the getData request. The extra
 * Constants.params_data holds JSON with the addon's package and its icon names:
 * {"pack": "...", "icons": ["...", ...]}. The answer goes to the one registered listener.
 */
public class AddonsAnswerReceiver extends BroadcastReceiver {

    private static AnswerReceiverListener sListener;

    public static void setAnswerReceiverListener(AnswerReceiverListener listener) {
        sListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String data = intent.getStringExtra(Constants.params_data);
        if (sListener != null && data != null) {
            try {
                JSONObject object = new JSONObject(data);
                JSONArray array = object.getJSONArray("icons");
                String[] icons = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    icons[i] = array.getString(i);
                }
                sListener.onReceive(new AddonsData(object.getString("pack"), icons));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public interface AnswerReceiverListener {
        void onReceive(AddonsData addonsData);
    }
}
