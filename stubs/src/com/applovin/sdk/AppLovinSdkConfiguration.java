// Stand-in for the AppLovin MAX SDK's configuration (an ad service, not rebuilt here).
package com.applovin.sdk;

public class AppLovinSdkConfiguration {

    public enum ConsentDialogState { UNKNOWN, APPLIES, DOES_NOT_APPLY }

    private final ConsentDialogState consentDialogState;

    AppLovinSdkConfiguration(ConsentDialogState consentDialogState) {
        this.consentDialogState = consentDialogState;
    }

    public ConsentDialogState getConsentDialogState() {
        return consentDialogState;
    }
}
