package com.evsatix.ppapp.ActivateAccount;

public interface IActivateAccountPresenter {
    public void checkPin(String pinCode);
    public void sendValidationMessage(String sms);
    public void stop();
}
