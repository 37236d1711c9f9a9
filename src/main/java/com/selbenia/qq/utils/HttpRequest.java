/*
 * Sends network calls through a Volley RequestQueue owned by each instance, with the App singleton
 * supplying connectivity, session xid and keys. Most send methods first check connectivity. When
 * offline they show a toast and fail the listener with a VolleyError; when online they queue a
 * request. getkey performs an RSA exchange: it makes a key pair, posts the public modulus, and
 * decrypts the reply with that pair. The post overloads queue ObjectRequest with an xid and key
 * bytes taken from arguments or App, and differ in how they check connectivity and react to HTTP
 * status.
 */
package com.selbenia.qq.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.listener.HttpStatusListener;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {

	private String tag="HttpRequest";
	/**
	 * One queue per instance; Volley.newRequestQueue starts its own dispatch threads.
	 */
	private RequestQueue queue;
	private App app;
	
    public HttpRequest(Context context){
    	queue = Volley.newRequestQueue(context);        
		app=App.get();
    }
    
    public void getkey(String url,final ObjectListener listener){
    	if (!isConnectedOrConnecting()) {
    		listener.onErrorResponse(new VolleyError("Network is unreachable"));
		} else {
			final Map<String, BigInteger> map=RSAUtils.generateKey();
			// The hex modulus and exponent are captured by the anonymous request, which uses them
			// both for the body and for decrypting the reply.
			final String publicKey = map.get("publicModulus").toString(16);
	    	final String privateKey = map.get("privateExponent").toString(16);
	    	StringRequest request=new StringRequest(Request.Method.POST, url, listener, listener) {
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> map = new HashMap<String, String>();
					// Form field "text" carries JSON of the form {"key": hex modulus}.
					String text = GsonUtils.toJson(ImmutableMap.of("key", publicKey));
					map.put("text", text);
					return map;
				};
				
				protected Response<String> parseNetworkResponse(NetworkResponse response) {
					String xstatus = response.headers.get("X-Status");
					// Any X-Status other than "1" makes parsing return null instead of a Response.
					if (!xstatus.equals("1")) {
						Log.d(tag, "X-Status is " + xstatus);
						return null;
					} else {
						String str;
						try {
							// Uses the charset from the headers and falls back to the platform
							// default if it is unsupported.
							str = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
						} catch (UnsupportedEncodingException e) {
							str = new String(response.data);
						}
						str=RSAUtils.decrypt(str, publicKey, privateKey);
						return Response.success(str, HttpHeaderParser.parseCacheHeaders(response));
					}
				}
	    	};
	    	queue.add(request);
		}
    }

	public void post(String url,String xid,String key,Map map,ObjectListener<?> listener) {
		if (!isConnectedOrConnecting()) {
			listener.onErrorResponse(new VolleyError("Network is unreachable"));
		} else {
			// The caller's key is hex and is converted to bytes before being given to
			// ObjectRequest.
			byte[] keys=ArrayUtils.hexToByte(key);
			ObjectRequest request = new ObjectRequest(url, map,xid,keys, listener, new HttpStatusListener() {
				@Override
				public void onResponse(String status) {
					// Status "402" logs the user out through App.
					if (status.equals("402")) {
						app.logout();
					}
				}
			});
			queue.add(request);
		}
	}

	public void post(String url,Map map,ObjectListener<?> listener) {
		if (!isConnectedOrConnecting()) {
			listener.onErrorResponse(new VolleyError("Network is unreachable"));
		} else {
			// Same as the overload above, but the xid and keys come from the App session.
			ObjectRequest request = new ObjectRequest(url, map,app.getXid(),app.getKeys(), listener, new HttpStatusListener() {
				@Override
				public void onResponse(String status) {
					if (status.equals("402")) {
						app.logout();
					}
				}
			});
			queue.add(request);
		}
	}

	public void upload(String url,Map map,ObjectListener<?> listener){
		if (!isConnectedOrConnecting()) {
			listener.onErrorResponse(new VolleyError("Network is unreachable"));
		} else {
			// When online, a GET StringRequest is queued whose result goes to a local
			// RequestFuture.
			RequestFuture<String> future = RequestFuture.newFuture();
			StringRequest stringRequest = new StringRequest(url,future, future);
			queue.add(stringRequest);
		}
	}

	public void post(String url,Map map,ObjectListener<?> listener,boolean isConnected) {
		// When isConnected is false the check is skipped, so the request is queued even offline
		// with no toast, and the status callback ignores every status, including 402.
		if (isConnected && !isConnectedOrConnecting()) {
			listener.onErrorResponse(new VolleyError("Network is unreachable"));
		} else {
			ObjectRequest request = new ObjectRequest(url, map,app.getXid(),app.getKeys(), listener, new HttpStatusListener() {
				@Override
				public void onResponse(String status) {}
			});
			queue.add(request);
		}
	}

	public void post(String url,Map map,ObjectListener<?> listener,HttpStatusListener httpStatusListener) {
		// Checks App directly, so when offline there is no toast and no listener callback; the
		// caller's httpStatusListener handles statuses.
		if (app.isConnectedOrConnecting()) {
			ObjectRequest request = new ObjectRequest(url, map,app.getXid(),app.getKeys(), listener, httpStatusListener);
			queue.add(request);
		}
	}

	/**
	 * Shows a centered "无法连接网络" toast and returns false when offline; each caller then fails its
	 * listener.
	 */
	private boolean isConnectedOrConnecting() {
		boolean connected = true;
		if (!app.isConnectedOrConnecting()) {
			Toast toast = Toast.makeText(app.getApplicationContext(), "无法连接网络", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			connected = false;
		}
		return connected;
	}

	public void loadImage(String url, ObjectListener<Bitmap> listener) {
		// There is no connectivity check here. A max width and height of 0 mean no downscaling,
		// and the listener serves as both the success and the error callback.
		ImageRequest request = new ImageRequest(url, listener, 0, 0, null, null, listener);
		queue.add(request);
	}
	
}
