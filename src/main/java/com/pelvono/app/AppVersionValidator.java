/*
 * Fetches the server's upgrade action for an app version code on a background thread and hands it
 * to an AppVersionValidatorListener on the UI thread. doInBackground passes the first execute
 * argument to getAppUpdateStatusFromServer, which requests the version endpoint and reads
 * data.upgrade_action from the JSON reply. onPostExecute then forwards that string to the
 * listener.
 */
package com.pelvono.app;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An AsyncTask which asks the server for the upgrade action of the given app version code and passes it to the listener
 */

public class AppVersionValidator extends AsyncTask<Integer,String,String> {
    static final String TAG = "AppVersionValidator";
    private static final String APP_VERSION_CODE_URL = "/app/version";

    String upgradeAction = null;
    public AppVersionValidatorListener listener;


    public AppVersionValidator(AppVersionValidatorListener listener)
    {
        this.listener = listener;
        // Starts as an empty string, so a network failure, a parse failure or a missing
        // upgrade_action makes the listener receive an empty string, not null.
        upgradeAction = new String();
    }

    public String getAppUpdateStatusFromServer(Integer appVersionCode) {

        try {
            DecodeUrl decodeUrl = new DecodeUrl();
            String response = decodeUrl.getOnline("https://robotics.example" + APP_VERSION_CODE_URL + "?"+ "version_code="+appVersionCode);
            Log.d(TAG,"appUpdateResponse: "+response);
            try {
                JSONObject appUpdateJsonResponse = new JSONObject(response);
                // Only an object-valued data field is read; any other type leaves upgradeAction
                // unchanged.
                if (appUpdateJsonResponse.get("data") instanceof JSONObject) {
                    upgradeAction = (((JSONObject) appUpdateJsonResponse.get("data")).get("upgrade_action")).toString();
                }
            } catch (JSONException ex) {
                Log.e(TAG, "JSON EXCEPTION",ex);
            }
        }catch(Exception ex)
        {
            Log.e(TAG, "URL Connection Exception: ", ex);
        }
        return upgradeAction;
    }


    @Override
    protected void onPreExecute(){

    }

    @Override
    protected String doInBackground(Integer... params) {
        // Only the first argument is used, so execute must be given at least one version code.
        return getAppUpdateStatusFromServer(params[0]);
    }

    @Override
    protected void onPostExecute(String result)
    {
        //Notifies the listener only if one is set.
        super.onPostExecute(result);
        if (listener !=null)
        {
            listener.onUpdateAppReceived(result);
        }
    }
}
