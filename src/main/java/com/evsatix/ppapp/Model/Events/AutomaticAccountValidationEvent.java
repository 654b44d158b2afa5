/*
 * Carries one validation code, fixed at construction and only readable afterwards.
 */
package com.evsatix.ppapp.Model.Events;

public class AutomaticAccountValidationEvent {
    private String validationCode;

    public AutomaticAccountValidationEvent(String validationCode){
        this.validationCode = validationCode;
    }

    public String getValidationCode() {
        return validationCode;
    }
}
