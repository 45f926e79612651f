/*
 * Holds the values set through Builder. By default there are no permissions, which Acp grants at
 * once, and no rationale, which skips the retry dialog.
 */
package com.nt.permission;

/**
 * 一次权限申请：要申请的权限和被拒绝后向用户说明的理由
 */
public class AcpOptions {

    private final String[] mPermissions;
    private final String mRationalMessage;

    private AcpOptions(Builder builder) {
        mPermissions = builder.mPermissions;
        mRationalMessage = builder.mRationalMessage;
    }

    String[] getPermissions() {
        return mPermissions;
    }

    String getRationalMessage() {
        return mRationalMessage;
    }

    public static class Builder {
        private String[] mPermissions = new String[0];
        private String mRationalMessage;

        public Builder setPermissions(String... permissions) {
            // Keeps the array it is given, not a copy.
            mPermissions = permissions;
            return this;
        }

        /**
         * A null or empty message turns the retry dialog off.
         */
        public Builder setRationalMessage(String rationalMessage) {
            mRationalMessage = rationalMessage;
            return this;
        }

        public AcpOptions build() {
            return new AcpOptions(this);
        }
    }
}
