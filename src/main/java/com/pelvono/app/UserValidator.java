package com.pelvono.app;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserValidator {

    private static final String TAG = "UserValidator";
    private static final String LOGIN_URL = "login_user.php";


    private UserValidationListener listener;
    private String errorReason;

    private Handler handler;
    private boolean notifiedListener;
    private Context context;

    private boolean flag = false;

    public UserValidator( UserValidationListener listener) {

        this.listener = listener;

        notifiedListener = false;
        errorReason = "Login Failed!";


    }



    public void login( final String userId) {

        notifiedListener = false;
        handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    HttpRequest httpRequest = new HttpRequest();
                    httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
                    String path = "https://robotics-portal.example/" + LOGIN_URL;
                    String data = "user_id=" + userId + "&module=LOGIN";

                    httpRequest.doPost(path, data);
                    String JSONString = httpRequest.getResponseBody();
                    int responseCode = httpRequest.getResponseCode();

                    if (responseCode == 200) {
                        if (JSONString != null) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(JSONString);
                                String status = jsonObject.getString("status");
                                if (status.equals("SUCCESS")) {

                                    listener.onUserLoggedIn();

                                } else {
                                    errorReason = jsonObject.getString("error_message");

                                    listener.onLoginFailed(errorReason);

                                }
                                notifiedListener = true;
                            } catch (JSONException e) {
                                errorReason = "Invalid Response received from Server";
                                listener.onLoginFailed(errorReason);
                                notifiedListener = true;
                            }
                        }
                    } else {
                        throw new IOException("Invalid request.\nStatus: " + responseCode + "\nResponse: " + httpRequest.getResponseBody());
                    }

                } catch (IOException e) {
                    errorReason = e.getMessage();
                    listener.onLoginFailed(errorReason);

                    notifiedListener = true;
                } catch (Exception e) {
                    errorReason = "Network Error! Couldn't contact the Server.";
                    listener.onLoginFailed(errorReason);
                    notifiedListener = true;
                }
            }
        }).start();

        //After 5 seconds, if there is no response from url, notify the listener
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!notifiedListener) {
                    errorReason = "Login Failed. Its taking very long time to connect to the server. Please try again.";
                    listener.onLoginFailed(errorReason);
                }
            }
        }, 5000);

    }

}
