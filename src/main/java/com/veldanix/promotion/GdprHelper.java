/*
 * Process-wide singleton that tracks the player's GDPR consent in the package's ".promotion"
 * preferences file and caches the popup configuration. setActivity must come first, since nearly
 * every method reaches preferences through that activity. getInitialData fills the static
 * popUpWindowDto from cached JSON or from the server; isFirstPopUpAvailable and
 * isVeldanixGdprOptin rebuild it from cached JSON when still null. showCpOrGdpr uses the consent
 * status to choose between opening the consent popup and playing a cross-promotion video,
 * reporting outcomes as PromotionResultEnum codes.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.veldanix.promotion.Dto.PopUpWindowDto;
import com.veldanix.promotion.Unity3d.BoolResultCallback;
import com.veldanix.promotion.Unity3d.EventResultCallback;
import com.veldanix.promotion.Unity3d.IntResultCallback;
import com.veldanix.promotion.Unity3d.PromotionResultEnum;
import com.veldanix.promotion.Unity3d.SimpleCallback;
import com.safedk.android.utils.Logger;

public class GdprHelper {
    /**
     * All three keys live in one preferences file named after the package plus ".promotion";
     * GdprActivity writes the opt-in key there too.
     */
    public static final String SHARED_PREFS_GDPR_OPTIN_KEY = "PlayerGDPROptIn";
    public static final String SHARED_PREFS_CCPA_AGE = "PlayerCCPAAge";
    public static final String SHARED_PREFS_Policies_Json = "VeldanixPoliciesJson";
    private static final String TAG = GdprHelper.class.getSimpleName();
    private static GdprHelper instance = null;
    /**
     * Static and shared by every caller; stays null until getInitialData, a cached-JSON read or
     * getPopUpWindow's default fills it.
     */
    private static PopUpWindowDto popUpWindowDto = null;
    private JSONLoader jsonLoader = null;
    private WaterfallLoader waterfallLoader;
    private Activity activity = null;
    private Waterfall waterfallInterstitial = null;

    private GdprHelper() {
    }

    /**
     * Lazily created on the first call; later calls return the same object along with its stored
     * activity.
     */
    public static GdprHelper getInstance() {
        if (instance == null) {
            instance = new GdprHelper();
        }
        return instance;
    }

    /**
     * One JSONLoader is created on demand and reused for parsing, serializing and fetching.
     */
    private JSONLoader getJSONLoader() {
        if (jsonLoader == null) {
            jsonLoader = new JSONLoader();
        }
        return jsonLoader;
    }


    /**
     * A loaded waterfall is cached and handed back at once on later calls. While a load is in
     * flight, a new call returns without ever invoking its callback; a failed load leaves the
     * cache empty, so the next call starts a fresh load.
     */
    private void loadWaterfallInterstitial(final String url, final WaterfallLoader.Listener callback) {
        if (waterfallInterstitial != null) {
            Log.d(TAG, "loadWaterfallInterstitial: Waterfall already loaded");
            callback.onWaterfallLoaded(waterfallInterstitial);
            return;
        }
        if (waterfallLoader != null && waterfallLoader.IsLoading()) {
            return;
        }
        // The wrapping listener stores the waterfall before forwarding it, so later calls hit the
        // cache.
        waterfallLoader = new WaterfallLoader(activity, url, new WaterfallLoader.Listener() {
            @Override
            public void onWaterfallFailedToLoad(final int error) {
                Log.e(TAG, "Waterfall Failed to Load " + url);
                callback.onWaterfallFailedToLoad(error);
            }

            @Override
            public void onWaterfallLoaded(final Waterfall waterfall) {
                Log.d(TAG, "onWaterfallLoaded " + url);
                waterfallInterstitial = waterfall;
                callback.onWaterfallLoaded(waterfallInterstitial);
            }
        });
        waterfallLoader.load();
    }

    /**
     * Clears the whole file: opt-in, age and cached policy JSON. Afterwards isVeldanixGdprOptin
     * returns FIRST_LAUNCH and getInitialData refetches.
     */
    private void resetGDPROptin() {
        if (activity != null) {
            final SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
            // commit is synchronous, so reads made right after this see an empty file.
            sharedPref.edit().clear().commit();
        } else {
            Log.e(TAG, "activity is not set.. Please set the activity");
            throw new RuntimeException("Activity not set.");
        }
    }

    /**
     * Prefers the JSON cached in preferences; only when none is stored does it fetch from the
     * server by package name and cache the serialized model, so later launches skip the network.
     * Any exception, including the one thrown for a missing activity, is caught below and only
     * logged, leaving popUpWindowDto as it was.
     */
    public void getInitialData() {
        try {
            if (activity != null) {
                final SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
                //check if Json is in shared preference, then use this, if not, get from Veldanix Server, then save it in shared preference
                SharedPreferences.Editor editor = sharedPref.edit();
                if (sharedPref.getString(SHARED_PREFS_Policies_Json, null) != null) {
                    String jsonString = sharedPref.getString(SHARED_PREFS_Policies_Json, null);
                    popUpWindowDto = getJSONLoader().getModelFromJson(jsonString);
                } else {
                    popUpWindowDto = getJSONLoader().loadFromVeldanixServer(activity.getPackageName());
                    editor.putString(SHARED_PREFS_Policies_Json, getJSONLoader().getJsonFromModel(popUpWindowDto));
                    editor.commit();
                }
            } else {
                Log.e(TAG, "activity is not set.. Please set the activity");
                throw new RuntimeException("Activity not set.");
            }
        } catch (Exception e) {
            Log.e("VeldanixSDKUnityHelper", "We got an error in region check" + e.getMessage());
        }
    }

    public String getLocaleCountry() {
        String country = "";
        // From API 24 the first entry of the locale list is used; older versions read the single
        // locale field. Either way the result is the locale's country code, or an empty string
        // when it has none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            country = activity.getApplicationContext().getResources().getConfiguration().getLocales().get(0).getCountry();
        } else {
            country = activity.getApplicationContext().getResources().getConfiguration().locale.getCountry();
        }
        return country;
    }

    public PopUpWindowDto getPopUpWindow() {
        // Falls back to the loader's default settings when nothing has been loaded; that default
        // then stays cached in the static field.
        if (popUpWindowDto == null) {
            popUpWindowDto = getJSONLoader().getDefaultPopUpWindowDto();
        }
        return popUpWindowDto;
    }


    /**
     * Reads the key as a boolean and returns "true" or "false", or an empty string when the key is
     * absent. A value stored under the key with another type makes getBoolean throw
     * ClassCastException.
     */
    public String getSharedPolicyValue(String sharedValueKey) {
        String stringValue = "";
        boolean boolValue = false;
        final SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
        if (sharedPref.contains(sharedValueKey)) {
            boolValue = sharedPref.getBoolean(sharedValueKey, false);
        } else {
            return stringValue;
        }
        if (boolValue) {
            stringValue = "true";
        } else {
            stringValue = "false";
        }
        return stringValue;
    }

    /**
     * Never fetches from the network: with no model in memory and no cached JSON it returns false.
     */
    public boolean isFirstPopUpAvailable() {
        boolean isFirstPopUpAvailable = false;
        if (activity != null) {
            if (popUpWindowDto == null) {
                final SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
                String jsonString = sharedPref.getString(SHARED_PREFS_Policies_Json, null);
                if (jsonString == null) {
                    return isFirstPopUpAvailable;
                }
                popUpWindowDto = getJSONLoader().getModelFromJson(jsonString);
            }
            isFirstPopUpAvailable = popUpWindowDto.IsFirstPopUpAvailable;
        } else {
            Log.e(TAG, "activity is not set.. Please set the activity");
            throw new RuntimeException("Activity not set.");
        }
        return isFirstPopUpAvailable;
    }

    /**
     * Decision order: no activity throws; no model and no cached JSON gives FIRST_LAUNCH; first
     * popup disabled passes true for the opt-in key to Utils.savePlayerPreference and gives
     * ACCEPTED; key absent gives FIRST_LAUNCH; otherwise the stored boolean gives ACCEPTED or
     * REFUSED. So a player who never answered reads FIRST_LAUNCH, while setNotGDPRCountry's false
     * reads REFUSED.
     */
    public GDPROptInStatus isVeldanixGdprOptin() {
        GDPROptInStatus isGdprAccepted = GDPROptInStatus.GDPR_ACCEPTED;
        if (activity != null) {
            final SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
            if (popUpWindowDto == null) {
                String jsonString = sharedPref.getString(SHARED_PREFS_Policies_Json, null);
                if (jsonString == null) return GDPROptInStatus.GDPR_FIRST_LAUNCH;
                popUpWindowDto = getJSONLoader().getModelFromJson(jsonString);
            }
            if (!popUpWindowDto.IsFirstPopUpAvailable) {
                Utils.savePlayerPreference(activity, SHARED_PREFS_GDPR_OPTIN_KEY, true);
                return isGdprAccepted;
            }

            if (sharedPref.contains(SHARED_PREFS_GDPR_OPTIN_KEY)) {
                if (sharedPref.getBoolean(SHARED_PREFS_GDPR_OPTIN_KEY, false)) {
                    isGdprAccepted = GDPROptInStatus.GDPR_ACCEPTED;
                } else {
                    isGdprAccepted = GDPROptInStatus.GDPR_REFUSED;
                }
            } else {
                return GDPROptInStatus.GDPR_FIRST_LAUNCH;
            }
        } else {
            Log.e(TAG, "activity is not set.. Please set the activity");
            throw new RuntimeException("Activity not set.");
        }
        return isGdprAccepted;
    }

    public void openVeldanixGdprWindow(BoolResultCallback callback) {
        if (activity != null) {
            // The callback is placed in PopUpActivity's static field before the start, so it is in
            // place when the popup reports back; a later call overwrites it. Unlike most methods
            // here, a missing activity is only logged, and the callback is then never called.
            PopUpActivity.resultCallback = callback;
            Intent intent = new Intent(activity.getApplicationContext(), PopUpActivity.class);
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
            activity.overridePendingTransition(R.anim.fade_in, 0);
        } else {
            Log.e(TAG, "Activity is not set.. Please set the activity");
        }
    }

    public void openUnityVeldanixGdprWindow(BoolResultCallback callback) {
        if (activity != null) {
            PopUpActivity.resultCallback = callback;
            Intent intent = new Intent(activity.getApplicationContext(), PopUpActivity.class);
            // The only difference from openVeldanixGdprWindow is this extra flag.
            intent.putExtra(PopUpActivity.IS_UNITY, true);
            safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
            activity.overridePendingTransition(R.anim.fade_in, 0);
        } else {
            Log.e(TAG, "Activity is not set.. Please set the activity");
        }
    }

    public int returnGDPRAge() {
        if (activity != null) {
            final SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
            // Returns 0 when no age has been stored.
            return sharedPref.getInt(SHARED_PREFS_CCPA_AGE, 0);
        } else {
            Log.e(TAG, "activity is not set.. Please set the activity");
            throw new RuntimeException("Activity not set.");
        }
    }

    public void setActivity(Activity mainActivity) {
        // Keeps a strong reference to the given activity; every preferences file name is built
        // from its package name.
        activity = mainActivity;
    }

    /**
     * Stores false under the opt-in key, so isVeldanixGdprOptin reports REFUSED whenever the first
     * popup is enabled.
     */
    public void setNotGDPRCountry() {
        if (activity != null) {
            final SharedPreferences sharedPref = activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(SHARED_PREFS_GDPR_OPTIN_KEY, false);
            editor.commit();
        } else {
            Log.e(TAG, "activity is not set.. Please set the activity");
            throw new RuntimeException("Activity not set.");
        }
    }


    public void showCpOrGdpr(final PromotionManager pm, final IntResultCallback callback, final SimpleCallback promoClosedCallback, final EventResultCallback eventCallback)
    {
        // The consent window takes priority over the promotion, and shows only while no choice is
        // recorded. Each isVeldanixGdprOptin call here may write preferences.
        if (GdprHelper.getInstance().isVeldanixGdprOptin().GetValue() == GDPROptInStatus.GDPR_FIRST_LAUNCH.GetValue()) {
            // Calls isVeldanixGdprOptin a second time for the log message, with the same
            // preference reads.
            Log.d(TAG, "showCpOrGdpr: value " + GdprHelper.getInstance().isVeldanixGdprOptin().GetValue());
            // The popup's boolean maps to __PROMOTION_GDPR_ACCEPTED or __PROMOTION_GDPR_REFUSED;
            // promoClosedCallback runs after the result is reported, even when callback is null.
            GdprHelper.getInstance().openVeldanixGdprWindow(result -> {
                if (callback != null) {
                    if (result) {
                        callback.OnResult(PromotionResultEnum.__PROMOTION_GDPR_ACCEPTED.GetValue());
                    } else {
                        callback.OnResult(PromotionResultEnum.__PROMOTION_GDPR_REFUSED.GetValue());
                    }
                }
                if (promoClosedCallback != null) {
                    promoClosedCallback.OnCallback();
                }
            });

        } else {

            Log.d("ShowPromotion", "Trying to show promotion");
            // Installed on the shared CallbackHandler before the video starts, replacing any
            // earlier close handler, so a close is reported to this call's promoClosedCallback.
            CallbackHandler.getInstance().onPromoClosed = () ->
            {
                if (promoClosedCallback != null) {
                    promoClosedCallback.OnCallback();
                }
            };
            Log.d("CP Inter", "Promo closed callback");

            // Success reports PROMOTION_LOADED, while Error and TimeOut both report
            // PROMOTION_FAILED_UNDEFINED_ERROR. With a null callback each of these outcomes is
            // only logged, and a result of any other type reports nothing.
            pm.DownloadIfNecessaryAndDisplayVideo(eventCallback, result -> {

                if (callback != null) {
                    if (result instanceof Result.Success) {
                        callback.OnResult(PromotionResultEnum.PROMOTION_LOADED.GetValue());
                        Log.d("CrossPromotion", "Video displayed successfully");
                    }
                    if (result instanceof Result.Error) {
                        callback.OnResult(PromotionResultEnum.PROMOTION_FAILED_UNDEFINED_ERROR.GetValue());
                        Log.d("CrossPromotion", "Video not displayed : error");

                    }
                    if (result instanceof Result.TimeOut) {
                        callback.OnResult(PromotionResultEnum.PROMOTION_FAILED_UNDEFINED_ERROR.GetValue());
                        Log.d("CrossPromotion", "Video not displayed : timeout");

                    }
                } else {
                    if (result instanceof Result.Success) {
                        Log.d("CrossPromotion", "Video displayed successfully but callback parameter is null");

                    }
                    if (result instanceof Result.Error) {
                        Log.d("CrossPromotion", "Video not displayed, callback parameter is null: error");
                    }
                    if (result instanceof Result.TimeOut) {
                        Log.d("CrossPromotion", "Video not displayed, callback parameter is null: timeout");

                    }
                }
            });
        }
    }


    /**
     * Load outcome contract: OnPromotionLoaded carries a flag, and OnPromotionFailedToLoad carries
     * either an undefined error or the fact that a load is already in progress.
     */
    public interface PromotionLoadCallback {
        enum PromotionLoadError {
            UNDEFINED_ERROR,
            ALREADY_IN_PROGRESS
        }

        void OnPromotionLoaded(boolean loaded);

        void OnPromotionFailedToLoad(PromotionLoadError error);


    }

    /**
     * Logs the call through the imported Logger, then starts the activity only when the intent is
     * non-null; a null intent is skipped without error.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent != null) {
            activity.startActivity(intent);
        }
    }
}
