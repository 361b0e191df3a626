package com.drarotec.policy.onboard;

/**
 * Interface supporting the setting of the onboarding
 * state in the onboarding wizard
 *
 */
public interface OnboardTypeAware
{
    /**
     * Enumerates the types of onboarding provisioning
     */
    enum OnboardType
    {
        /**
         * NONE is the initial selection. CogAppOnboard has no wizard for it, so Done is ignored
         * while it is set.
         */
        NONE,
        CROSSROADS,
        VALRITOR,
        LANRILOR,
        WORKPROFILE,
        MSAL,
        MANUAL
    }

    /**
     * Sets the onboarding type
     *
     * @param onboardType the device provisioning onboarding type
     */
    void setOnboardType( OnboardType onboardType);
}
