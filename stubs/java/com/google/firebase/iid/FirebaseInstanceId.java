// Stand-in for firebase-iid's FirebaseInstanceId. The real one needs Google Play services, a host
// program this machine lacks (under Robolectric it fails with MISSING_INSTANCEID_SERVICE). This one
// hands out a token that this install keeps until deleteInstanceId() drops it; it registers with
// no push service. firebase-messaging itself stays the real package.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (token == null) {
            token = UUID.randomUUID().toString() + ":" + UUID.randomUUID().toString().replace("-", "");
        }
        final String current = token;
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return current;
            }
        });
    }

    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
