/*
 * Holds a premium entitlement made of an expiry time, device id and account, plus an optional
 * purchase time, order id and subscription id. A record is filled only after its JSON array text
 * passes an RSA signature check against an embedded X.509 certificate. It comes either from a
 * server message with a hex signature, or from the encrypted string made by toAES, which is
 * decrypted through SecurityUtils, parsed, rebuilt into the array text and verified again. When
 * verification fails, or a JSON or decryption error is caught, the fields stay null and
 * getPremiumType reports free. Otherwise getPremiumType sorts the record by the number of days
 * between purchase and expiry.
 */
package com.dalbevel.kidslauncher.dexprotected.premium;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Premium {
    public static final String VERSION = "2";
    public enum Type {
        free,
        trial,
        monthly,
        annual
    };
    
    /**
     * Milliseconds, since getPremiumType divides the span by 1000, 60, 60 and 24; null, -1 or 0
     * means no premium.
     */
    public Long untilTime;
    public String deviceId;
    public String account;

    public Long purchaseTime;
    public String orderId;
    public String subscriptionId;

    public boolean isTrial = false;
    public String hexSignature;

    private static final String HEX_SIGNATURE = "hex_signature";
    private static final String MESSAGE = "message";


    public Premium() {
    }

    /**
     * aes is the string produced by toAES; any failure during decryption or parsing is caught and
     * leaves the fields null.
     */
    public Premium(String aes) {
        try {
            Premium serialized = fromSerialized(SecurityUtils.decrypt(aes));//после десериализации сигнатура проверена

            this.untilTime = serialized.untilTime;
            this.deviceId = serialized.deviceId;
            this.account = serialized.account;

            this.purchaseTime = serialized.purchaseTime;
            this.orderId = serialized.orderId;
            this.subscriptionId = serialized.subscriptionId;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Premium(String message, String hexSignature) {
        try {
            // Fields are filled only after the signature matches, so an unverified message yields
            // an empty record; entries after the third are optional and are read by position.
            if(verifySignature(message, hexSignature)) {
                Log.i("PREMIUM", "Create premium, verification done");
                JSONArray array = new JSONArray(message);
                untilTime = Long.valueOf(array.getString(0));
                deviceId = array.getString(1);
                account = array.getString(2);

                if(array.length() > 3) purchaseTime = array.getLong(3);
                if(array.length() > 4) orderId = array.getString(4);
                if(array.length() > 5) subscriptionId = array.getString(5);

                this.hexSignature = hexSignature;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the exact text that verifySignature checks for a stored record, so its field order
     * and the rule of skipping null optional fields must match the text the server signs.
     */
    private String getSerializedMessage() {
        JSONArray array = new JSONArray();
        array.put(untilTime);
        array.put(deviceId);
        array.put(account);

        if(purchaseTime != null) array.put(purchaseTime);
        if (orderId != null) array.put(orderId);
        if (subscriptionId != null) array.put(subscriptionId);

        return array.toString();
    }

    /**
     * Wraps the same array under the message key next to the signature, which is the layout
     * fromSerialized reads back.
     */
    private String toSerialized() {
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        array.put(untilTime);
        array.put(deviceId);
        array.put(account);

        if(purchaseTime != null) array.put(purchaseTime);
        if (orderId != null) array.put(orderId);
        if (subscriptionId != null) array.put(subscriptionId);
        try {
            object.put(MESSAGE, array);
            object.put(HEX_SIGNATURE, hexSignature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Verifies the rebuilt array text instead of trusting the stored fields, and returns an empty
     * Premium when the signature does not match or the JSON cannot be parsed.
     */
    private Premium fromSerialized(String serialized) {
        try {
            JSONObject object = new JSONObject(serialized);
            JSONArray array = object.getJSONArray(MESSAGE);
            Premium premium = new Premium();
            premium.untilTime = Long.valueOf(array.getString(0));
            premium.deviceId = array.getString(1);
            premium.account = array.getString(2);

            if(array.length() > 3) premium.purchaseTime = array.getLong(3);
            if(array.length() > 4) premium.orderId = array.getString(4);
            if(array.length() > 5) premium.subscriptionId = array.getString(5);

            premium.hexSignature = object.getString(HEX_SIGNATURE);
            Log.i("PREMIUM", "Create premium from serialized");
            if(verifySignature(premium.getSerializedMessage(), premium.hexSignature)) {
                return premium;
            } else {
                premium = new Premium();
            }
            return premium;

        } catch (JSONException e) {
            e.printStackTrace();
            return new Premium();
        }
    }

    /**
     * Returns null when encryption fails, because the exception is only printed.
     */
    public String toAES() {
        String str = null;
        try {
            Log.i("PREMIUM", "premium to aes");
            str = SecurityUtils.encrypt(toSerialized());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    public Type getPremiumType() {
        if(untilTime == null || untilTime == -1 || untilTime == 0
                ||  purchaseTime == null || purchaseTime == 0)
            return Type.free;

        // length of the paid period in days
        long diff = (untilTime - purchaseTime)/1000/60/60/24;

        // diff is truncated to whole days: a 7-day span gives trial, 30 days gives monthly and 365
        // days gives annual; 9.9 days truncates to 9 and still counts as trial.
        if(diff < 10L) return Type.trial;
        if(diff < 40L) return Type.monthly;
        else return Type.annual;
    }

    private boolean verifySignature(String message, String hexSignature) {
        try {
            // PEM text of the certificate whose public key checks every signature in this class.
            byte[] cert = "-----BEGIN CERTIFICATE-----\nMIIDszCCApugAwIBAgIJALKc/fgph1oZMA0GCSqGSIb3DQEBBQUAMG8xCzAJBgNV\nBAYTAlJVMRQwEgYDVQQIDAtDaGVseWFiaW5zazEUMBIGA1UEBwwLQ2hlbHlhYmlu\nc2sxCjAIBgNVBAoMATExCjAIBgNVBAsMATExCjAIBgNVBAMMATExEDAOBgkqhkiG\n9w0BCQEWATEwIBcNMTMwOTI1MDYwNDI0WhgPMjI4NzA3MTAwNjA0MjRaMG8xCzAJ\nBgNVBAYTAlJVMRQwEgYDVQQIDAtDaGVseWFiaW5zazEUMBIGA1UEBwwLQ2hlbHlh\nYmluc2sxCjAIBgNVBAoMATExCjAIBgNVBAsMATExCjAIBgNVBAMMATExEDAOBgkq\nhkiG9w0BCQEWATEwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCxbbBq\nDO/lwHiLIa4KHKIr+QvuMbOO6X2w7RjRm1nuFAVuc6xrwrgA9KFChI/5UYPelwtX\nKbIqckxXASFRVJ/WIl+h9gzfPKHjpEwCbIQG8nT8pzUg41cEmwq4OHhL3efiinfX\n3qyrzHEA70tMnJE3dRRkmBVmq5Q38jaBki4UVUIKK7y+7eZ4ngaKfWHWFRO7sOcZ\ndjNJhkmFT0wpaTEqUzS0+NUsTWqCgGvSmKiyBbo8dP/RWHJZ4+pbRW7pr2zpyx/T\n6ttwNrBbIcNCBmPbKDiRCBme+Bxl+1vEG16XjMwimpmgiuOnwZwMLOYoNMOpH6/k\n6QoJU4YJiXSbPAmTAgMBAAGjUDBOMB0GA1UdDgQWBBQixbjhNfiqEf8XKKo5IrsT\npFGplzAfBgNVHSMEGDAWgBQixbjhNfiqEf8XKKo5IrsTpFGplzAMBgNVHRMEBTAD\nAQH/MA0GCSqGSIb3DQEBBQUAA4IBAQCXYzy3sSc4BFE1hnl6x0gV3Fy8oidm2oW0\nvue8o9m05s5mCyjVZFSxPEtfkfdBTum5WoTapQ8WIBrZ6NBy79kUlAe6x/t93LgP\n4nhsfNyz5MisF5pRIPXGJwJlDeliSALtAXcX30mlwVEbf3bG4d9/Sp8FHyGaDabN\nEfTcd3S3BuVYxxpphKDLor7U1uTbbxLfMC9e972UWGnaAxk4etgtzvM+ngjQf/Br\n4pGk6+WfHm/VBSckzupDhbT65x1OGvpezHuLmBL8ZeBASvJQL+AQAvT8NUBgJYAA\ngLO1qMyhJS+Jw54DT/nv7WKXVsWo3EHH4mBbqhxAEr7nhekwvTk3\n-----END CERTIFICATE-----\n"
                    .getBytes();

            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            Certificate certificate = certFactory.generateCertificate(new ByteArrayInputStream(cert));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(certificate);
            // message.getBytes() uses the platform default charset, so the signed text must encode
            // to the same bytes.
            signature.update(message.getBytes());

            return signature.verify(hexStringToByteArray(hexSignature));
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        }
        // Any of the four caught failures counts as an invalid signature.
        return false;
    }

    /**
     * Turns each pair of hex digits into one byte, so "0aff" gives {0x0A, -1} because 0xFF is cast
     * to byte. An odd length throws, and a non-hex digit makes Integer.parseInt throw
     * NumberFormatException.
     */
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        if (len % 2 != 0)
            throw new IllegalArgumentException("Input string must contain an even number of characters");
        byte[] result = new byte[len / 2];
        char enc[] = s.toCharArray();
        for (int i = 0; i < enc.length; i += 2) {
            StringBuilder curr = new StringBuilder(2);
            curr.append(enc[i]).append(enc[i + 1]);
            result[i / 2] = (byte) Integer.parseInt(curr.toString(), 16);
        }
        return result;
    }
}
