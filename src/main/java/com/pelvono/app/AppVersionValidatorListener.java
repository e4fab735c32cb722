/*
 * Callback that receives the upgrade action string fetched by AppVersionValidator.
 */
package com.pelvono.app;

public interface AppVersionValidatorListener {
    public void onUpdateAppReceived(String upgradeAction);
}
