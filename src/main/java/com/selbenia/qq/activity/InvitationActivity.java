/*
 * Offers three invitation routes from one screen: a close button, a button that opens the
 * contact-invitation screen, and two buttons that share a fixed text invitation through the WeChat
 * SDK. The SDK handle is created and registered with appId in onCreate before any click handler
 * can use it. The two WeChat handlers build the same text message and differ only in the scene
 * they send it to. Each of them first checks that the WeChat client is installed and shows a toast
 * instead of sending when it is not.
 */
package com.selbenia.qq.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.selbenia.qq.R;

public class InvitationActivity extends BaseActivity {
	private Context context;
	/**
	 * WeChat API handle, created and registered in onCreate and then used by both share handlers.
	 */
	private IWXAPI iwxapi;
	private String appId = "YOUR_WECHAT_APP_ID";
	private ImageView cancel;
	private LinearLayout contact_invitation, WeChat_friend_invitation,
			WeChat_group_invitation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The handle is registered with the same appId used to create it, before the layout and
		// listeners exist, so no click can reach an unregistered handle.
		iwxapi = WXAPIFactory.createWXAPI(this, appId);
		iwxapi.registerApp(appId);
		setContentView(R.layout.activity_invitation);
		initView();
	}

	private void initView() {
		// Kept as a field so the anonymous listeners can use it for toasts and intents.
		context = this;
		cancel = (ImageView) findViewById(R.id.cancel);
		WeChat_friend_invitation = (LinearLayout) findViewById(R.id.WeChat_friend_invitation);
		WeChat_group_invitation = (LinearLayout) findViewById(R.id.WeChat_group_invitation);
		contact_invitation = (LinearLayout) findViewById(R.id.contact_invitation);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		contact_invitation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ContactInvitationActivity.class);
				startActivity(intent);
			}
		});
		WeChat_friend_invitation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without an installed client the request is not built at all; the user only sees
				// a short toast.
				if (!iwxapi.isWXAppInstalled()) {
					Toast.makeText(context, "您还未安装微信客户端",
							Toast.LENGTH_SHORT).show();
				} else {
					WXTextObject wxTextObject = new WXTextObject();
					// The same text is used for the text object and the message description below.
					wxTextObject.text = "我在使用“酷圈”，一起分享新鲜事吧。 http://share.example/";

					// The text object is passed to the constructor and also assigned to
					// mediaObject on the next line, so the message carries it either way.
					WXMediaMessage wxMediaMessage = new WXMediaMessage(wxTextObject);
					wxMediaMessage.mediaObject = wxTextObject;
					wxMediaMessage.description = "我在使用“酷圈”，一起分享新鲜事吧。 http://share.example/";

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// The current time in milliseconds gives each request its own transaction
					// string, for example "1700000000000".
					req.transaction = String.valueOf(System.currentTimeMillis());
					req.message = wxMediaMessage;
					// WXSceneSession sends to a single chat. The group button below differs in
					// using WXSceneTimeline.
					req.scene = SendMessageToWX.Req.WXSceneSession;
					iwxapi.sendReq(req);
				}
			}
		});
		WeChat_group_invitation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!iwxapi.isWXAppInstalled()) {
					Toast.makeText(context, "您还未安装微信客户端",
							Toast.LENGTH_SHORT).show();
				} else {
					WXTextObject wxTextObject = new WXTextObject();
					wxTextObject.text = "我在使用“酷圈”，一起分享新鲜事吧。 http://share.example/";

					WXMediaMessage wxMediaMessage = new WXMediaMessage(wxTextObject);
					wxMediaMessage.mediaObject = wxTextObject;
					wxMediaMessage.description = "我在使用“酷圈”，一起分享新鲜事吧。 http://share.example/";

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = String.valueOf(System.currentTimeMillis());
					req.message = wxMediaMessage;
					// The timeline scene here is the only difference from the friend handler
					// above.
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
					iwxapi.sendReq(req);
				}
			}
		});
	}
}
