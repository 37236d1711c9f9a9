/*
 * Confirms exchanging one Goods item, received under the "goods" intent extra, for coins. It shows
 * a styled message naming the price and goods name, collects an account (and for some goods a
 * name), checks them and posts the exchange to the server. Keys starting with "fee" need only an
 * 11-digit phone number; any other key needs an account and a name, but the name is sent only for
 * keys starting with "cash". The server's status string is turned into a Handler message, so the
 * toast, result and finish run on the main thread. A touch outside the focused EditText hides the
 * soft keyboard.
 */
package com.selbenia.qq.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.listener.HttpStatusListener;
import com.selbenia.qq.model.Goods;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;
import com.selbenia.qq.utils.TextViewFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ExchangeActivity extends BaseActivity {

	private Context context;
	private ImageView back;
	private Goods goods;
	private TextView confirm,message;
	private EditText account,name;
	private HttpRequest httpRequest;
	/**
	 * Codes mirror the server replies "0" to "3": failure, success, insufficient balance and goods
	 * offline. Each of these finishes the screen, and only success returns result code 2 with the
	 * price; any other code leaves the screen open.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Toast.makeText(context, "兑换失败",Toast.LENGTH_SHORT).show();
				finish();
			} else if(msg.what == 1){
				Toast.makeText(context, "兑换成功",Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.putExtra("price",goods.getPrice());
				setResult(2,intent);
				finish();
			}else if(msg.what == 2){
				Toast.makeText(context, "余额不足",Toast.LENGTH_SHORT).show();
				finish();
			}else if(msg.what==3){
				Toast.makeText(context, "奖品下线",Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivity_exchange);
		context = this;
		httpRequest = new HttpRequest(context);
		goods = (Goods) getIntent().getSerializableExtra("goods");
		back = (ImageView) findViewById(R.id.back);
		message = (TextView) findViewById(R.id.message);
		account = (EditText) findViewById(R.id.account);
		name = (EditText) findViewById(R.id.name);
		confirm = (TextView) findViewById(R.id.confirm);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// targets and styles are parallel lists: the substring at each index of targets is styled
		// with the style at the same index, here price and name both with ExchangeMessage.
		List<String> targets = new ArrayList<String>();
		List<Integer> styles = new ArrayList<Integer>();
		targets.add(goods.getPrice()+"");
		targets.add(goods.getName());
		styles.add(R.style.ExchangeMessage);
		styles.add(R.style.ExchangeMessage);
		String whole = "您将以" + goods.getPrice() + "金币兑换" + goods.getName();
		SpannableStringBuilder spannableStringBuilder = new TextViewFormat(
				context,whole, targets, styles).getResult();
		message.setText(spannableStringBuilder);
		// The name field is hidden for "fee" keys because validate does not read it on that
		// branch.
		if(goods.getKey().startsWith("fee")){
			account.setHint("手机号（请务必填写正确的手机号）");
			name.setVisibility(View.GONE);
		}else {
			account.setHint("支付宝账号（请务必填写正确的支付宝账号）");
			name.setHint("姓名（请务必填写正确的姓名）");
		}
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Map<String,String> map = new HashMap<String,String>();
				map.put("gid",goods.getGid());
				map.put("account",account.getText().toString().trim());
				// The map is filled before validation, but it is posted only if validate passes.
				if(goods.getKey().startsWith("cash")){
					map.put("username",name.getText().toString().trim());
				}
				if(validate()) {
					// The ObjectListener callback does nothing; the outcome arrives through the
					// HttpStatusListener string.
					httpRequest.post(App.HOST + "/goods/exchange",
							map,
							new ObjectListener<Void>() {
								@Override
								public void onResponse(Void response) {

								}
							},
							new HttpStatusListener() {
								@Override
								public void onResponse(String response) {
									if (response.equals("0")) {
										handler.obtainMessage(0).sendToTarget();
									} else if (response.equals("1")) {
										handler.obtainMessage(1).sendToTarget();
									}else if(response.equals("2")){
										handler.obtainMessage(2).sendToTarget();
									}else if(response.equals("3")){
										handler.obtainMessage(3).sendToTarget();
									}
								}
							});
				}
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On ACTION_DOWN, the keyboard is hidden when the touch falls outside the focused
		// EditText, and the event then dispatches normally. Other actions go to the window first
		// and fall back to onTouchEvent.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				hideSoftInput(v);
			}
			return super.dispatchTouchEvent(ev);
		}
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
	 */
	private boolean isShouldHideInput(View v, MotionEvent event) {
		// Returns false when focus is null or not an EditText. Bounds are strict: for a field at
		// left 100 with width 200, x=150 keeps the keyboard, while x=350, or x exactly 100, hides
		// it.
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			return !(event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom);
		}
		return false;
	}

	/**
	 * 显示虚拟键盘
	 */
	private void showSoftInput(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		}
	}

	/**
	 * 隐藏虚拟键盘
	 */
	private void hideSoftInput(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	/**
	 * Shows a toast for the first failing check and returns false; it returns true only when every
	 * check on the branch passes.
	 */
	private boolean validate(){
		boolean flag = false;
		if(goods.getKey().startsWith("fee")){
			String accountString = account.getText().toString();
			// Requires exactly eleven digits starting with 1, so 13812345678 passes and 2381234567
			// fails. The pattern is matched against the untrimmed text, so surrounding spaces fail
			// the format check.
			Pattern p = Pattern.compile("^1\\d{10}$");
			if (accountString.trim().isEmpty()) {
				Toast.makeText(context, "手机号不能为空", Toast.LENGTH_SHORT).show();
			}else if(!p.matcher(accountString).find()){
				Toast.makeText(context, "请输入正确格式的手机号", Toast.LENGTH_SHORT).show();
			}else {
				flag = true;
			}
		}else {
			// Non-"fee" goods need both fields non-blank after trimming; no format is enforced on
			// either.
			String accountString = account.getText().toString();
			String nameString = name.getText().toString();
			if (accountString.trim().isEmpty()) {
				Toast.makeText(context, "支付宝账号不能为空", Toast.LENGTH_SHORT).show();
			}else if(nameString.trim().isEmpty()){
				Toast.makeText(context, "姓名不能为空", Toast.LENGTH_SHORT).show();
			}else {
				flag = true;
			}
		}
		return flag;
	}
}
