/*
 * Holds the permissions of one ask, its options and a count of how often it has been asked, and
 * carries all of it between components as a Parcelable. A new chain gets a random id and a count
 * of zero. CREATOR rebuilds the chain through the private constructor with the same id and count,
 * so a copy read back from a parcel still matches callbacks keyed by that id and keeps its
 * progress toward the limit.
 */
package arch.talent.permissions;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * The permissions asked for together, with the options of the ask. The holders count the asks
 * with {@link #call()} and key the callbacks by {@link #getUniqueId()}.
 */
public class Chain implements Parcelable {
    /**
     * It is written to and read from the parcel unchanged, so every copy of one chain shares it.
     */
    private final String mUniqueId;
    private final String[] mPermissions;
    private final int mMaxCalls;
    private final boolean mAccessRationale;
    private final boolean mAccurateCompatEnable;
    private final boolean mNoticeOnDeniedPermanently;
    /**
     * It is the only mutable field, and it is parcelled too, so a restored chain keeps its count.
     */
    private int mCalls;

    /**
     * @param maxCalls                  how often the system dialog may be shown while denied
     * @param accessRationale           show the rationale page when the system says one is due
     * @param accurateCompatEnable      check the results again instead of trusting the dialog
     * @param noticeOnDeniedPermanently lead to the settings page when denied permanently
     */
    public Chain(String[] permissions, int maxCalls, boolean accessRationale,
                 boolean accurateCompatEnable, boolean noticeOnDeniedPermanently) {
        this(UUID.randomUUID().toString(), permissions, maxCalls, accessRationale,
                accurateCompatEnable, noticeOnDeniedPermanently, 0);
    }

    private Chain(String uniqueId, String[] permissions, int maxCalls, boolean accessRationale,
                  boolean accurateCompatEnable, boolean noticeOnDeniedPermanently, int calls) {
        mUniqueId = uniqueId;
        mPermissions = permissions;
        mMaxCalls = maxCalls;
        mAccessRationale = accessRationale;
        mAccurateCompatEnable = accurateCompatEnable;
        mNoticeOnDeniedPermanently = noticeOnDeniedPermanently;
        mCalls = calls;
    }

    public String getUniqueId() {
        return mUniqueId;
    }

    public String[] getPermissions() {
        return mPermissions;
    }

    public void call() {
        mCalls++;
    }

    public int getCalls() {
        return mCalls;
    }

    /**
     * With maxCalls 2 this is false after one call() and true after two; with maxCalls 0 or less
     * it is true before any call.
     */
    public boolean isMaxCalls() {
        return mCalls >= mMaxCalls;
    }

    public boolean isAccessRationale() {
        return mAccessRationale;
    }

    public boolean isAccurateCompatEnable() {
        return mAccurateCompatEnable;
    }

    public boolean isNoticeOnDeniedPermanently() {
        return mNoticeOnDeniedPermanently;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR reads these fields back in exactly this order, with the same 1/0 encoding for
        // the booleans, so a change here must be made there too.
        dest.writeString(mUniqueId);
        dest.writeStringArray(mPermissions);
        dest.writeInt(mMaxCalls);
        dest.writeInt(mAccessRationale ? 1 : 0);
        dest.writeInt(mAccurateCompatEnable ? 1 : 0);
        dest.writeInt(mNoticeOnDeniedPermanently ? 1 : 0);
        dest.writeInt(mCalls);
    }

    public static final Creator<Chain> CREATOR = new Creator<Chain>() {
        @Override
        public Chain createFromParcel(Parcel in) {
            return new Chain(in.readString(), in.createStringArray(), in.readInt(),
                    in.readInt() == 1, in.readInt() == 1, in.readInt() == 1, in.readInt());
        }

        @Override
        public Chain[] newArray(int size) {
            return new Chain[size];
        }
    };
}
