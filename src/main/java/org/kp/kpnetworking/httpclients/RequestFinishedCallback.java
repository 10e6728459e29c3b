/*
 * Lets a client learn that an OkHttp Call has completed.
 */
package org.kp.kpnetworking.httpclients;

import okhttp3.Call;

public interface RequestFinishedCallback {

    void onFinish(Call call);
}
