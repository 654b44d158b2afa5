/*
 * Presenter actions for the three user choices on the welcome screen.
 */
package com.evsatix.ppapp.Welcome;

public interface IWelcomePresenter {

    void continueToRegister();

    void openPrivacyPolicy();

    void openTermsAndConditions();

}
