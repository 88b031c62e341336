package preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The private SharedPreferences the analytics plugin keeps its own values in.
 */
public final class PreferenceProvider {

    private PreferenceProvider() {
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("yahoo-analytics", Context.MODE_PRIVATE);
    }
}
