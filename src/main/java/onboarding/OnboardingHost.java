package onboarding;

import java.util.Map;

/**
 * The enrollment wizard that hosts the slides: it keeps the values they collect until Done.
 */
public interface OnboardingHost {
    void putValue(String name, String value);

    void putValues(Map values);
}
