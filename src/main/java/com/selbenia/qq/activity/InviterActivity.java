/*
 * Lets the user pick exactly one inviter from an alphabetically sectioned list of users and
 * submits that choice to the server. onCreate loads the users, counts users per letter section
 * through initData, and hands the list and counts to InviterListAdapter. The list-click, search,
 * side-bar and confirm handlers all share the inviter field, which holds the single current
 * selection. Search goes through filterData, which rebuilds the visible list and recomputes counts
 * before it refreshes the adapter. Confirm posts the chosen user's id, and on acceptance stores
 * the returned "invited" value in preferences and finishes with result code 0x01.
 */
package com.selbenia.qq.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.CONSTANT.CONSTANT;
import com.selbenia.qq.R;
import com.selbenia.qq.adapter.InviterListAdapter;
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
import java.util.Map;

public class InviterActivity extends BaseActivity {
	private SearchEditText searchEditText;
	private PinnedHeaderListView pinnedHeaderListView;
	private SideBar sideBar;
	private TextView dialog;
	private List<User> userList;
	private InviterListAdapter userListAdapter;
	/**
	 * Per-section user counts, indexed like "#ABCDEFGHIJKLMNOPQRSTUVWXYZ"; rebuilt by initData
	 * every time the visible list changes.
	 */
	private int[] counts;
	private Context context;
	private static CharacterParser characterParser = CharacterParser.getInstance();
	private UserService userService;
	private ImageView back;
	private TextView confirm;
	// 选中的邀请人
	private User inviter;
	private HttpRequest httpRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inviter);
		context = this;
		httpRequest = new HttpRequest(context);
		userService = ServiceFactory.create(UserService.class);
		back = (ImageView) findViewById(R.id.back);
		searchEditText = (SearchEditText) findViewById(R.id.search);
		pinnedHeaderListView = (PinnedHeaderListView) findViewById(R.id.listview);
		sideBar = (SideBar) findViewById(R.id.sidebar);
		dialog = (TextView) findViewById(R.id.dialog);
		confirm = (TextView) findViewById(R.id.confirm);

		// initData has to run before the adapter is built, because the adapter receives counts at
		// construction.
		userList = userService.listInstalled();
		initData(userList);
		userListAdapter = new InviterListAdapter(context, userList, CONSTANT.sections, counts);
		pinnedHeaderListView.setAdapter(userListAdapter);
		pinnedHeaderListView.setOnScrollListener(userListAdapter);

		pinnedHeaderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's current list is used instead of userList, so a click while a
				// search is active maps the position onto the filtered list.
				List<User> currentList = userListAdapter.getUserList();
				User user = currentList.get(position);
				LinearLayout linearLayout = (LinearLayout) view;
				// Relies on the row layout: the row's second child is a LinearLayout whose first
				// child is the CheckBox.
				LinearLayout checkLayout = (LinearLayout) linearLayout.getChildAt(1);
				CheckBox ckb = (CheckBox) checkLayout.getChildAt(0);
				if (ckb.isChecked()) {
					// Clicking an already checked row clears the selection, and the adapter is
					// told that nothing is selected.
					inviter = null;
					userListAdapter.updateListView(currentList, position, counts, inviter != null);
				} else {
					// While another row is checked, a second selection is refused with a toast, so
					// at most one inviter exists at a time.
					if (userListAdapter.isChecked()) {
						Toast.makeText(context, "只能选择一个邀请人", Toast.LENGTH_SHORT).show();
					} else {
						inviter = user;
						userListAdapter.updateListView(currentList, position, counts, inviter != null);
					}
				}
			}
		});

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		/**
		 * 搜索
		 */
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The list is filtered on every keystroke, and an empty query restores the full
				// list.
				filterData(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		sideBar.setTextView(dialog);
		//设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				//该字母首次出现的位置
				int section = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(s);
				// The section index is the letter's position in "#A..Z"; for example "C" gives 3.
				// The adapter returns -1 when no visible user falls in that section, and the list
				// then does not scroll.
				int position = userListAdapter.getPositionForSection(section);
				if (position != -1) {
					pinnedHeaderListView.setSelection(position);
				}
			}
		});

		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (inviter == null) {
					Toast.makeText(context, "请选择邀请人", Toast.LENGTH_SHORT).show();
				} else {
					// Only the selected user's id is sent; the listener reacts to the server's
					// verdict.
					httpRequest.post(App.HOST + "/user/updateInviter", ImmutableMap.<String, Object>of("inviter", inviter.getId()),
							new ObjectListener<Map<String, Object>>() {
								@Override
								public void onErrorResponse(VolleyError volleyError) {
									super.onErrorResponse(volleyError);
								}

								@Override
								public void onResponse(Map<String, Object> response) {
									super.onResponse(response);
									SharedPreferences preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
									// The numeric value is parsed through its string form, so a
									// value such as "1.0" becomes 1.
									int invited = Float.valueOf(response.get("invited").toString()).intValue();
									// Zero means the server rejected this user as an inviter: a
									// toast is shown and the screen stays open.
									if (invited == 0) {
										Toast.makeText(context, "很抱歉，您填写的用户不符合邀请人资格", Toast.LENGTH_SHORT).show();
									} else {
										SharedPreferences.Editor editor = preferences.edit();
										// A non-zero value is saved under "invited" in the private
										// "config" preferences before the activity returns result
										// 0x01 to its caller.
										editor.putInt("invited", invited);
										editor.apply();
										Toast.makeText(context, "恭喜您，成功设置邀请人", Toast.LENGTH_SHORT).show();
										setResult(0x01);
										finish();
									}
								}
							});
				}
			}
		});
	}

	/**
	 * 统计每组下的用户人数，存进counts数组
	 */
	private void initData(List<User> userList) {
		//记录每组下用户人数，用于传到adapter判断是否应该显示标题
		counts = new int[CONSTANT.sections.length];

		// Each user's character is looked up in "#A..Z" and that section's counter is raised; for
		// example "B" adds one to counts[2].
		for (User user : userList) {
			String character = user.getCharacter();
			int section = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(character);
			counts[section]++;
		}
	}

	/**
	 * 过滤，利用用户名和拼音搜索
	 */
	private void filterData(String filterStr) {
		// A username matches if it contains filterStr, or if the spelling from characterParser
		// starts with it, ignoring case; for example "zh" matches any name whose spelling begins
		// with "zh".
		List<User> filterUserList = new ArrayList<User>();
		if (TextUtils.isEmpty(filterStr)) {
			filterUserList = userList;
		} else {
			for (User user : userList) {
				String name = user.getUsername();
				if (name.indexOf(filterStr) != -1 ||
						characterParser.getSpelling(name).toLowerCase().startsWith(filterStr.toLowerCase())) {
					filterUserList.add(user);
				}
			}
		}
		// Counts are recomputed for the filtered list so the adapter's section headers match what
		// is shown.
		initData(filterUserList);
		// The position given to the adapter is the inviter's index in the filtered list (-1 if a
		// search hides that user), or 0 when nothing is selected.
		int index = 0;
		if (inviter != null) {
			index = filterUserList.indexOf(inviter);
		}
		userListAdapter.updateListView(filterUserList, index, counts, inviter != null);
	}
}
