/*
 * Holds one lazily created FirebaseFirestore instance that every caller shares, plus the name
 * string studentData_Db.
 */
package com.TelbeRa.common;

import com.google.firebase.firestore.FirebaseFirestore;

public class Firestore {

	public static FirebaseFirestore firestore = null;
	public static String studentData_Db = "speakingcompetition";

	public static FirebaseFirestore getFirebaseFirestore(){
		if(firestore == null){
			firestore = FirebaseFirestore.getInstance();
		}
		return firestore;
	}
}
