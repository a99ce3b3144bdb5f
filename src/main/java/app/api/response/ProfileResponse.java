/*
 * A value holder for a user profile reply with five text fields and a success flag; equals,
 * hashCode and toString all cover the same six fields.
 */
package app.api.response;

import kotlin.jvm.internal.Intrinsics;

public final class ProfileResponse {
    public String mail;
    public String loginName;
    public String userId;
    public String displayName;
    public boolean success;
    public String photoUrl;

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProfileResponse)) {
            return false;
        }

        ProfileResponse otherProfileResponse = (ProfileResponse) other;

        // Intrinsics.areEqual compares null-safely, so two nulls match and a null never matches a
        // set value.
        return success == otherProfileResponse.success &&
                Intrinsics.areEqual(userId, otherProfileResponse.userId) &&
                Intrinsics.areEqual(displayName, otherProfileResponse.displayName) &&
                Intrinsics.areEqual(loginName, otherProfileResponse.loginName) &&
                Intrinsics.areEqual(mail, otherProfileResponse.mail) &&
                Intrinsics.areEqual(photoUrl, otherProfileResponse.photoUrl);
    }

    @Override
    public int hashCode() {
        // Fields are folded in the same order as in equals; with success true and every text null
        // the result is 1 * 31^5 = 28629151.
        int result = success ? 1 : 0;
        result = result * 31 + (userId != null ? userId.hashCode() : 0);
        result = result * 31 + (displayName != null ? displayName.hashCode() : 0);
        result = result * 31 + (loginName != null ? loginName.hashCode() : 0);
        result = result * 31 + (mail != null ? mail.hashCode() : 0);
        result = result * 31 + (photoUrl != null ? photoUrl.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The labels user_id and photoURL differ from the field names userId and photoUrl.
        return "ProfileResponse(success=" + success + ", user_id=" + userId + ", displayName=" + displayName
                + ", loginName=" + loginName + ", mail=" + mail + ", photoURL=" + photoUrl + ")";
    }
}
