/*
 * Stand-in for Cloud Firestore's CollectionReference (see FirebaseFirestore in stubs/).
 */
package com.google.firebase.firestore;

public class CollectionReference extends Query {

    CollectionReference(String path) {
        super(path, 0, null);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(collection, id);
    }
}
