// Stand-in for Firebase Authentication's UserInfo (sign-in service, not served): one provider of a user.
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}
