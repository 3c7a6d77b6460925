// Stand-in for the uni-app runtime's instance, a host program that isn't rebuilt here.
// It holds the Context that the runtime runs its modules in.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {

    private final Context mContext;

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
