package app.telephony;

import app.store.Validator;

import acorn.core.LibraryLoader;

import android.content.Context;

import n6.e_2;

/**
 * Checks whether two phone numbers refer to the same number.
 * */
public class PhoneNumberMatcher implements Validator {

    private e_2 phoneNumberUtil = e_2.e((Context) LibraryLoader.getLibrary().getContext());

    public static PhoneNumberMatcher getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private PhoneNumberMatcher() {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isValid(String sourceNumber, String destinationNumber) {
        switch (this.phoneNumberUtil.t(sourceNumber, destinationNumber)) {
            case NSN_MATCH:
            case EXACT_MATCH:
            case SHORT_NSN_MATCH:
                return true;
            default:
                return false;
        }
    }

    private abstract static class SingletonHolder {
        static final PhoneNumberMatcher INSTANCE = new PhoneNumberMatcher();
    }

}
