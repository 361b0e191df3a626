/*
 * A Validator that compares two phone numbers with the platform's PhoneNumberUtils.compare, using
 * the library-supplied context; it reports itself as disabled.
 */
package app.telephony;

import app.store.Validator;

import acorn.core.LibraryLoader;

import android.content.Context;

import android.telephony.PhoneNumberUtils;

/**
 * Checks whether two phone numbers refer to the same number.
 * */
public class PhoneNumberMatcher implements Validator {

    private final Context context = (Context) LibraryLoader.getLibrary().getContext();

    /**
     * A holder-class singleton: the JVM builds INSTANCE on the first call, and class
     * initialisation makes that thread-safe.
     */
    public static PhoneNumberMatcher getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private PhoneNumberMatcher() {
    }

    @Override
    public boolean isEnabled() {
        // Always false, whatever isValid would return.
        return false;
    }

    @Override
    public boolean isValid(String sourceNumber, String destinationNumber) {
        return PhoneNumberUtils.compare(this.context, sourceNumber, destinationNumber);
    }

    private abstract static class SingletonHolder {
        static final PhoneNumberMatcher INSTANCE = new PhoneNumberMatcher();
    }

}
