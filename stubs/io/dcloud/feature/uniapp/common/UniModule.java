// Stand-in for the uni-app runtime's module base class, a host program that isn't rebuilt here.
// The runtime sets mUniSDKInstance and passes an Activity's permission results on to its modules.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {

    public UniSDKInstance mUniSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
