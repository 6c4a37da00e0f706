// Stand-in for fluwx's WXAPiHandler (a Flutter plugin no registry serves): it holds the WeChat SDK's
// api, which fluwx sets when the app registers with WeChat.
package com.jarvan.fluwx.handlers

import com.tencent.mm.opensdk.openapi.IWXAPI

object WXAPiHandler {
    var wxApi: IWXAPI? = null
}
