/*
 * Receives a login outcome; UserValidator calls at most one method per attempt.
 */
package com.pelvono.app;

public interface UserValidationListener {

    void onUserLoggedIn();
    void onLoginFailed(String reason);

}
