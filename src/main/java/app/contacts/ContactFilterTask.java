/*
 * Keeps two contact whitelists, one for calls and one for dialing, each read from its own
 * persisted store value, which may hold either a JSON array of contacts or a semicolon-delimited
 * list of numbers. Each entry is resolved against the device contacts provider, and an unknown
 * number gets a new phone book entry. The enriched list is then written as JSON to a separate
 * persisted filter value. Registry listeners attached in isOpen reload or rewrite a list when its
 * store value or enable flag is notified, and a contacts-permission grant reloads both lists. The
 * two list fields are shared by the listeners and handleTopic, and close detaches the listeners
 * and the topic.
 */
package app.contacts;

import com.drarotec.policy.R;
import acorn.core.SessionUtils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.drarotec.policy.permissions.PermissionManager;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;

import app.defect.AppLogger;
import app.registry.PersistedValue;
import app.registry.RegistryListener;
import app.task.ManagedTask;
import app.task.TopicMessage;
import app.tasks2.AgsTask;
import app.tasks2.TaskCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.permissions.PermissionEvent;

public class ContactFilterTask extends ManagedTask {
    private final AppLogger logger = new AppLogger(TaskCategory.CONTACTS);

    private final Context context;

    /**
     * Raw call whitelist source, defaulting to "[]"; loadCallWhitelist decides between its JSON
     * and semicolon formats by looking at the content.
     */
    private final PersistedValue whitelistStore = new PersistedValue("CMCGPANLI", "[]");

    /**
     * Enable flag for the call filter; callEnabledListener acts only while this reads true.
     */
    private final PersistedValue callFilterEnabled = new PersistedValue("PWLE", false);


    private final PersistedValue dialFilterEnabled = new PersistedValue("PDFE", false);

    /**
     * Raw dial whitelist source, in the same formats and with the same default as whitelistStore.
     */
    private final PersistedValue dialFilterStore = new PersistedValue("CMOGF", "[]");

    /**
     * Resolved call whitelist of Contact objects, replaced as a whole by loadCallWhitelist; the
     * listeners use its size to tell whether it has been loaded yet.
     */
    private List whitelistContacts = new ArrayList();

    /**
     * Resolved dial whitelist, playing the same role for dialing as whitelistContacts does for
     * calls.
     */
    private List dialContacts = new ArrayList();


    /**
     * Name holder whose static getters take the instance as an argument; any part may be null, and
     * displayName stays null until it is set.
     */
    static class ContactName {
        private String first;
        private String last;
        private String displayName;


        ContactName(String first, String last) {
            this.first = first;
            this.last = last;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public void setLast(String last) {
            this.last = last;
        }

        public void setFirst(String first) {
            this.first = first;
        }


        static String getDisplayName(ContactName name) {
            return name.displayName;
        }

        static String getLast(ContactName name) {
            return name.last;
        }
        static String getFirst(ContactName name) {
            return name.first;
        }
    }



    /**
     * number keeps the raw input; type is set by this class to one of "home", "mobile", "work",
     * "other" or "", and localizedType to the matching string resource.
     */
    static class PhoneNumber {
        private String number;
        private String type;
        private String formattedNumber;
        private String localizedType;

        PhoneNumber(String number) {
            this.number = number;
        }

        static String getType(PhoneNumber phoneNumber) {
            return phoneNumber.type;
        }
        static String getNumber(PhoneNumber phoneNumber) {
            return phoneNumber.number;
        }
        static String getFormattedNumber(PhoneNumber phoneNumber) {
            return phoneNumber.formattedNumber;
        }

        static String getLocalizedType(PhoneNumber phoneNumber) {
            return phoneNumber.localizedType;
        }

        public void setType(String type) {
            this.type = type;
        }
        public void setFormattedNumber(String formattedNumber) {
            this.formattedNumber = formattedNumber;
        }

        public void setLocalizedType(String localizedType) {
            this.localizedType = localizedType;
        }
    }

    /**
     * The allow, autoreply and location flags come from the parsed JSON and are written back
     * unchanged by the save methods, except that resolveContacts forces allow to true for matched
     * contacts.
     */
    static class Contact {
        private ContactName name;
        private PhoneNumber phone;
        private boolean autoreply;
        private boolean location;

        private boolean allow;

        private String imageName;

        /**
         * First and last may be null; the semicolon input format builds contacts with both of them
         * null.
         */
        Contact(String firstName, String lastName, String phoneNumber) {

            this.name = new ContactName(firstName, lastName);
            this.phone = new PhoneNumber(phoneNumber);
        }

        static boolean isAllow(Contact contact) {
            return contact.allow;
        }

        static boolean isAutoreply(Contact contact) {
            return contact.autoreply;
        }

        static String getImageName(Contact contact) {
            return contact.imageName;
        }

        static boolean isLocation(Contact contact) {
            return contact.location;
        }

        static ContactName getName(Contact contact) {
            return contact.name;
        }

        static PhoneNumber getPhone(Contact contact) {
            return contact.phone;
        }

        public void setName(ContactName name) {
            this.name = name;
        }

        public void setPhone(PhoneNumber phone) {
            this.phone = phone;
        }

        public void setAutoreply(boolean autoreply) {
            this.autoreply = autoreply;
        }

        public void setLocation(boolean location) {
            this.location = location;
        }

        public void setAllow(boolean allow) {
            this.allow = allow;
        }

        public void setImageName(String imageName) {
            this.imageName = imageName;
        }
    }

    /**
     * Reacts to notifications on whitelistStore. Scope 4 always reloads from the store. Scope 1
     * reloads only when a list is already held, so a list that was never loaded stays empty. Any
     * other scope is ignored.
     */
    private final RegistryListener callWhitelistListener = new RegistryListener() {
        @Override
        public void onNotify() {
            if (!permissionChecker.hasPermission()) {
                return;
            }

            if (getValue().getScope() == 4) {
                whitelistContacts.clear();
                loadCallWhitelist();
            } else {
                // The earlier clear does not affect the result, because loadCallWhitelist replaces
                // the field; it only empties the list before the reload.
                if (getValue().getScope() == 1 && whitelistContacts.size() != 0) {
                    whitelistContacts.clear();
                    loadCallWhitelist();
                }
            }

        }
    };

    // dial filter
    private final RegistryListener dialWhitelistListener = new RegistryListener() {
        @Override
        public void onNotify() {
            if (!permissionChecker.hasPermission()) {
                return;
            }

            if (getValue().getScope() == 4) {
                dialContacts.clear();
                loadDialWhitelist();
            } else {
                if (getValue().getScope() == 1 && dialContacts.size() != 0) {
                    dialContacts.clear();
                    loadDialWhitelist();
                }
            }
        }
    };

    /**
     * Watches callFilterEnabled; a value change is routed to onNotify and always reported as
     * handled.
     */
    private final RegistryListener callEnabledListener = new RegistryListener() {
        @Override
        public boolean onValueChanged() {
            onNotify();
            return true;
        }

        @Override
        public void onNotify() {
            if (!permissionChecker.hasPermission()) {
                return;
            }

            // Nothing happens when the flag turns false, so the previously saved filter stays in
            // place. When it is true, an empty list triggers a full load, while a held list is
            // only re-serialized without querying the contacts provider again.
            if (getValue().getBoolValue() && getValue().getScope() == 4) {
                // check if contacts have' been initialized, and if not initialize
                if (whitelistContacts.size() == 0) {
                    loadCallWhitelist();
                } else {
                    // re-write the call filter
                    saveCallFilter(whitelistContacts);
                }
            }
        }
    };

    /**
     * Mirrors callEnabledListener for dialFilterEnabled, using dialContacts and saveDialFilter.
     */
    private final RegistryListener dialEnabledListener = new RegistryListener() {
        @Override
        public boolean onValueChanged() {
            onNotify();
            return true;
        }

        @Override
        public void onNotify() {
            if (!permissionChecker.hasPermission()) {
                return;
            }

            if (getValue().getBoolValue() && getValue().getScope() == 4) {
                // check if contacts have' been initialized, and if not initialize
                if (dialContacts.size() == 0) {
                    loadDialWhitelist();
                } else {
                    // re-write the dial filter
                    saveDialFilter(dialContacts);
                }
            }
        }
    };


    /**
     * The listeners read this field only when they are notified, not at construction, so its
     * declaration after them is fine.
     */
    private final PermissionManager permissionChecker = new PermissionManager();

    public ContactFilterTask(Context context) {
        super(AgsTask.COG_TASK_CONTACTS);

        this.context = context;
    }
    /**
     * Makes three provider inserts: an empty raw contact, a structured-name data row and a phone
     * data row. Both data rows are tied to the raw contact id. The method returns false as soon as
     * any insert yields a null URI, and true only when all three succeed.
     */
    private boolean addToPhonebook(Contact contact) {
        ContentValues values = new ContentValues();
        Uri rawContactUri = MAMContentResolverManagement.insert(context.getContentResolver(), ContactsContract.RawContacts.CONTENT_URI, values);
        if (rawContactUri == null) {
            return false;
        }
        // parseId reads the numeric id at the end of the returned URI; the two data rows that
        // follow need it to attach to this raw contact.
        long rawContactId = ContentUris.parseId(rawContactUri);

        // Add name
        values.clear();
        values.put(ContactsContract.Contacts.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ContactName.getFirst(Contact.getName(contact)));
        values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, ContactName.getLast(Contact.getName(contact)));
        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, ContactName.getDisplayName(Contact.getName(contact)));

        Uri dataUri = MAMContentResolverManagement.insert(context.getContentResolver(), ContactsContract.Data.CONTENT_URI, values);
        if (dataUri == null) {
            return false;
        }

        // Add phone
        values.clear();
        values.put(ContactsContract.Contacts.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Contacts.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Contacts.Data.DATA1, PhoneNumber.getNumber(Contact.getPhone(contact)));
        // Only "home" and "mobile" are matched, ignoring case. Any other type, "other" included,
        // is stored as the other type.
        int type;
        // resolveContacts sets the type to "other" before calling, so the contacts it creates
        // reach the TYPE_OTHER branch.
        if ("home".equalsIgnoreCase(PhoneNumber.getType(Contact.getPhone(contact)))) {
            type = 1;
        } else if ("mobile".equalsIgnoreCase(PhoneNumber.getType(Contact.getPhone(contact)))) {
            type = 2;
        } else {
            type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        }
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, type);
        dataUri = MAMContentResolverManagement.insert(context.getContentResolver(), ContactsContract.Data.CONTENT_URI, values);
        return dataUri != null;
    }

    /**
     * Queries the data rows that have the structured-name MIME type for the given contact id,
     * ordered by given name, and reads only the first row. If no row matches, the result has null
     * first, last and display name.
     */
    private ContactName readContactName(String cid) {
        ContactName result = null;
        String[] whereParams = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                cid};

        final Cursor cursor = MAMContentResolverManagement.query(context.getContentResolver(), ContactsContract.Data.CONTENT_URI,
                null, ContactsContract.CommonDataKinds.StructuredName.MIMETYPE
                        + " = ? AND " + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ?",
                whereParams, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);

        if (!cursor.moveToFirst()) {
            cursor.close();
            return new ContactName(null, null);
        }

        String firstName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
        String lastName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
        String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        result = new ContactName(firstName, lastName);
        result.setDisplayName(displayName);
        cursor.close();


        return result;
    }

    /**
     * Null parts count as empty, so only non-empty parts are joined. For example, ("Ann", null)
     * gives "Ann", ("Ann", "Lee") gives "Ann Lee" and (null, "") gives "".
     */
    private static String joinName(ContactName name) {
        String first = ContactName.getFirst(name) == null ? "" : ContactName.getFirst(name);
        String last = ContactName.getLast(name) == null ? "" : ContactName.getLast(name);
        if (first.length() == 0) {
            return last;
        }
        if (last.length() == 0) {
            return first;
        }
        return String.format("%s %s", first, last);
    }

    /**
     * Builds a new list and mutates the input contacts along the way. A number with no provider
     * match, which includes an empty number or a failed lookup, gets a new phone book entry and is
     * kept only if addToPhonebook succeeds. A matched number has its name and phone replaced with
     * provider data and is always kept.
     */
    private List resolveContacts(List list) {
        List resolvedList = new ArrayList();
        // Counter for generated names within one call; it starts at 1 and rises only for nameless
        // contacts. Two nameless unknown numbers get the last names "Contact1" and "Contact2",
        // each with the device name as first name.
        int contEnum = 1;
        for (Contact c : (List<Contact>)list) {
            String cid = lookupContactId(PhoneNumber.getNumber(Contact.getPhone(c)));
            if (cid.length() == 0) {
                // The inner if has no enclosing braces, so a name is generated only when both
                // first and last are null or empty; a contact with only one part keeps it as is.
                if ((ContactName.getFirst(Contact.getName(c)) == null) || ContactName.getFirst(Contact.getName(c)).length() == 0)
                    if ((ContactName.getLast(Contact.getName(c)) == null)|| ContactName.getLast(Contact.getName(c)).length() == 0) {
                        String deviceName = SessionUtils.getDeviceName();
                        String contactName = String.format(Locale.US,"Contact%d", contEnum++);
                        Contact.getName(c).setFirst(deviceName);
                        Contact.getName(c).setLast(contactName);
                    }

                // This display name joins both parts with String.format, unlike the joinName path
                // used for matched contacts.
                Contact.getName(c).setDisplayName(String.format("%s %s", ContactName.getFirst(Contact.getName(c)), ContactName.getLast(Contact.getName(c))));
                // A new entry has no provider formatting yet, so the raw number doubles as the
                // formatted number, and the type "other" is both stored and localized.
                Contact.getPhone(c).setFormattedNumber(PhoneNumber.getNumber(Contact.getPhone(c)));
                Contact.getPhone(c).setType("other");
                Contact.getPhone(c).setLocalizedType(context.getResources().getString(R.string.other));
                if (addToPhonebook(c)) {
                    resolvedList.add(c);
                }
            } else {
                // read the contact name & displayName
                c.setName(readContactName(cid));
                // read the phone number
                c.setPhone(lookupPhoneNumber(PhoneNumber.getNumber(Contact.getPhone(c)), context));
                // The provider's own display name read by readContactName is overwritten here by
                // joinName of the first and last names.
                Contact.getName(c).setDisplayName(joinName(Contact.getName(c)));
                // populate imagefile
                Uri imageUri = lookupContactPhotoUri(cid);
                // A contact gets a photo URI only if it has a photo data row; otherwise it gets
                // the fixed image name "contact_check".
                if (imageUri != null) {
                    c.setImageName(imageUri.toString());
                } else {
                    c.setImageName("contact_check");

                }
                // Matched contacts are always allowed, overriding any allow value parsed from
                // JSON; newly added contacts keep their parsed flag.
                c.setAllow(true);
                resolvedList.add(c);
            }
        }
        return  resolvedList;
    }

    /**
     * Detects the format from the content. Any occurrence of "name" means JSON for parseContacts.
     * Otherwise, a first character other than '[' means semicolon-separated numbers, so
     * "5551234;5559876" gives two contacts with null names. Anything else, such as the default
     * "[]", yields an empty list. The resolved list replaces the field before being saved.
     */
    private void loadCallWhitelist() {
        String data = whitelistStore.getString();
        List whileListContacts = new ArrayList();
        if (data.contains("name")) {

            // likely a json string
            whileListContacts = parseContacts(data);
        } else if (data.charAt(0) != '[') {
            // unpack a ; delimited string
            String[] contactsArrays = data.split(";");
            for (String contactNumber : contactsArrays) {
                whileListContacts.add(new Contact(null, null, contactNumber));
            }
        }

        // Assigning the field before saving means later listener size checks see the resolved
        // count.
        whitelistContacts = resolveContacts(whileListContacts);
        saveCallFilter(whitelistContacts);

    }
    /**
     * Same format detection and flow as loadCallWhitelist, reading dialFilterStore and filling
     * dialContacts and the dial filter.
     */
    private void loadDialWhitelist() {
        String data = dialFilterStore.getString();
        List whileListContacts = new ArrayList();
        if (data.contains("name")) {
            // likely a json string
            whileListContacts = parseContacts(data);
        } else if (data.charAt(0) != '[') {
            // unpack a ; delimited string
            String[] contactsArrays = data.split(";");
            for (String contactNumber : contactsArrays) {
                whileListContacts.add(new Contact(null, null, contactNumber));
            }
        }
        dialContacts = resolveContacts(whileListContacts);
        saveDialFilter(dialContacts);

    }
    /**
     * Missing keys read as "" from optString and false from optBoolean, and an entry without a
     * name object gets first "" and last "Unknown". A JSONException is logged together with the
     * raw input, and the contacts parsed before the failure are still returned.
     */
    private List parseContacts(String whitelist) {
        List resultList = new ArrayList();
        try {
            JSONArray whitelistContacts = new JSONArray(whitelist);
            JSONObject jsonObject;
            String firstJsonStr;
            String lastJsonStr;
            String number;
            boolean jsonAllow;
            boolean jsoAutoreply;
            boolean jsonLocation;

            for (int i=0; i < whitelistContacts.length(); i++) {
                 // Each element is turned back into text and parsed again as an object. An element
                 // that is not object text, such as a bare number, makes this constructor throw,
                 // which ends the loop.
                 jsonObject = new JSONObject(whitelistContacts.optString(i, "{}"));
                 JSONObject nameObject = jsonObject.optJSONObject("name");
                 if (nameObject != null) {
                     firstJsonStr = nameObject.optString("first");
                     lastJsonStr = nameObject.optString("last");
                 } else {
                     firstJsonStr = "";
                     lastJsonStr = "Unknown";
                 }
                 number = jsonObject.optString("number");
                 jsonAllow = jsonObject.optBoolean("allow");
                 jsoAutoreply = jsonObject.optBoolean("autoreply");
                 jsonLocation = jsonObject.optBoolean("location");
                 Contact contact = new Contact(firstJsonStr, lastJsonStr,number);
                 contact.setAllow(jsonAllow);
                 contact.setAutoreply(jsoAutoreply);
                 contact.setLocation(jsonLocation);
                 resultList.add(contact);
            }

        } catch (JSONException e) {
            logger.error(this, "unable to parse whitelist: " + whitelist);
        }
        return resultList;
    }

    /**
     * Serializes each contact as an object with a nested name plus the phone, image and flag
     * fields. The array is then written and saved under "AcornCallFilter". With the platform
     * JSONObject, putting a null value removes the key, so null fields are left out. A
     * JSONException still saves the objects added before it.
     */
    private void saveCallFilter(List list) {
        JSONArray whitelistArray = new JSONArray();
        try {
            for (Contact c : (List<Contact>)list) {
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonName = new JSONObject();
                jsonName.put("first", ContactName.getFirst(Contact.getName(c)));
                jsonName.put("last", ContactName.getLast(Contact.getName(c)));
                jsonName.put("displayName", ContactName.getDisplayName(Contact.getName(c)));
                jsonObject.put("name", jsonName);
                jsonObject.put("number", PhoneNumber.getNumber(Contact.getPhone(c)));
                jsonObject.put("type", PhoneNumber.getType(Contact.getPhone(c)));
                jsonObject.put("formattedNumber", PhoneNumber.getFormattedNumber(Contact.getPhone(c)));
                jsonObject.put("localizedType", PhoneNumber.getLocalizedType(Contact.getPhone(c)));
                jsonObject.put("imageName", Contact.getImageName(c));
                jsonObject.put("autoreply", Contact.isAutoreply(c));
                jsonObject.put("allow", Contact.isAllow(c));
                jsonObject.put("location", Contact.isLocation(c));
                whitelistArray.put(jsonObject);
            }
        } catch (JSONException e) {
            logger.error(this, "unable to set acorn contact filter: " + e.getMessage());
        }
        (new PersistedValue("AcornCallFilter", "[]")).setValue(whitelistArray.toString()).save();
    }

    /**
     * Same serialization as saveCallFilter, saved under "AcornDialFilter".
     */
    private void saveDialFilter(List list) {
        JSONArray whitelistArray = new JSONArray();
        try {
            for (Contact c : (List<Contact>)list) {
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonName = new JSONObject();
                jsonName.put("first", ContactName.getFirst(Contact.getName(c)));
                jsonName.put("last", ContactName.getLast(Contact.getName(c)));
                jsonName.put("displayName", ContactName.getDisplayName(Contact.getName(c)));
                jsonObject.put("name", jsonName);
                jsonObject.put("number", PhoneNumber.getNumber(Contact.getPhone(c)));
                jsonObject.put("type", PhoneNumber.getType(Contact.getPhone(c)));
                jsonObject.put("formattedNumber", PhoneNumber.getFormattedNumber(Contact.getPhone(c)));
                jsonObject.put("localizedType", PhoneNumber.getLocalizedType(Contact.getPhone(c)));
                jsonObject.put("imageName", Contact.getImageName(c));
                jsonObject.put("autoreply", Contact.isAutoreply(c));
                jsonObject.put("allow", Contact.isAllow(c));
                jsonObject.put("location", Contact.isLocation(c));
                whitelistArray.put(jsonObject);
            }
        } catch (JSONException e) {
            logger.error(this, "unable to set acorn contact filter: " + e.getMessage());
        }
        (new PersistedValue("AcornDialFilter", "[]")).setValue(whitelistArray.toString()).save();
    }

    /** {@inheritDoc} */
    @Override
    protected void handleTopic (String topic, TopicMessage event)
    {
        // Acts only on PermissionEvent messages for the contacts permission topic. A grant that is
        // not revoked reloads both lists, without consulting permissionChecker.
        if (topic.equals("com.cogosense.policy.mm.permissions.contacts") && event instanceof  PermissionEvent) {
            PermissionEvent pev = (PermissionEvent)event;
            if (!pev.isRevoked() && pev.isGranted()) {
                if (whitelistContacts.size() != 0) {
                    whitelistContacts.clear();
                }
                if (dialContacts.size() != 0) {
                    dialContacts.clear();
                }
                loadCallWhitelist();
                loadDialWhitelist();
            }
        }
    }

    /**
     * Looks up the number through the PhoneLookup filter URI and returns the first match's contact
     * id as a decimal string. A null or empty number, no match, or any exception returns "", and
     * the exception is logged; the exception case includes a null cursor failing at moveToFirst.
     */
    public String lookupContactId(String phoneNumber) {
        String contactId = "";
        if (phoneNumber == null || phoneNumber.length() == 0)
            return contactId;
        final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        final String[] projection = { ContactsContract.PhoneLookup.CONTACT_ID };
        try {
            Cursor cursor = MAMContentResolverManagement.query(context.getContentResolver(), uri, projection, null,null,null);
            try {
                if (cursor.moveToFirst()) {
                    contactId = String.valueOf(cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup.CONTACT_ID)));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            logger.error(this,"Error in checking for existing contacts, error: "+e.getMessage());
        }
        return contactId;
    }

    /**
     * Returns null when the cursor is null or has no row. Otherwise, number keeps the input, while
     * formattedNumber takes the provider's stored NUMBER. A type code outside the four handled
     * cases leaves type and localizedType as "".
     */
    public PhoneNumber lookupPhoneNumber(String number, Context context) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String[] projection = new String[]{
                ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.PhoneLookup.TYPE
        };

        String localizedType = "";
        String type = "";
        PhoneNumber result = null;
        String formattedNumber;
        Cursor cursor = MAMContentResolverManagement.query(context.getContentResolver(), uri, projection, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int phoneType = cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup.TYPE));
                // labels come from the task's own context, not the passed one
                switch (phoneType) {
                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                        localizedType = this.context.getResources().getString(R.string.mobile);
                        type = "mobile";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                        localizedType = this.context.getResources().getString(R.string.home);
                        type = "home";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                        localizedType = this.context.getResources().getString(R.string.work);
                        type = "work";
                        break;
                    case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                        localizedType = this.context.getResources().getString(R.string.other);
                        type = "other";
                        break;
                }
                formattedNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.NUMBER));
                result = new PhoneNumber(number);
                result.setType(type);
                result.setFormattedNumber(formattedNumber);
                result.setLocalizedType(localizedType);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Only checks that a photo data row exists for the contact, then builds the contact's photo
     * URI rather than reading the row. It returns null for a null cursor, no row, or a query
     * exception. contactId must be numeric, as the ids from lookupContactId are, because
     * Long.parseLong runs outside the try.
     */
    public Uri lookupContactPhotoUri(String contactId) {
        //check if we can pick the photo from the contacts
        String select = "contact_id=? AND " +
            ContactsContract.Contacts.Data.MIMETYPE + "='" +
            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";

        try {
            Cursor c = MAMContentResolverManagement.query(context.getContentResolver(), ContactsContract.Data.CONTENT_URI,
                    null, select, new String[]{contactId}, null);
            if (c == null) {
                return null;
            }
            try {
                if (!c.moveToFirst()) {
                    return null;
                }
            } finally {
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // For id "42", this builds the content URI for contact 42 and then appends the photo
        // directory segment to it.
        Uri baseUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
        Uri finalUri = Uri.withAppendedPath(baseUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        return finalUri;
    }



    /** {@inheritDoc} */
    @Override
    public boolean isOpen ()
    {
        logger.debug(this, "open");
        // Registration happens only when the base open succeeds; then all four store listeners are
        // attached under this task id and the permission topic is subscribed, so later grants
        // reach handleTopic.
        if (super.isOpen())
        {

                whitelistStore.addListener(getTaskId(), callWhitelistListener);
                dialFilterStore.addListener(getTaskId(), dialWhitelistListener);
                callFilterEnabled.addListener(getTaskId(), callEnabledListener);
                dialFilterEnabled.addListener(getTaskId(), dialEnabledListener);
                subscribe("com.cogosense.policy.mm.permissions.contacts");

            logger.info(this, "contacts task opened");
            return true;
        }

        return false;
    }

    @Override
    public boolean close(boolean forceClose) {
        // Detaches all four listeners and the topic whenever the base call succeeds, whether
        // forceClose is true or false.
        if (super.close(forceClose)) {
            whitelistStore.removeListeners();
            dialFilterStore.removeListeners();
            callFilterEnabled.removeListeners();
            dialFilterEnabled.removeListeners();
            unsubscribe("com.cogosense.policy.mm.permissions.contacts");
            logger.info(this, "contacts task closed");
            return true;
        }
        return false;
    }


}
