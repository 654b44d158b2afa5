/*
 * Actions the activation screen invokes on its presenter, including stopping it.
 */
package com.evsatix.ppapp.ActivateAccount;

public interface IActivateAccountPresenter {
    public void checkPin(String pinCode);
    public void sendValidationMessage(String sender);
    public void stop();
}
