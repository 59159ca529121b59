/*
 * Keeps the PIN, secret answer, e-mail and last restore time in memory. They are loaded from a
 * private preferences file named PinCodePreferences and written back only by save. reset rereads
 * the file into the fields, dropping unsaved changes. generateNewPinCode draws a random four-digit
 * PIN and saves all fields at once.
 */
package com.dalbevel.kidslauncher.dexprotected.pincode;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class PinCodePreferences {
    /**
     * One editor is kept for the object's lifetime and reused by every save.
     */
    private SharedPreferences.Editor prefsEditor;

    private static final String KEY_PREFS_RESTORE_TIME = "restore_time";
    public static final String KEY_PREFS_SECRET_ANSWER = "secret_answer";
    public static final String KEY_PREFS_PIN_CODE = "pin_code";
    public static final String KEY_PREFS_EMAIL = "email";
    private static final String APP_SHARED_PREFS = "PinCodePreferences";
    /**
     * Shared by all instances for drawing new PINs.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private String email;
    private String pinCode;
    private String secretAnswer;
    private Long restoreTime;



    public PinCodePreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        this.prefsEditor = prefs.edit();
        reset(context);
    }

    public void reset(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        // Missing keys read as empty strings, and a missing restore time reads as zero.
        setPinCode(prefs.getString(KEY_PREFS_PIN_CODE, ""));
        setSecretAnswer(prefs.getString(KEY_PREFS_SECRET_ANSWER, ""));
        setEmail(prefs.getString(KEY_PREFS_EMAIL, ""));
        setRestoreTime(prefs.getLong(KEY_PREFS_RESTORE_TIME, 0));
    }

    public void save() {
        this.prefsEditor.putString(KEY_PREFS_PIN_CODE, getPinCode());
        this.prefsEditor.putString(KEY_PREFS_SECRET_ANSWER, getSecretAnswer());
        this.prefsEditor.putString(KEY_PREFS_EMAIL, getEmail());
        this.prefsEditor.putLong(KEY_PREFS_RESTORE_TIME, getRestoreTime());
        this.prefsEditor.commit();
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPinCode() {
        return this.pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public String getSecretAnswer() {
        return this.secretAnswer;
    }

    public void setSecretAnswer(String secretAnswer) {
        this.secretAnswer = secretAnswer;
    }

    public String generateNewPinCode(){
        // nextInt(10000) gives 0 to 9999, and the loop left-pads with zeros to four characters: 42
        // becomes "0042" and 7 becomes "0007".
        this.pinCode = Integer.toString(RANDOM.nextInt(10000));
        for (int i=this.pinCode.length(); i<4; i++){
            this.pinCode = "0"+this.pinCode;
        }
        // save writes every field, not only the new PIN.
        save();
        return this.pinCode;
    }

    public boolean canRestore() {
        // True once 900,000 ms, fifteen minutes, have passed since restoreTime; a restore time of
        // zero passes at once.
        return (System.currentTimeMillis() - this.restoreTime) >= 1000 * 60 * 15;
    }

    public Long getRestoreTime() {
        return this.restoreTime;
    }

    public void setRestoreTime(Long restoreTime) {
        this.restoreTime = restoreTime;
    }
}
