package com.cyvitro.girlsecret.ui.reuse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Builds the Intent that opens a fragment full screen in a ReusingActivity (or a subclass):
 * {@code builder(context).setFragment(SomeFragment.class, bundle).build()}.
 */
public class ReusingActivityHelper {
    /** Intent extra: class name of the fragment to show. */
    static final String EXTRA_FRAGMENT_CLASS = "reusing_fragment_class";
    /** Intent extra: the Bundle given to the fragment as its arguments. */
    static final String EXTRA_FRAGMENT_ARGS = "reusing_fragment_args";

    public static Builder builder(Context context) {
        return new Builder(context, ReusingActivity.class);
    }

    /**
     * The fragment must be attached, because its activity becomes the Intent's context.
     */
    public static Builder builder(Fragment fragment) {
        return new Builder(fragment.getActivity(), ReusingActivity.class);
    }

    public static Builder builder(Context context, Class<? extends ReusingActivity> activityClass) {
        return new Builder(context, activityClass);
    }

    public static class Builder {
        private final Intent mIntent;

        private Builder(Context context, Class<? extends ReusingActivity> activityClass) {
            mIntent = new Intent(context, activityClass);
        }

        /**
         * The class is stored by name for Fragment.instantiate. A null bundle becomes an empty one
         * in ReusingActivity.
         */
        public Builder setFragment(Class<? extends Fragment> fragmentClass, Bundle bundle) {
            mIntent.putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass.getName());
            mIntent.putExtra(EXTRA_FRAGMENT_ARGS, bundle);
            return this;
        }

        public Builder addIntentFlags(int flags) {
            mIntent.addFlags(flags);
            return this;
        }

        /**
         * Every call returns the same Intent, so builder calls made after build() change the
         * Intent already handed out.
         */
        public Intent build() {
            return mIntent;
        }
    }
}
