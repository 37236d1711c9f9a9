/*
 * A header row for a home or profile list. The constructor looks up every child view once. init()
 * fills in the user name and then does one of two things. For a user who is not the logged-in
 * user, it hides the info, setting and draft areas. Otherwise it attaches click handlers that open
 * other activities. The avatar handler first shows an action sheet that offers a camera or an
 * album source. init() must run after construction, and each call replaces the listeners set
 * before.
 */
package com.selbenia.qq.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbenia.qq.R;
import com.selbenia.qq.activity.AlbumActivity;
import com.selbenia.qq.activity.ContactActivity;
import com.selbenia.qq.activity.DraftActivity;
import com.selbenia.qq.activity.GroupActivity;
import com.selbenia.qq.activity.RecordActivity;
import com.selbenia.qq.activity.SettingsActivity;
import com.selbenia.qq.activity.TakePhotoActivity;
import com.selbenia.qq.views.CustomActionSheet;

import java.util.ArrayList;
import java.util.List;

public class HomeViewHolder extends RecyclerView.ViewHolder implements RecycleHolder {
	private String tag="ViewHolder";

	private LinearLayout info;

	/**
	 * Public, like the count text views, so code outside the holder can update these views; init()
	 * never writes the numbers.
	 */
	public ImageView avatar;

	public ImageView imageView;

	private TextView username;

	private View contact;

	private View group;

	public TextView contactNumber;

	public TextView groupNumber;

	public TextView coinNumber;

	private View setting;

	private View coin;

	public View draft;

	public TextView draftNumber;

	public HomeViewHolder(View itemView) {
		super(itemView);
		imageView = (ImageView) itemView.findViewById(R.id.bg);
		username = (TextView) itemView.findViewById(R.id.username);
		info = (LinearLayout) itemView.findViewById(R.id.info);
		avatar = (ImageView) itemView.findViewById(R.id.avatar);
		contact = itemView.findViewById(R.id.contact);
		group = itemView.findViewById(R.id.group);
		contactNumber = (TextView) itemView.findViewById(R.id.contact_number);
		groupNumber = (TextView) itemView.findViewById(R.id.group_number);
		coinNumber = (TextView) itemView.findViewById(R.id.coin_number);
		setting = itemView.findViewById(R.id.setting);
		coin = itemView.findViewById(R.id.coin);
		draft = itemView.findViewById(R.id.draft);
		draftNumber = (TextView) itemView.findViewById(R.id.draft_number);
	}
	public void init(final Activity activity, boolean isLoginUser, String currentUser) {
		username.setText(currentUser);
		// Only visibility changes in this branch, so contact, group and coin stay visible but get
		// no click listener.
		if(!isLoginUser) {
			info.setVisibility(View.GONE);
			setting.setVisibility(View.GONE);
			draft.setVisibility(View.GONE);
		} else {
			// View.findViewById also matches the view's own id, and setting was found by
			// R.id.setting, so this lookup resolves to setting itself.
			setting.findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, SettingsActivity.class);
					activity.startActivity(intent);
				}
			});
			avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The option order here is what onItemClick relies on: index 0 is the camera
					// entry and index 1 is the album entry.
					List<String> list=new ArrayList<String>();
					list.add("拍照");
					list.add("从相册选择");
					CustomActionSheet actionSheet = new CustomActionSheet.Builder(activity)
							.setCancelButtonClickListener("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.setOptionItemClickListener(list, new CustomActionSheet.Builder.OptionItemClickListener() {
								@Override
								public void onItemClick(DialogInterface dialog, int itemPosition) {
									// Both choices pass type "avatar" and dismiss the sheet before
									// starting the next screen. Any other index does nothing.
									if(itemPosition==0){
										Intent intent = new Intent(activity, TakePhotoActivity.class);
										intent.putExtra("type", "avatar");
										dialog.dismiss();
										activity.startActivity(intent);
									}else if(itemPosition==1){
										Intent intent = new Intent(activity, AlbumActivity.class);
										intent.putExtra("type", "avatar");
										intent.putExtra("onCamera",true);
										dialog.dismiss();
										// Unlike the camera path, the album is started for a
										// result with request code 1, so the host activity's
										// onActivityResult receives code 1 when it returns.
										activity.startActivityForResult(intent,1);
									}
								}
							})
							.create();
					actionSheet.show();
				}
			});
			contact.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(activity, ContactActivity.class);
					activity.startActivity(intent);
				}
			});
			group.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(activity,GroupActivity.class);
					activity.startActivity(intent);
				}
			});
			coin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(activity, RecordActivity.class);
					activity.startActivity(intent);
				}
			});
			draft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(activity, DraftActivity.class);
					activity.startActivity(intent);
				}
			});
		}
	}

	/**
	 * Nothing to release: the holder only keeps view references and listeners that init() replaces
	 * on the next call.
	 */
	@Override
	public void recycle() {
	}
}
