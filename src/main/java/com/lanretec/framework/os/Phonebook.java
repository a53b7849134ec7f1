package com.lanretec.framework.os;

import java.util.Vector;

/**
 * The phone's contacts. Contacts are known by an id string. The dialog steps (add, add to an
 * existing contact, open, choose) return at once and report to a ContactListener: result 0 when
 * the user completed the step, 1 when cancelled.
 */
public interface Phonebook {

    /** Field type of a phone number. */
    int FIELD_PHONE = 4096;
    /** Field type of an e-mail address. */
    int FIELD_EMAIL = 8192;
    /** getAbilities bits: a contact can be added, a contact can be opened. */
    int ABILITY_ADD = 1;
    int ABILITY_OPEN = 2;

    /** One typed value of a contact. */
    class Field {
        public int type;
        public String value;

        public Field(int type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    interface ContactListener {
        /** resultData is the chosen value for chooseContact, null otherwise. */
        void onContactResult(String contactId, int result, Object resultData);
    }

    boolean isPhoneNumber(String s);

    /** True when both strings dial the same number. */
    boolean comparePhones(String a, String b);

    /** The contact's name, or null when there is no such contact. */
    String getDisplayName(String contactId);

    /** The contact's phone Fields, or null when there is no such contact. */
    Vector<Field> getPhones(String contactId);

    /** The contact's e-mail Fields, never null. */
    Vector<Field> getEmails(String contactId);

    /** A "contact://" image reference of the contact's picture, or null when it has none. */
    String getPicture(String contactId, String phone);

    void cleanPictureCache();

    int getAbilities();

    /** Offers to create a contact holding the field; reports the new contact's id. */
    void addContactDialog(Field f, ContactListener l);

    /** Offers to add the field to a contact the user picks; reports that contact's id. */
    void addToExistingContact(Field f, ContactListener l);

    /** Shows the contact for editing; false when there is no such contact. */
    boolean openContact(String contactId, ContactListener l);

    /** Lets the user pick one value of the given field type; reports it as resultData. */
    void chooseContact(int fieldType, ContactListener l);
}
