// Stand-in for firebase-iid's InstanceIdResult: see FirebaseInstanceId in this folder.
package com.google.firebase.iid;

public interface InstanceIdResult {

    /** The push token of this install. */
    String getToken();
}
