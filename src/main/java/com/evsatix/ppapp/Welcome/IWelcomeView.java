/*
 * Navigation the welcome screen performs when its presenter asks for it.
 */
package com.evsatix.ppapp.Welcome;

public interface IWelcomeView {

    void startRegister();

    void startPrivacyPolicy();

    void startTermsAndConditions();

}
