/*
 * Contract the registration screen uses to drive its presenter: field validation, registration,
 * anonymous entry, and start and stop calls.
 */
package com.evsatix.ppapp.Register;

public interface IRegisterPresenter {
    void register(String name, String phone, String state, boolean isSympathizer, boolean isAffiliated, String affiliatedNumber);
    void validateFields(String name, String phone, String state, boolean stateSelection, boolean isSympathizer, boolean isAffiliated, String affiliatedNumber);
    void onAnonymousAccess(String anonymousName, String phone);
    void start();
    void stop();
}
