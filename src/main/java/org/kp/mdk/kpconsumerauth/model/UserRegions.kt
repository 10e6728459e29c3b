/*
 * Reads regions given as JSON object strings. One method lists each region's name. The other
 * returns the code of the first region whose name matches, ignoring case. Both parse every string
 * again on each call.
 */
package org.kp.mdk.kpconsumerauth.model

import org.json.JSONObject

class UserRegions {
    companion object {
        @JvmField
        val LOG_TAG: String = UserRegions::class.java.simpleName
    }

    fun getRegionNames(regions: Array<String>?): ArrayList<String> {
        val regionNames = ArrayList<String>()
        if (regions != null) {
            for (region in regions) {
                // Each element must be a JSON object string, or JSONObject throws and no list is
                // returned. A region with no name is added as an empty string by optString.
                val obj = JSONObject(region)
                regionNames.add(obj.optString(JsonMap.NAME))
            }
        }
        return regionNames
    }

    fun getSelectedRegionCode(mRegionArray: Array<String>, regionName: String): String {
        mRegionArray.forEach {
            val regionObj = JSONObject(it)
            if (regionName.equals(regionObj.optString(JsonMap.NAME), true))
                // The first match wins, so later entries with a duplicate name are never reached.
                // When no name matches, the loop ends and an empty string is returned.
                return regionObj.optString(JsonMap.CODE)
        }
        return ""
    }

    interface JsonMap {
        companion object {
            val NAME = "name"
            val CODE = "code"
        }
    }
}
