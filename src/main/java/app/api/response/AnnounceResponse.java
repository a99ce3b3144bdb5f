/*
 * A value holder for an announcement reply, with value equality, hashing and a readable form built
 * from its text and its flag.
 */
package app.api.response;

import kotlin.jvm.internal.Intrinsics;

public final class AnnounceResponse {
    public String announce;
    public boolean haveAnnounce;

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AnnounceResponse)) {
            return false;
        }

        AnnounceResponse otherAnnounceResponse = (AnnounceResponse) other;

        return Intrinsics.areEqual(announce, otherAnnounceResponse.announce) &&
                haveAnnounce == otherAnnounceResponse.haveAnnounce;
    }

    @Override
    public int hashCode() {
        // A null announce hashes to 0, so null text with the flag set gives 0 * 31 + 1 = 1; equals
        // treats two null texts as equal, which keeps the two methods consistent.
        int result = (announce != null ? announce.hashCode() : 0);
        result = result * 31 + (haveAnnounce ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AnnounceResponse(announce=" + announce + ", have_announce=" + haveAnnounce + ")";
    }

    public final boolean getHaveAnnounce() {
        return haveAnnounce;
    }

    public final String getAnnounce() {
        return announce;
    }
}
