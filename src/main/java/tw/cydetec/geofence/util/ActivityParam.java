/*
 * Holds a set of feature flags and an about-page URL that Gson fills from JSON, and mirrors them
 * into SharedPreferences. saveParamToSpf parses the JSON into a fresh instance and compares its
 * eight flags with the stored ones. When any flag differs, or a refresh is forced, it writes all
 * eight. It then sets the static rootEnable from the stored root flag and the presence of an su
 * binary. It returns whether the flags changed and the root result.
 */
package tw.cydetec.geofence.util;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;

public class ActivityParam {

    /**
     * Shared by all instances and written only by saveParamToSpf; it stays false whenever the
     * stored root-check flag is off.
     */
    public static boolean rootEnable;

    /**
     * Gson fills these fields from JSON keys that match the field names, so a key missing from the
     * JSON leaves its flag false.
     */
    private boolean accessLogEnable;
    private boolean notificationEnable;
    private boolean moreInfoEnable;
    private boolean checkFakeGPSEnable;
    /**
     * The JSON key follows this field name, but the preference key used for it below starts with a
     * capital N.
     */
    private boolean notAllowJBRootEnable;
    private boolean dataEnable;
    private boolean aboutEnable;
    private boolean messageEnable;
    private String aboutUrl;

    public boolean isAccessLogEnable() {
        return accessLogEnable;
    }

    public void setAccessLogEnable(boolean accessLogEnable) {
        this.accessLogEnable = accessLogEnable;
    }

    public boolean isNotAllowJBRootEnable() {
        return notAllowJBRootEnable;
    }

    public void setNotAllowJBRootEnable(boolean notAllowJBRootEnable) {
        this.notAllowJBRootEnable = notAllowJBRootEnable;
    }

    public boolean isNotificationEnable() {
        return notificationEnable;
    }

    public void setNotificationEnable(boolean notificationEnable) {
        this.notificationEnable = notificationEnable;
    }

    public boolean isMoreInfoEnable() {
        return moreInfoEnable;
    }

    public void setMoreInfoEnable(boolean moreInfoEnable) {
        this.moreInfoEnable = moreInfoEnable;
    }

    public boolean isCheckFakeGPSEnable() {
        return checkFakeGPSEnable;
    }

    public void setCheckFakeGPSEnable(boolean checkFakeGPSEnable) {
        this.checkFakeGPSEnable = checkFakeGPSEnable;
    }

    public boolean isDataEnable() {
        return dataEnable;
    }

    public void setDataEnable(boolean dataEnable) {
        this.dataEnable = dataEnable;
    }

    public boolean isAboutEnable() {
        return aboutEnable;
    }

    public void setAboutEnable(boolean aboutEnable) {
        this.aboutEnable = aboutEnable;
    }

    public String getAboutUrl() {
        return aboutUrl;
    }

    public void setAboutUrl(String aboutUrl) {
        this.aboutUrl = aboutUrl;
    }

    public boolean isMessageEnable() {
        return messageEnable;
    }

    public void setMessageEnable(boolean messageEnable) {
        this.messageEnable = messageEnable;
    }

    /**
     * Reads nothing from the receiver's own fields, since all values come from the parsed copy.
     * With a null jsonString it skips parsing and only recomputes rootEnable from what is already
     * stored. A parse failure is not caught here.
     */
    public boolean[] saveParamToSpf(String jsonString, SharedPreferences spf, boolean forceRefresh) {
        boolean isChange = false;
        if(jsonString!=null) {
            ActivityParam activityParam = new Gson().fromJson(jsonString, ActivityParam.class);
            // Index-aligned with spfParam: each position must name the same flag in both arrays,
            // or the comparison below checks mismatched pairs.
            boolean[] param = {
                    activityParam.isAccessLogEnable(),
                    activityParam.isNotificationEnable(),
                    activityParam.isMoreInfoEnable(),
                    activityParam.isCheckFakeGPSEnable(),
                    activityParam.isNotAllowJBRootEnable(),
                    activityParam.isDataEnable(),
                    activityParam.isAboutEnable(),
                    activityParam.isMessageEnable()
            };
            // Missing preference keys read as false, which matches Gson's default for an absent
            // flag, so a first run with all flags false reports no change.
            boolean[] spfParam = {
                    spf.getBoolean("accessLogEnable", false),
                    spf.getBoolean("notificationEnable", false),
                    spf.getBoolean("moreInfoEnable", false),
                    spf.getBoolean("checkFakeGPSEnable", false),
                    spf.getBoolean("NotAllowJBRootEnable", false),
                    spf.getBoolean("dataEnable", false),
                    spf.getBoolean("aboutEnable", false),
                    spf.getBoolean("messageEnable", false)
            };
            // A forced refresh counts as a change without comparing, so all eight values are
            // rewritten.
            isChange = forceRefresh;
            if(!forceRefresh) {
                // Stops at the first mismatch. For example, if every stored flag is false and the
                // JSON has only messageEnable true, index 7 differs and isChange becomes true.
                for (int i = 0; i < param.length; i++) {
                    if (param[i] != spfParam[i]) {
                        isChange = true;
                        break;
                    }
                }
            }
            if (isChange) {
                // Each flag is committed separately and synchronously, so a concurrent reader may
                // briefly see some new values mixed with old ones.
                spf.edit().putBoolean("accessLogEnable", activityParam.isAccessLogEnable()).commit();
                spf.edit().putBoolean("notificationEnable", activityParam.isNotificationEnable()).commit();
                spf.edit().putBoolean("moreInfoEnable", activityParam.isMoreInfoEnable()).commit();
                spf.edit().putBoolean("checkFakeGPSEnable", activityParam.isCheckFakeGPSEnable()).commit();
                spf.edit().putBoolean("NotAllowJBRootEnable", activityParam.isNotAllowJBRootEnable()).commit();
                spf.edit().putBoolean("dataEnable", activityParam.isDataEnable()).commit();
                spf.edit().putBoolean("aboutEnable", activityParam.isAboutEnable()).commit();
                spf.edit().putBoolean("messageEnable", activityParam.isMessageEnable()).commit();
            }
            // Checked apart from isChange, so the URL can be updated even when no flag changed. A
            // null URL never equals the stored string, so in that case the write happens on every
            // call.
            if(activityParam.isAboutEnable() &&
                    !spf.getString("aboutUrl", "").equals(activityParam.getAboutUrl())) {
                spf.edit().putString("aboutUrl", activityParam.getAboutUrl()).commit();
            }
            Log.d("Param have change", isChange+"");
        }
        // Reads the stored flag after the writes above, so a newly received root-check setting
        // takes effect in this same call.
        if(spf.getBoolean("NotAllowJBRootEnable", false)) {
            rootEnable = isRoot();
        } else {
            rootEnable = false;
        }
        return new boolean[]{isChange, rootEnable};
    }

    /**
     * Returns true only when su exists at one of two fixed system paths. If the file check throws,
     * the result is false.
     */
    private static boolean isRoot(){
        boolean bool = false;
        try{
            if ((!new File("/system/bin/su").exists()) && (!new File("/system/xbin/su").exists())){
                bool = false;
            } else {
                bool = true;
            }
        } catch (Exception e){
            return bool;
        }
        return bool;
    }
}
