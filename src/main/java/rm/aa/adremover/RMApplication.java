package rm.aa.adremover;

import rules.AdRules;

import android.text.TextUtils;
import android.util.Log;

import com.tormelin.moboshort.VideoApp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;

public class RMApplication extends VideoApp {
    @Override
    public final void onCreate() {
        super.onCreate();
        AdRules adRules = AdRules.getInstance();
        adRules.getClass();
        try {
            // Read the encrypted rule list from assets, decrypt it and add each entry to the rules.
            InputStream open = getAssets().open(cipher.StringCipher.decrypt("", ""));
            StringBuffer stringBuffer = new StringBuffer();
            if (open != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(open);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    stringBuffer.append(readLine);
                }
                open.close();
            }
            if (!TextUtils.isEmpty(stringBuffer.toString())) {
                String decrypted = cipher.StringCipher.decrypt(stringBuffer.toString(), cipher.StringCipher.decrypt("", ""));
                JSONArray jsonArray = new JSONArray(decrypted);
                for (int i = 0; i < jsonArray.length(); i++) {
                    adRules.rules.add(jsonArray.getString(i));
                }
            }
        } catch (Exception e) {
            Log.w(cipher.StringCipher.decrypt("", ""), cipher.StringCipher.decrypt("", "") + e);
            e.printStackTrace();
        }
        registerActivityLifecycleCallbacks(new lifecycle.ActivityCallbacks());
    }
}
