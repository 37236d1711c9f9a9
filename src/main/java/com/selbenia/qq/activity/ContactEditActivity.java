/*
 * Adds a contact or edits an existing one, taking the mode from the launching intent's flags (1
 * update, 2 save); in save mode it can also import contacts from the phone. Confirm validates the
 * input, then the work runs through showProgressDialog. Updates write only to local storage, while
 * saves and imports first post to the server and change local storage only in the success
 * callback. The result code set before finishing (1, 2, 3 for cancel, 4 after an import) tells the
 * caller whether to reload its list.
 */
package com.selbenia.qq.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.model.User;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.utils.CharacterParser;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;
import com.selbenia.qq.views.CustomEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ContactEditActivity extends BaseActivity {
	private static CharacterParser characterParser;
	private User user;
	/**
	 * Set only after a successful import; cancel and back then report SYN_CONTACT instead of
	 * CANCEL so the caller reloads.
	 */
	private boolean isSynchronized = false;
	private Context context;
	private UserService userService;
	private HttpRequest httpRequest;
	private CustomEditText name;
	private CustomEditText phone;
	private TextView title;
	private TextView cancel;
	private TextView confirm;
	private TextView synchronize;
	private int UPDATE_CONTACT = 1;
	private int SAVE_CONTACT = 2;
	private int CANCEL = 3;
	private int SYN_CONTACT = 4;
	/**
	 * Runs only after confirm has validated the input. The section character is the first letter
	 * of the name's spelling, upper-cased, and anything outside A–Z becomes "#"; a spelling of
	 * "li" gives "L".
	 */
	Runnable doContact = new Runnable() {

		@Override
		public void run() {
			String character = characterParser.getSpelling(name.getText().toString().trim()).substring(0, 1).toUpperCase();
			if (!character.matches("[A-Z]")) {
				character = "#";
			}
			// An update keeps the phone as the key and changes only the name and character
			// locally, with no server call.
			if (getIntent().getFlags() == UPDATE_CONTACT) {
				userService.update(phone.getText().toString().trim(), name.getText().toString().trim(), character);
				closeProgressDiaog();
				setResult(UPDATE_CONTACT);
				finish();
			} else if (getIntent().getFlags() == SAVE_CONTACT) {
				// Whitespace is stripped from the phone, so "138 1234 5678" is sent as
				// "13812345678".
				httpRequest.post(App.HOST + "/user/addContact", ImmutableMap.of("phone", phone.getText().toString().replaceAll("\\s*", "")), new ObjectListener<Void>() {

					@Override
					public void onErrorResponse(VolleyError error) {
						super.onErrorResponse(error);
						closeProgressDiaog();
						Toast.makeText(context, "通讯失败，请稍后再试", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onResponse(Void response) {
						// The contact is stored locally only after the server accepts it; on error
						// nothing is saved and the screen stays open.
						closeProgressDiaog();
						String character = characterParser.getSpelling(name.getText().toString().trim()).substring(0, 1).toUpperCase();
						if (!character.matches("[A-Z]")) {
							character = "#";
						}

						userService.save(phone.getText().toString().replaceAll("\\s*", ""), name.getText().toString().trim(), character, 0, 0);
						setResult(SAVE_CONTACT);
						finish();
					}
				});

			}
		}
	};

	/**
	 * Imports phone contacts. A fetched contact is skipped only when a stored contact has the same
	 * id and a name different from that id; each other one is queued and appended to existedList,
	 * so the server receives the ids of all stored and newly queued contacts.
	 */
	Runnable synchronization = new Runnable() {
		@Override
		public void run() {
			App application = (App) getApplication();
			List<User> userList = userService.synchronize(context, application.getPhone());
			final List<User> toSave0rUpdateList = new ArrayList<User>();
			List<User> existedList = userService.list();
			for (User user : userList) {
				int isExist = 0;
				for (User u : existedList) {
					// A stored entry whose name equals its own number does not count as existing,
					// so the imported entry for that number will overwrite its name.
					if (user.getId().equals(u.getId()) && !u.getId().equals(u.getUsername())) {
						isExist++;
					}
				}
				if (isExist == 0) {
					existedList.add(user);
					toSave0rUpdateList.add(user);
				}
			}
			String[] contacts = new String[existedList.size()];
			for (int i = 0; i < existedList.size(); i++) {
				contacts[i] = existedList.get(i).getId();
			}
			httpRequest.post(App.HOST + "/user/updateContacts", ImmutableMap.of("contacts", contacts), new ObjectListener<Void>() {

				@Override
				public void onErrorResponse(VolleyError error) {
					super.onErrorResponse(error);
					closeProgressDiaog();
					Toast.makeText(context, "通讯失败，请稍后再试", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onResponse(Void response) {
					// Queued contacts are saved when absent locally and otherwise updated with the
					// imported name and character.
					for (User user : toSave0rUpdateList) {
						if (!userService.checkUserExist(user.getId())) {
							userService.save(user.getId().replaceAll("\\s*", ""), user.getUsername(), user.getCharacter(), 0, 0);
						} else {
							userService.update(user.getId(), user.getUsername(), user.getCharacter());
						}
					}
					isSynchronized = true;
					closeProgressDiaog();
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_add);
		initView();
	}

	private void initView() {
		context = this;
		httpRequest = new HttpRequest(context);
		characterParser = CharacterParser.getInstance();
		userService = ServiceFactory.create(UserService.class);
		title = (TextView) findViewById(R.id.title);
		cancel = (TextView) findViewById(R.id.cancel);
		confirm = (TextView) findViewById(R.id.confirm);
		name = (CustomEditText) findViewById(R.id.name);
		phone = (CustomEditText) findViewById(R.id.phone);
		synchronize = (TextView) findViewById(R.id.synchronize);
		if (getIntent().getFlags() == UPDATE_CONTACT) {
			title.setText("修改联系人");
			// The phone is the record's key, so it cannot be changed in update mode.
			phone.setFocusable(false);
			user = userService.get(getIntent().getStringExtra("id"));
			name.setText(user.getUsername());
			phone.setText(user.getId());
		} else if (getIntent().getFlags() == SAVE_CONTACT) {
			title.setText("保存联系人");
			user = new User();
		}
		// 为name字段添加清空功能
		name.setDrawableRightListener(new CustomEditText.DrawableRightListener() {
			@Override
			public void onDrawableRightClick(View view) {
				name.setText("");
			}
		}, true, true);
		name.setDrawable(0, 0, R.drawable.dele, 0);

		// 为phone字段添加清空功能
		phone.setDrawableRightListener(new CustomEditText.DrawableRightListener() {
			@Override
			public void onDrawableRightClick(View view) {
				phone.setText("");
			}
		}, true, true);
		phone.setDrawable(0, 0, R.drawable.dele, 0);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isSynchronized) {
					setResult(SYN_CONTACT);
					finish();
				} else {
					setResult(CANCEL);
					finish();
				}
			}
		});

		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order and stop at the first failure: a non-empty name, a phone of
				// 11 digits starting with 1 once whitespace is removed, not already stored when
				// saving, and not the user's own number.
				Pattern regularExpression = Pattern.compile("^1\\d{10}$");
				if (name.getText().toString().trim().equals("")) {
					Toast.makeText(context, "名字不能为空", Toast.LENGTH_SHORT).show();
				} else if (!regularExpression.matcher(phone.getText().toString().replaceAll("\\s*", "")).find()) {
					Toast.makeText(context, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
				} else if (getIntent().getFlags() == SAVE_CONTACT && (userService.checkUserExist(phone.getText().toString().replaceAll("\\s*", "")))) {
					Toast.makeText(context, "该手机号已加为联系人", Toast.LENGTH_SHORT).show();
				} else if (phone.getText().toString().replaceAll("\\s*", "").equals(App.get().getPhone())) {
					Toast.makeText(context, "不能添加自己为联系人", Toast.LENGTH_SHORT).show();
				} else {
					showProgressDialog(doContact, "正在保存联系人，请稍候");
				}
			}
		});

		// Importing is offered only when adding a contact.
		if (getIntent().getFlags() == UPDATE_CONTACT) {
			synchronize.setVisibility(View.GONE);
		} else if (getIntent().getFlags() == SAVE_CONTACT) {
			synchronize.setVisibility(View.VISIBLE);
		}
		synchronize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressDialog(synchronization, "正在同步手机联系人，请稍候");
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes any open progress dialog when the screen leaves the foreground.
		closeProgressDiaog();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports the same result as the cancel button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isSynchronized) {
				setResult(SYN_CONTACT);
				finish();
			} else {
				setResult(CANCEL);
				finish();
			}
		}
		// Every key returns false, including back after the screen has finished.
		return false;
	}
}
