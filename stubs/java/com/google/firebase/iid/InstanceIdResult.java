// Stand-in for Firebase Instance ID (com.google.firebase.iid): the served library needs an
// initialised FirebaseApp and Google's servers to issue a token, neither of which exists here.
package com.google.firebase.iid;

/**
 * The result of FirebaseInstanceId.getInstanceId().
 */
public interface InstanceIdResult {

    /**
     * The token that identifies this install to push messaging.
     */
    String getToken();
}
