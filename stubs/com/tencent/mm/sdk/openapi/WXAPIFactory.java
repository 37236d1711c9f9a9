// Stands in for the WeChat SDK's WXAPIFactory: WeChat counts as installed only after setWXAppInstalled(true); sent requests are kept.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
    private static boolean installed;
    private static SendMessageToWX.Req sentReq;

    public static void setWXAppInstalled(boolean isInstalled) {
        installed = isInstalled;
    }

    public static SendMessageToWX.Req getSentReq() {
        return sentReq;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return installed;
            }

            // Returns true even while installed is false, and skips the argument check that the
            // SDK's sendReq makes.
            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                sentReq = req;
                return true;
            }
        };
    }
}
