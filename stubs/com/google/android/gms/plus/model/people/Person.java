/*
 * Stand-in for the Google+ API's Person (see Plus in stubs/): the person of a device's Google account.
 */
package com.google.android.gms.plus.model.people;

public class Person {

    private final String accountName;

    public Person(String accountName) {
        this.accountName = accountName;
    }

    public String getId() {
        // Not a Google+ ID: the hex hash of the lower-cased account name, so it stays the same for
        // one account.
        return Integer.toHexString(accountName.toLowerCase().hashCode());
    }

    public String getDisplayName() {
        return accountName.substring(0, accountName.indexOf('@') < 0 ? accountName.length() : accountName.indexOf('@'));
    }

    public Image getImage() {
        return new Image(getId());
    }

    public static class Image {
        private final String personId;

        Image(String personId) {
            this.personId = personId;
        }

        /** The person's picture, in the service's form: the size (sz=50) comes last. */
        public String getUrl() {
            return "https://lh3.googleusercontent.com/a/" + personId + "/photo.jpg?sz=50";
        }
    }
}
