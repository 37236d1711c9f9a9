/*
 * Shows the users returned by UserService.listNotInstalled in a lettered, sectioned list, lets the
 * user tick several of them, and sends one SMS intent addressed to every ticked user. initView
 * loads the list once and wires the listeners. initData recounts how many users fall under each
 * letter section. filterData narrows the list by name and then recounts before giving both to the
 * adapter. checkedUserList is shared by the row click handler, the filter and the invite button,
 * so ticks stay in place across filtering.
 */
package com.selbenia.qq.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selbenia.qq.CONSTANT.CONSTANT;
import com.selbenia.qq.R;
import com.selbenia.qq.adapter.InvitationUserListAdapter;
import com.selbenia.qq.model.User;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.utils.CharacterParser;
import com.selbenia.qq.views.PinnedHeaderListView;
import com.selbenia.qq.views.SearchEditText;
import com.selbenia.qq.views.SideBar;

import java.util.ArrayList;
import java.util.List;

public class ContactInvitationActivity extends BaseActivity {
	private TextView cancel, dialog,invitation;
	private SearchEditText searchEditText;
	private SideBar sideBar;
	private PinnedHeaderListView pinnedHeaderListView;
	/**
	 * userList is the full, unfiltered list, and checkedUserList holds the ticked users in the
	 * order they were ticked.
	 */
	private List<User> userList, checkedUserList;
	/**
	 * Number of users per index of "#ABCDEFGHIJKLMNOPQRSTUVWXYZ" in the list currently shown;
	 * initData replaces it and it goes to the adapter with every update.
	 */
	private int[] counts;
	private InvitationUserListAdapter userListAdapter;
	private Context context;
	private static CharacterParser characterParser = CharacterParser.getInstance();
	private UserService userService;
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult.
	 */
	private int SEND_SMS_COMPLETED = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_invitation);
		initView();
	}

	private void initView() {
		context = this;
		userService = ServiceFactory.create(UserService.class);
		cancel = (TextView) findViewById(R.id.cancel);
		searchEditText = (SearchEditText) findViewById(R.id.search_edit_text);
		pinnedHeaderListView = (PinnedHeaderListView) findViewById(R.id.listview);
		sideBar = (SideBar) findViewById(R.id.sidebar);
		dialog = (TextView) findViewById(R.id.dialog);
		invitation = (TextView) findViewById(R.id.invitation);

		checkedUserList = new ArrayList<User>();

		userList = userService.listNotInstalled();
		// Must run before the adapter is built, because counts stays null until initData assigns
		// it.
		initData(userList);
		userListAdapter = new InvitationUserListAdapter(context,
				userList, CONSTANT.sections, counts);
		pinnedHeaderListView.setAdapter(userListAdapter);
		pinnedHeaderListView.setOnScrollListener(userListAdapter);
		pinnedHeaderListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						// Position is resolved against the adapter's current, possibly filtered,
						// list rather than userList, so it names the row that was actually tapped.
						List<User> currentList = userListAdapter.getContactList();
						User user = currentList.get(position);
						LinearLayout layout = (LinearLayout) view;
						LinearLayout checkLayout = (LinearLayout) layout
								.getChildAt(1);
						CheckBox ckb = (CheckBox) checkLayout.getChildAt(0);
						// The checkbox still shows its state from before this tap: checked means
						// the tap unticks the user, unchecked means it ticks them. The row layout
						// must hold the checkbox as the first child of its second child.
						if (ckb.isChecked()) {
							checkedUserList.remove(user);
						} else {
							checkedUserList.add(user);
						}
						// With three users ticked the label becomes "邀请好友(3)"; at zero the button
						// is disabled.
						if (checkedUserList.size() == 0) {
							invitation.setText("邀请好友");
							invitation.setEnabled(false);
						} else {
							invitation.setText("邀请好友(" + checkedUserList.size() + ")");
							invitation.setEnabled(true);
						}
						// Passing the same list and counts back makes the adapter redraw the
						// checkboxes from checkedUserList.
						userListAdapter.updateListView(currentList,
								checkedUserList, counts);
					}
				});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// "#" maps to section 0, "A" to 1 and "Z" to 26; a result of -1 from the adapter
				// leaves the scroll position unchanged.
				int section = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(s);
				int position = userListAdapter.getPositionForSection(section);
				if (position != -1) {
					pinnedHeaderListView.setSelection(position);
				}
			}
		});
		invitation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(checkedUserList.size()==0){
					Toast.makeText(context, "请选择手机联系人",Toast.LENGTH_SHORT).show();
				}else {
					// Each ticked user's id becomes a recipient, joined by ";" with a trailing
					// one, so two users give "sms:id1;id2;".
					String mobiles="";
					for(User user:checkedUserList){
						mobiles += user.getId() + ";";
					}
					Intent intent = new Intent(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse("sms:"+mobiles));
					intent.putExtra("sms_body","我在使用“酷圈”，一起分享新鲜事吧。 http://app.example/");
					intent.putExtra("exit_on_sent", true);
					startActivityForResult(intent,SEND_SMS_COMPLETED);
				}
			}
		});

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Shows the same toast whatever resultCode the messaging app returns.
		if(requestCode==SEND_SMS_COMPLETED){
			Toast.makeText(context,"短信回调",Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Starts from a fresh zeroed array and adds one to the slot of each user's character, so two
	 * users with character "B" leave counts[2] at 2. Each character is expected to occur in the
	 * "#A…Z" string.
	 */
	private void initData(List<User> userList) {
		counts = new int[CONSTANT.sections.length];
		for (User user : userList) {
			String character = user.getCharacter();
			int index = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(character);
			counts[index]++;
		}
	}

	/**
	 * Empty text restores the whole list. Otherwise a user is kept if the username contains the
	 * text, or if its CharacterParser spelling starts with it; case is ignored only in the
	 * spelling test.
	 */
	private void filterData(String filterStr) {
		List<User> filterDataList = new ArrayList<User>();
		if (TextUtils.isEmpty(filterStr)) {
			filterDataList = userList;
		} else {
			for (User user : userList) {
				String username = user.getUsername();
				if ((username.indexOf(filterStr) != -1 || characterParser
						.getSpelling(username).toLowerCase()
						.startsWith(filterStr.toLowerCase()))) {
					filterDataList.add(user);
				}
			}
		}
		// Counts are rebuilt from the filtered list so that section headers and sidebar jumps
		// match the rows shown.
		initData(filterDataList);
		userListAdapter.updateListView(filterDataList, checkedUserList, counts);
	}

}
