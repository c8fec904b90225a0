package com.tormelin.component.webviewcache

import org.json.JSONObject

/** One call of the page: the bridge method, its parameters and the answer sent back. */
class CDJsInterfaceParamsData(val method: String, val paramsJson: JSONObject) {
    var respData: HashMap<String, Any?>? = null
}
