/*
 * A Volley POST request that sends a map as AES-encrypted JSON and turns the encrypted reply into
 * the listener's declared type. The constructor serializes the map and takes the target type from
 * the listener. getBody encrypts when the request is sent, and getHeaders adds the user id.
 * parseNetworkResponse checks X-Status and decodes the body, and deliverResponse hands the object
 * to the same listener, which also receives errors through the base constructor.
 */
package com.selbenia.qq.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.selbenia.qq.listener.HttpStatusListener;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ObjectRequest<T> extends Request<T> {
   
    private ObjectListener<T>  listener;
    private HttpStatusListener statusListener;
    private String text,xid;
    private final String tag="ObjectRequest";
    private byte[] keys;
    private Type type;

	public ObjectRequest(String url, Map map, String xid, byte[] keys, ObjectListener<T>  listener, HttpStatusListener statusListener) {
        super(Request.Method.POST, url, listener);
		Log.d(tag,"url is "+url);
		type = listener.getType();
        this.listener = listener;
        this.statusListener=statusListener;
        text=GsonUtils.toJson(map);
        this.xid=xid;
        this.keys=keys;
        // Bodies are encrypted per call, so response caching is disabled.
        setShouldCache(false);
        
    }
    @Override
    public byte[] getBody() throws AuthFailureError{
		byte[] result=null;
		try {
			// The body is form-encoded as text=<Base64 AES ciphertext of the JSON>; an
			// OutOfMemoryError here leaves it null.
			String data = "text=" + AESUtils.encryptToBase64(keys, text);
			if (data != null)
				result = encodeParameters(data, getParamsEncoding());
		}catch (OutOfMemoryError e){
			Log.d(tag,"http 内存溢出");
		}
		return result;
	}
	private byte[] encodeParameters(String params, String paramsEncoding) {
		try {
			return params.getBytes(paramsEncoding);
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
		}
	}
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();
        params.put("X-User-ID",xid);
        return params;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
		Response result;
        String status=response.headers.get("X-Status");
        // The status listener receives every header value, including failures, before any parsing.
        statusListener.onResponse(status);
		// Only "1" counts as success; any other value becomes a VolleyError delivered to the
		// listener.
		if (status.equals("1")){
            // Void targets skip reading the body and deliver null.
            if (type.equals(Void.class)){
                result = Response.success(null,HttpHeaderParser.parseCacheHeaders(response));
            }else {
				String jsonStr;
				try {
					jsonStr = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
				} catch (UnsupportedEncodingException e) {
					jsonStr = new String(response.data);
				}
				jsonStr = AESUtils.decryptFromBase64(keys, jsonStr);
				Object object;
				if (type.equals(Bitmap.class)){
					// Bitmap replies are JSON with a URL-safe Base64 field named file, the format
					// bitmapToBase64 produces. A missing field, undecodable bytes or an
					// OutOfMemoryError each yield an error.
					Object base64Str = ((Map)GsonUtils.fromJson(jsonStr,Map.class)).get("file");
					if (base64Str == null)
						return Response.error(new VolleyError(response));
					byte[] bytes = Base64.decode(base64Str.toString(),Base64.URL_SAFE);
					try {
						object = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
						if (object == null)
							return Response.error(new VolleyError(response));
					}catch (OutOfMemoryError e){
						Log.d("bitamp","内存不够了");
						return Response.error(new VolleyError(response));
					}
				}else {
					object = GsonUtils.fromJson(jsonStr,type);
				}
				result = Response.success(object, HttpHeaderParser.parseCacheHeaders(response));
			}
		} else {
            Log.d(tag,"X-Status is "+status);
            result = Response.error(new VolleyError(response));
        }
		return result;
    }


    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
