/*
 * Edits a list of contacts, each a name, a phone number and an image, that is stored as JSON under
 * a key the caller gives to setContacts. The expected order is newInstance, then setContacts and
 * optionally setReadOnly, before the view is created; onCreateView builds a ContactAdapter over
 * the same list. The floating button opens the system contact picker, handlePickResult turns the
 * picked row into an item and adds it, and a swipe removes an item and its saved photo. submit
 * writes every item back as JSON to the host under the same storage key.
 */
package com.drarotec.policy.screen;

import com.drarotec.policy.R;
import acorn.core.SessionUtils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarotec.policy.permissions.PermissionManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.microsoft.intune.mam.client.content.MAMContentResolverManagement;

import app.defect.AppLogger;
import app.registry.PersistedValue;

import config.Constants;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ContactFilterFragment extends Fragment implements Submittable, IndexListener {
    private ContactAdapter adapter;
    /**
     * A value of one or less gives a single-column list; anything higher gives a grid with that
     * many columns.
     */
    private int columnCount = 1;
    /**
     * Folder for contact photos saved as PNG; set in onCreate.
     */
    private String imageDir;
    private List<ContactFilterItem> items;
    private final AppLogger log = new AppLogger(Constants.SCREEN_LOG_TAG);
    /**
     * Read in onCreateView, so it must be set before the view is built.
     */
    private boolean readOnly = false;
    private OnValueChangedListener host;
    /**
     * The key the list is stored and submitted under; it is also kept in the arguments so a
     * re-created page can reload it.
     */
    private String storageKey;

    /**
     * Holds a contact's display name plus a first and a last name; two names are equal when their
     * full names match.
     */
    class ContactName {
        /**
         * Titles are matched case-sensitively, with and without a trailing dot, and only the first
         * word is checked.
         */
        private final List<String> titles = Arrays.asList("Mr", "Master", "Ms", "Mx", "Mrs", "Miss", "Dr", "Mr.", "Master.", "Ms.", "Mx.", "Mrs.", "Miss.", "Dr.");
        private String firstName;
        private String lastName;
        private String fullName;

        ContactName(String firstName2, String lastName2) {
            this.firstName = firstName2;
            this.lastName = lastName2;
            this.fullName = String.format("%s %s", new Object[]{firstName2, lastName2});
        }

        ContactName(String name) {
            this.fullName = name;
            splitName();
        }

        // Derives first and last name from the full name, skipping a leading title
        private void splitName() {
            // Example: "Dr Jane Q Doe" drops the title and gives first Jane, last Doe, and the
            // middle word is ignored. "Dr" alone leaves no words and gives first "unknown"; an
            // empty full name splits to one empty word, so the first name is empty.
            String[] nameSplit = this.fullName.split(" ");
            if (this.titles.contains(nameSplit[0])) {
                nameSplit = Arrays.copyOfRange(nameSplit, 1, nameSplit.length);
            }
            int length = nameSplit.length;
            if (length == 0) {
                this.firstName = "unknown";
                this.lastName = "";
            } else if (length == 1) {
                this.firstName = nameSplit[0];
                this.lastName = "";
            } else {
                this.firstName = nameSplit[0];
                this.lastName = nameSplit[nameSplit.length - 1];
            }
        }

        String getFullName() {
            return this.fullName;
        }

        String getLastName() {
            return this.lastName;
        }

        String getFirstName() {
            return this.firstName;
        }

        @Override // java.lang.Object
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }
            if (other instanceof ContactName) {
                return this.fullName.equals(((ContactName) other).fullName);
            }
            return false;
        }

        /**
         * Replaces only the display text when a first or last name is already known; when both are
         * null or empty, the parts are derived from the new full name. Example: a name built from
         * "Jane" and "Doe" keeps them after setFullName("Dr J. Doe").
         */
        void setFullName(String fullName2) {
            this.fullName = fullName2;
            if (SessionUtils.isNullOrEmpty(this.firstName) && SessionUtils.isNullOrEmpty(this.lastName)) {
                splitName();
            }
        }
    }

    /**
     * number and type are fixed at construction; the formatted and localized forms start as copies
     * of them and may be replaced. Equality looks only at the formatted form.
     */
    class ContactNumber {
        private String formattedNumber;
        private String localizedType;
        private final String number;
        private final String type;

        ContactNumber(String number2, String type2) {
            this.number = number2;
            this.formattedNumber = number2;
            this.type = type2;
            this.localizedType = type2;
        }

        String getFormattedNumber() {
            return this.formattedNumber;
        }

        String getLocalizedType() {
            return this.localizedType;
        }

        String getNumber() {
            return this.number;
        }

        String getType() {
            return this.type;
        }

        void setFormattedNumber(String formattedNumber2) {
            this.formattedNumber = formattedNumber2;
        }

        @Override // java.lang.Object
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }
            if (other instanceof ContactNumber) {
                return this.formattedNumber.equals(((ContactNumber) other).formattedNumber);
            }
            return false;
        }

        void setLocalizedType(String localizedType2) {
            this.localizedType = localizedType2;
        }
    }

    /**
     * Equal items have equal names and equal numbers under the rules above; the allowed, autoreply
     * and location flags start false and take no part in equality.
     */
    class ContactFilterItem {
        private final ContactName contact;
        private boolean allowed;
        private boolean autoreply;
        private final String imageName;
        private boolean location;
        private final ContactNumber number;

        ContactFilterItem(ContactName contact2, ContactNumber number2, String imageName2) {
            this.contact = contact2;
            this.number = number2;
            this.imageName = imageName2;
            this.allowed = false;
            this.autoreply = false;
            this.location = false;
        }

        /**
         * Goes through the outer fragment, so it resolves against that fragment's image folder and
         * context.
         */
        Drawable loadImage() {
            return ContactFilterFragment.this.loadIcon(ContactFilterFragment.this.getContext(), this.imageName);
        }

        String getImageName() {
            return this.imageName;
        }

        ContactName getContact() {
            return this.contact;
        }

        ContactNumber getNumber() {
            return this.number;
        }

        boolean isLocation() {
            return this.location;
        }

        boolean isAllowed() {
            return this.allowed;
        }

        boolean isAutoreply() {
            return this.autoreply;
        }

        void setAllowed(boolean allowed2) {
            this.allowed = allowed2;
        }

        void setAutoreply(boolean autoreply2) {
            this.autoreply = autoreply2;
        }

        void setLocation(boolean location2) {
            this.location = location2;
        }

        @Override // java.lang.Object
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }
            if (!(other instanceof ContactFilterItem) || !this.contact.equals(((ContactFilterItem) other).contact) || !this.number.equals(((ContactFilterItem) other).number)) {
                return false;
            }
            return true;
        }
    }

    private String resolveDir(String type) {
        return SessionUtils.getFile(type);
    }

    /**
     * Writes imageDir/<fileName>.png and returns the name without the extension, the form that
     * loadIcon, iconPath and deleteImage expect; the stream is closed even if compressing throws.
     * PNG is lossless, so the quality of 100 doesn't change the output.
     */
    private String saveBitmap(String fileName, Bitmap bitmap) throws IOException {
        File imageFile = new File(this.imageDir, fileName + ".png");
        FileOutputStream outputStream = new FileOutputStream(imageFile);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
        } finally {
            outputStream.close();
        }
        return fileName;
    }

    private Drawable loadIcon(Context context, String fileName) {
        // contact_check is the built-in placeholder stored when a contact has no photo; no file
        // exists for it.
        if (fileName.equals("contact_check"))
            return context.getResources().getDrawable(R.drawable.contact_check, null);
        else
            return Drawable.createFromPath(this.iconPath(fileName));
    }

    private String iconPath(String fileName) {
        return this.imageDir + "/" + fileName + ".png";
    }

    /** The system re-creates a shown page with this; onCreate takes its host and list back. */
    public ContactFilterFragment() {
    }

    private ContactFilterFragment(OnValueChangedListener host2) {
        this.host = host2;
    }

    /**
     * The column count goes through the arguments; setContacts later adds the storage key to the
     * same bundle, so the bundle must exist.
     */
    public static ContactFilterFragment newInstance(OnValueChangedListener host2, int columnCount2) {
        ContactFilterFragment fragment = new ContactFilterFragment(host2);
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each element carries a nested name object and top-level number, type and flag keys, the same
     * layout submit writes. The name is built from first and last and then given the display name,
     * so it is re-split only when both parts are empty. A JSON error is logged and the items read
     * before it are returned.
     */
    private List<ContactFilterItem> parseContacts(String json) {
        List<ContactFilterItem> items2 = new ArrayList<>();
        try {
            JsonArray jsonArray = new JsonArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JsonObject jsonObject = jsonArray.getJsonObject(i);
                JsonObject nameObject = jsonObject.getJsonObject("name");
                String firstName = nameObject.optString("first");
                String lastName = nameObject.optString("last");
                String fullName = nameObject.optString("displayName");
                String number = jsonObject.optString("number");
                String formattedNumber = jsonObject.optString("formattedNumber");
                String type = jsonObject.optString("type");
                String localizedType = jsonObject.optString("localizedType");
                String imageName = jsonObject.optString("imageName");
                boolean allow = jsonObject.optBoolean("allow");
                boolean autoreply = jsonObject.optBoolean("autoreply");
                boolean location = jsonObject.optBoolean("location");
                ContactName name = new ContactName(firstName, lastName);
                name.setFullName(fullName);
                ContactNumber contactNumber = new ContactNumber(number, type);
                contactNumber.setLocalizedType(localizedType);
                contactNumber.setFormattedNumber(formattedNumber);
                ContactFilterItem item = new ContactFilterItem(name, contactNumber, imageName);
                item.setAllowed(allow);
                item.setAutoreply(autoreply);
                item.setLocation(location);
                items2.add(item);
            }
        } catch (JsonException e) {
            this.log.warn(this, "unable to parse whitelist: " + json);
        }
        return items2;
    }

    /**
     * Called with the picker's result and reads the first row of the picked phone-number URI. Any
     * exception on the way, such as a type value that is not an integer, is printed and nothing is
     * added.
     */
    private void handlePickResult(Context context, Intent result) {
        String imageName;
        try {
            Uri uri = result.getData();
            if (uri != null) {
                Cursor cursor = MAMContentResolverManagement.query(context.getContentResolver(), uri, null, null, null, null);
                Bitmap bitmap = null;
                String name = null;
                String number = null;
                String formattedNumber = null;
                String accountType = null;
                String localizedType = null;
                ContactName contactName = null;
                if (cursor != null) {
                    try {
                    if (cursor.moveToFirst()) {
                        number = cursor.getString(cursor.getColumnIndex("data1"));
                        String type = cursor.getString(cursor.getColumnIndex("data2"));
                        name = cursor.getString(cursor.getColumnIndex("display_name"));
                        String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                        String contactID = cursor.getString(cursor.getColumnIndex("contact_id"));
                        // Keeps only digits and plus signs; for example "+1 (234) 567-89" becomes
                        // "+123456789".
                        formattedNumber = number.replaceAll("[^+0-9]", "");
                        // Code 1 maps to the home strings, 2 and 17 to mobile and 3 to work; any
                        // other code falls back to home.
                        switch (Integer.valueOf(type).intValue()) {
                            case 1:
                                accountType = getString(R.string.contact_localized_home_type);
                                localizedType = getString(R.string.contact_home_type);
                                break;
                            case 2:
                                accountType = getString(R.string.contact_localized_mobile_type);
                                localizedType = getString(R.string.contact_mobile_type);
                                break;
                            case 3:
                                accountType = getString(R.string.contact_localized_work_type);
                                localizedType = getString(R.string.contact_work_type);
                                break;
                            case 17:
                                accountType = getString(R.string.contact_localized_mobile_type);
                                localizedType = getString(R.string.contact_mobile_type);
                                break;
                            default:
                                accountType = getString(R.string.contact_localized_home_type);
                                localizedType = getString(R.string.contact_home_type);
                                break;
                        }
                        // Without contacts permission no photo or structured name is read, so the
                        // name is later split from the display name alone.
                        if (!new PermissionManager().hasContactsPermission()) {
                            contactName = null;
                            bitmap = null;
                        } else {
                            bitmap = null;
                            if (photoUri != null) {
                                bitmap = loadContactPhoto(context, Long.parseLong(contactID));
                            }
                            // With a structured name row, first and last come from that row, and
                            // setFullName keeps them unless both are empty.
                            contactName = queryContactName(context, contactID);
                            if (contactName != null)
                                contactName.setFullName(name);
                        }
                    }
                    } finally {
                        // Closed in finally so the cursor is released even when reading a column
                        // throws.
                        cursor.close();
                    }
                }
                // Reached when no structured name was read; the display name is split into parts.
                if (contactName == null) {
                    contactName = new ContactName(name);
                }
                // A photo is saved under a random UUID name so each pick gets its own file;
                // without a photo the placeholder name is stored.
                if (bitmap != null) {
                    imageName = saveBitmap(UUID.randomUUID().toString(), bitmap);
                } else {
                    imageName = "contact_check";
                }
                // The digits-only form becomes the stored number and the picker's raw text becomes
                // the formatted number, which drives equality and display.
                ContactNumber contactNumber = new ContactNumber(formattedNumber, accountType);
                contactNumber.setFormattedNumber(number);
                contactNumber.setLocalizedType(localizedType);
                // Adding through the adapter updates the shared list and refreshes the rows.
                this.adapter.addItem(new ContactFilterItem(contactName, contactNumber, imageName));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The placeholder has no file, so only saved photos are deleted.
     */
    private void deleteImage(String name) {
        if (!name.equals("contact_check"))
            new File(this.imageDir, name + ".png").delete();
    }

    /**
     * In the structured-name row, data2 is the given name and data3 the family name. If the cursor
     * is null or has no row, null is returned.
     */
    private ContactName queryContactName(Context context, String contactID) {
        ContactName contactName = null;
        // The contact id is passed as a bound selection argument rather than being put into the
        // query text.
        Cursor cursor = MAMContentResolverManagement.query(context.getContentResolver(), ContactsContract.Data.CONTENT_URI, null, "mimetype = ? AND contact_id = ?", new String[]{"vnd.android.cursor.item/name", contactID}, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                contactName = new ContactName(cursor.getString(cursor.getColumnIndex("data2")), cursor.getString(cursor.getColumnIndex("data3")));
            cursor.close();
        }
        return contactName;
    }

    /**
     * Returns null when the contact has no photo stream or reading fails; the stream is closed
     * after decoding.
     */
    private Bitmap loadContactPhoto(Context context, long contactId) {
        Bitmap bitmap = null;
        try {
            InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
            if (inputStream != null) {
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Also writes the key into the arguments, which the system keeps when it re-creates the page,
     * so onCreate can reload the stored list. Call it before the view is built, since the adapter
     * keeps the list it finds then.
     */
    void setContacts(String contacts, String storageKey2) {
        this.items = parseContacts(contacts);
        this.storageKey = storageKey2;
        requireArguments().putString("storage-key", storageKey2);
    }

    void setReadOnly(boolean readOnly2) {
        this.readOnly = readOnly2;
    }

    @Override // com.drarotec.policy.screen.IndexListener
    public void onIndexChanged(int index) {
        // Removes the row at index from the shared list, then deletes that item's image.
        ContactFilterItem item = this.adapter.removeItem(index);
        if (item != null) {
            deleteImage(item.getImageName());
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the contact pick started by the floating button with request code 1007, and
        // only with a successful result and data.
        if (requestCode == 1007 && resultCode == Activity.RESULT_OK && data != null)
            handlePickResult(getContext(), data);
    }

    @Override // androidx.fragment.app.Fragment
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved here so the image helpers have a folder before any view or pick result uses it.
        this.imageDir = resolveDir("contactImages");
        if (getArguments() != null) {
            this.columnCount = getArguments().getInt("column-count");
        }
        // A page that the system re-created is hosted by the page below it and shows the stored
        // list again.
        if (this.host == null && savedInstanceState != null) {
            this.host = (OnValueChangedListener) ContainerFragment.pageBelow(this);
            String key = requireArguments().getString("storage-key");
            setContacts(new PersistedValue(key, "[]").getString(), key);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // No menu is inflated here; the page only turns on the action bar's up arrow.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar supportBar = activity.getSupportActionBar();
            if (supportBar != null) {
                supportBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_list, container, false);
        Context context = view.getContext();
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        // Example: a column count of 3 gives a three-column grid, while 0 or 1 gives a plain list.
        if (this.columnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, this.columnCount));
        }
        recyclerView.addItemDecoration(new DividerItemDecoration(context, 1));
        this.adapter = new ContactAdapter(this.items);
        recyclerView.setAdapter(this.adapter);
        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // A read-only page gets no swipe-to-delete and no add button.
        if (!this.readOnly) {
            new ItemTouchHelper(new SwipeToDeleteCallback(this, getContext(), !this.readOnly)).attachToRecyclerView(recyclerView);
            // Opens the system picker over phone numbers, so the result URI points at one number
            // row, as handlePickResult expects.
            fab.setOnClickListener(view1 -> startActivityForResult(new Intent("android.intent.action.PICK", ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 1007));
            fab.show();
        } else {
            fab.hide();
        }
        // Needed for onCreateOptionsMenu to run and show the up arrow.
        setHasOptionsMenu(true);
        return view;
    }

    @Override // androidx.fragment.app.Fragment
    public void onDetach() {
        super.onDetach();
    }

    @Override // com.drarotec.policy.screen.Submittable
    public boolean submit() {
        JsonArray contacts = new JsonArray();
        // Writes every item with the same keys parseContacts reads, so a stored list loads back
        // with its names, numbers, image names and flags.
        for (ContactFilterItem number : this.items) {
            JsonObject object = new JsonObject();
            JsonObject name = new JsonObject();
            try {
                name.put("first", number.getContact().getFirstName()).put("last", number.getContact().getLastName()).put("displayName", number.getContact().getFullName());
                object.put("name", name).put("number", number.getNumber().getNumber()).put("type", number.getNumber().getType()).put("localizedType", number.getNumber().getLocalizedType()).put("formattedNumber", number.getNumber().getFormattedNumber()).put("imageName", number.getImageName()).put("autoreply", number.isAutoreply()).put("allow", number.isAllowed()).put("location", number.isLocation());
            } catch (JsonException ex) {
                AppLogger appLogger = this.log;
                appLogger.error(this, "unable to encode app element for app name: " + number.getContact().getFullName(), ex);
            }
            contacts.put(object);
        }
        // Always reports to the host under storageKey and returns true.
        this.host.onValueChanged(this.storageKey, contacts.toString());
        return true;
    }
}
