/*
 * A Volley listener that records its own type argument so ObjectRequest can choose a parser; by
 * default it only logs responses and errors.
 */
package com.selbenia.qq.utils;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class ObjectListener<T> implements Response.Listener<T>, Response.ErrorListener {
	private Type type;
	private String tag = "ObjectListener";

	@SuppressWarnings("unchecked")
	public ObjectListener() {
		super();
		// This only works for an anonymous subclass such as new ObjectListener<Bitmap>(){}; a
		// direct instance has Object as its superclass, and the cast throws.
		Type superClass = getClass().getGenericSuperclass();
		this.type = ((ParameterizedType) superClass)
				.getActualTypeArguments()[0];
	}

	public Type getType() {
		return this.type;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		Log.d(tag,error.getMessage(),error);
	}

	@Override
	public void onResponse(T response) {
		Log.d(tag,String.valueOf(response));
	}


}
