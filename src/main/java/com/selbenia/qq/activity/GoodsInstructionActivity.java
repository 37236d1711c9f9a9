/*
 * Shows the instructions for one Goods passed as the serializable "goods" extra. The title is the
 * goods name followed by 说明, and the goods key reveals one of three hidden sections.
 */
package com.selbenia.qq.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbenia.qq.R;
import com.selbenia.qq.model.Goods;

public class GoodsInstructionActivity extends BaseActivity {
	private Goods goods;
	private TextView title;
	private ImageView back;
	private LinearLayout sign;
	private LinearLayout post;
	private LinearLayout invite;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_instruction);
		goods = (Goods) getIntent().getSerializableExtra("goods");
		
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		sign = (LinearLayout) findViewById(R.id.sign);
		post = (LinearLayout) findViewById(R.id.post);
		invite = (LinearLayout) findViewById(R.id.invite);
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		title.setText(goods.getName()+"说明");
		// Keys other than sign, post and invite match no case, so all three sections stay hidden
		// and only the title shows.
		switch(goods.getKey()){
		case "sign":
			sign.setVisibility(View.VISIBLE);
			break;
		case "post":
			post.setVisibility(View.VISIBLE);
			break;
		case "invite":
			invite.setVisibility(View.VISIBLE);
			break;
		}
	}
}
