/*
 * Pairs an OkHttp Call with a string tag, both held in public fields.
 */
package org.kp.kpnetworking.httpclients.okhttp;

import okhttp3.Call;

public class KPCall {

    public Call call;
    public String tag;

    public KPCall(Call call, String tag) {
        this.call = call;
        this.tag = tag;
    }

    public Call getCall() {
        return call;
    }

    public String getTag() {
        return tag;
    }
}
