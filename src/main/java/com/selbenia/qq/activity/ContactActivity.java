/*
 * Shows the stored contacts in a list grouped under "#" and A–Z headers, with a side letter bar
 * for jumping, a search box that filters as text changes, and long-press options to edit or
 * delete. The contact list is read from UserService on creation and read again after each change.
 * Each time, initData recomputes the per-section counts array the adapter needs alongside that
 * list, so the two must be updated together. Adding and editing are handed to ContactEditActivity,
 * whose result code tells onActivityResult whether to reload.
 */
package com.selbenia.qq.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.CONSTANT.CONSTANT;
import com.selbenia.qq.R;
import com.selbenia.qq.adapter.PinnedHeaderListAdapter;
import com.selbenia.qq.model.User;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.utils.CharacterParser;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;
import com.selbenia.qq.views.PinnedHeaderListView;
import com.selbenia.qq.views.SearchEditText;
import com.selbenia.qq.views.SideBar;

import java.util.ArrayList;
import java.util.List;

public class ContactActivity extends BaseActivity {

	private UserService userService;
	/**
	 * Full contact list as last read from the service; filtering builds separate lists and never
	 * adds to or removes from this one.
	 */
	private List<User> userList = new ArrayList<User>();

	private PinnedHeaderListAdapter pinnedHeaderListAdapter;
	private PinnedHeaderListView pinnedHeaderListView;
	private SideBar sideBar;
	private TextView dialog;
	private TextView title;
	private ImageView search;
	private SearchEditText searchEditText;
	private TextView cancel;
	private ImageView add;
	private LinearLayout invitation;
	/**
	 * Number of contacts per section, indexed by position in "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	 * replaced on each initData call and always passed to the adapter together with the list it
	 * was counted from.
	 */
	private int[] counts;
	/**
	 * Request and result codes shared with ContactEditActivity, which reads the mode from the
	 * intent flags and answers with one of these values, so both classes must keep the same
	 * numbers.
	 */
	private int UPDATE_CONTACT = 1;
	private int SAVE_CONTACT = 2;
	private int CANCEL = 3;
	private int SYN_CONTACT = 4;
	private Context mContext;
	private HttpRequest httpRequest;
	/**
	 * 汉字转换成拼音的类
	 */
	private static CharacterParser characterParser = CharacterParser.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_contact);
		mContext = this;
		userService = ServiceFactory.create(UserService.class);
		httpRequest = new HttpRequest(mContext);
		// initData must run before initView because the adapter is constructed there with the
		// counts array.
		userList = userService.list();
		initData(userList);
		initView();
		pinnedHeaderListAdapter.notifyDataSetChanged();
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title_message);
		title.setVisibility(View.VISIBLE);
		search = (ImageView) findViewById(R.id.search_image);
		search.setVisibility(View.VISIBLE);
		add = (ImageView) findViewById(R.id.add_image);
		add.setVisibility(View.VISIBLE);
		searchEditText = (SearchEditText) findViewById(R.id.search_edit_text);
		searchEditText.setVisibility(View.GONE);
		cancel = (TextView) findViewById(R.id.cancel);
		cancel.setVisibility(View.GONE);

		// 点击搜索按钮
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Swaps the title bar icons for the search box and cancel button.
				title.setVisibility(View.GONE);
				search.setVisibility(View.GONE);
				add.setVisibility(View.GONE);
				searchEditText.setVisibility(View.VISIBLE);

				// The search box takes focus first so the forced soft input is shown for it.
				searchEditText.requestFocus();
				showSoftInput(searchEditText);
				cancel.setVisibility(View.VISIBLE);
			}
		});
		// 点击取消按钮
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				title.setVisibility(View.VISIBLE);
				search.setVisibility(View.VISIBLE);
				add.setVisibility(View.VISIBLE);
				searchEditText.setVisibility(View.GONE);
				cancel.setVisibility(View.GONE);
				// Clearing the text fires the text watcher, so filterData("") restores the full
				// list.
				searchEditText.setText("");
				hideSoftInput(v);
			}
		});
		// 点击添加按钮
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ContactEditActivity.class);
				// The flags carry the mode that ContactEditActivity checks when it builds its
				// screen, separately from the request code.
				intent.setFlags(SAVE_CONTACT);
				startActivityForResult(intent, SAVE_CONTACT);
			}
		});

		pinnedHeaderListView = (PinnedHeaderListView) findViewById(R.id.listview);
		sideBar = (SideBar) findViewById(R.id.sidebar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int section = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(s);
				// The section index follows the counts layout: touching "C" gives 3. The adapter
				// returns -1 when it has no position for it, and the list then does not move.
				int position = pinnedHeaderListAdapter.getPositionForSection(section);
				if (position != -1) {
					pinnedHeaderListView.setSelection(position);
				}
			}
		});

		// Built with the counts from initData; every later updateListView call must pass a list
		// with counts computed from that same list.
		pinnedHeaderListAdapter = new PinnedHeaderListAdapter(this, userList, CONSTANT.sections, counts);
		pinnedHeaderListAdapter.setOnInviteClickListener(new PinnedHeaderListAdapter.OnInviteClickListener() {
			@Override
			public void onInviteClick(View view, int position) {
				Intent intent = new Intent(Intent.ACTION_SENDTO);
				// A contact's id is its phone number, so it serves as the SMS recipient.
				intent.setData(Uri.parse("sms:" + ((User) pinnedHeaderListAdapter.getItem(position)).getId()));
				intent.putExtra("sms_body", "我在使用“酷圈”，一起分享新鲜事吧。 http://invite.example/");
				intent.putExtra("exit_on_sent", true);
				startActivityForResult(intent, 11);
			}
		});
		pinnedHeaderListAdapter.setOnContactLongClickListener(new PinnedHeaderListAdapter.OnContactLongClickListener() {

			@Override
			public void onContactLongClick(View view, final int position) {
				// Option index 0 opens the editor, index 1 asks to confirm deletion.
				String[] options = new String[] { "修改联系人", "删除联系人" };
				Dialog choiceDialog = new AlertDialog.Builder(mContext).setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							Intent intent = new Intent(mContext, ContactEditActivity.class);
							intent.setFlags(UPDATE_CONTACT);
							// The edit screen loads the user to edit by this id.
							intent.putExtra("id", ((User) pinnedHeaderListAdapter.getItem(position)).getId());
							startActivityForResult(intent, UPDATE_CONTACT);
							dialog.dismiss();
							break;
						case 1:
							Dialog alertDialog = new AlertDialog.Builder(mContext).setMessage("确定删除该联系人吗").setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The server is asked to drop the contact first; the local row
									// is deleted and the list reloaded only after it answers
									// successfully.
									final String id = ((User) pinnedHeaderListAdapter.getItem(position)).getId();
									httpRequest.post(App.HOST + "/user/removeContact", ImmutableMap.of("phone", id),
											new ObjectListener<Void>() {
												@Override
												public void onResponse(Void response) {
													// The id read at the tap is removed, even if a search
													// changed the list since.
													userService.delete(id);
													userList = userService.list();
													initData(userList);
													Toast.makeText(mContext, "删除联系人成功", Toast.LENGTH_SHORT).show();
													// Refreshes the adapter with the full list, which
													// also ends any filtered view still shown.
													pinnedHeaderListAdapter.updateListView(userList, counts);
												}

												@Override
												public void onErrorResponse(VolleyError error) {
													super.onErrorResponse(error);
													Toast.makeText(mContext, "通讯失败，请稍后再试", Toast.LENGTH_SHORT).show();
												}
											});
									dialog.dismiss();
								}
							}).setCancelable(true).create();
							alertDialog.show();
							dialog.dismiss();
							break;
						}
					}
				}).setCancelable(true).create();
				choiceDialog.show();
			}
		});
		pinnedHeaderListView.setAdapter(pinnedHeaderListAdapter);
		// The adapter also receives the list's scroll events, alongside the pinned header view set
		// next.
		pinnedHeaderListView.setOnScrollListener(pinnedHeaderListAdapter);
		pinnedHeaderListView.setPinnedHeaderView(LayoutInflater.from(this).inflate(R.layout.list_group_item, pinnedHeaderListView, false));

		// 根据输入框输入值的改变来过滤搜索
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		invitation = (LinearLayout) findViewById(R.id.invitation);
		// Opens the invitation screen without waiting for a result.
		invitation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, InvitationActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initData(List<User> userList) {
		// A fresh array each call, so counts never carry over from an earlier list. Example:
		// characters "A", "A", "#" give counts[1] = 2 and counts[0] = 1.
		counts = new int[CONSTANT.sections.length];
		for (User user : userList) {
			// 提取该用户的首字母
			String headerChar = user.getCharacter();
			// 该字母出现的位置
			int position = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(headerChar);
			counts[position]++;
		}

	}

	/**
	 * 根据输入框中的值来过滤数据并更新列表
	 * 
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		List<User> filterDataList = new ArrayList<User>();

		// An empty filter shows the full list; otherwise a user matches when the name contains the
		// text or the name's converted spelling starts with it, ignoring case, so typing "zh"
		// keeps names whose spelling begins with "zh".
		if (TextUtils.isEmpty(filterStr)) {
			filterDataList = userList;
		} else {
			for (User user : userList) {
				String name = user.getUsername();
				if (name.indexOf(filterStr) != -1 || characterParser.getSpelling(name).toLowerCase().startsWith(filterStr.toLowerCase())) {
					filterDataList.add(user);
				}
			}
		}
		// Counts are recomputed from the filtered list so the section headers match the rows
		// shown.
		initData(filterDataList);
		pinnedHeaderListAdapter.updateListView(filterDataList, counts);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// These compare result codes, not request codes; CANCEL (3) or any other result leaves the
		// list as it is.
		if (resultCode == UPDATE_CONTACT || resultCode == SAVE_CONTACT) {
			userList = userService.list();
			initData(userList);
			Toast.makeText(mContext, "保存成功", Toast.LENGTH_SHORT).show();
			pinnedHeaderListAdapter.updateListView(userList, counts);
		} else if (resultCode == SYN_CONTACT) {
			userList = userService.list();
			initData(userList);
			Toast.makeText(mContext, "同步成功", Toast.LENGTH_SHORT).show();
			pinnedHeaderListAdapter.updateListView(userList, counts);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a finger press, a focused EditText loses the keyboard and its focus when the press
		// lands outside it; the press is still dispatched normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				hideSoftInput(v);
				searchEditText.clearFocus();
			}
			return super.dispatchTouchEvent(ev);
		}
		// Other actions go straight to the window's views, and reach onTouchEvent only if none of
		// them consumed the event.
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * 根据View和手指移动的位置坐标判断是否需要隐藏键盘
	 * 
	 * @param v
	 * @param event
	 * @return
	 */
	private boolean isShouldHideInput(View v, MotionEvent event) {
		// Bounds are strict, so a press exactly on an edge counts as outside. When the focused
		// view is not an EditText, or nothing has focus, the keyboard is left alone.
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			// 获取输入框当前的location位置
			v.getLocationInWindow(leftTop);
			int left = leftTop[0];
			int top = leftTop[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
				// 点击的是输入框区域，保留点击EditText的事件
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * 强制开启软键盘
	 */
	private void showSoftInput(View view) {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null) {
			inputManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		}
	}

	/**
	 *隐藏软键盘
	 */
	private void hideSoftInput(View view) {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null) {
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

}
