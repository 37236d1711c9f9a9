/*
 * Lets the user pick a tag of one kind, chosen by the launching intent's flags, and hands it back
 * with result code 10 under the "tag" extra. initView sets type and tag from the flags, then query
 * loads the stored or server tags into tags, and setData copies them into temp, the rows on
 * screen. The watcher filters tags into temp while the user types and appends a "create new" row,
 * which the item click handler recognises by its position. In baby mode the list comes from the
 * server instead and allows up to two checked entries, returned on confirm as a comma-joined
 * string.
 */
package com.selbenia.qq.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.adapter.SearchAdapter;
import com.selbenia.qq.adapter.SearchBabyAdapter;
import com.selbenia.qq.model.Baby;
import com.selbenia.qq.service.SearchService;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 备注搜索界面
 */
public class SearchActivity extends BaseActivity {

	private EditText search_view;
	private ImageView back;
	SharedPreferences perference;
	
	private HttpRequest httpRequest;
	/**
	 * Filled only in baby mode by the server response; row positions in the list index into it.
	 */
	private List<Baby> babyList; // 自定义宝宝数据结构
	private SearchBabyAdapter searchBabyAdapter; // 宝宝信息适配器

	private ListView lv; // 标签列表
	private SearchAdapter adapter; // 标签适配器

	private Context context;

	/**
	 * Preset phrases for remark mode followed by dbtags; the unfiltered source that the watcher
	 * searches.
	 */
	private List<String> tags;
	/**
	 * Stored tags from the search service or, in baby mode, the names from the server response.
	 */
	private List<String> dbtags;
	/**
	 * Rows currently shown: a copy of tags, or the matches plus one trailing "create new" row
	 * while searching.
	 */
	private List<String> temp;
	/**
	 * Compared with getIntent().getFlags() to select the mode, so the launcher passes one of these
	 * values as the intent flags.
	 */
	public static int FROM_REMARK = 1;
	public static int FROM_SHOP = 2;
	public static int FROM_FOOD = 3;
	public static int FROM_VIEW_SPOT = 4;
	public static int FROM_BABY = 6;
	
	/**
	 * Trimmed copy of the search box text, kept by the watcher and read by the click handlers.
	 */
	private String searchText = "";
	/**
	 * Key under which tags are stored and queried; setData also uses it to pick the remark
	 * presets.
	 */
	private String type = "";
	private String tag = "";

	private boolean isJourney = false;
	
	private TextView add;

	private TextView title;
	
	private SearchService dao;
	private TextView confirm;
	private ImageView addBaby;
	private LinearLayout searchLayout;
	/**
	 * Babies ticked in the list; the click handler keeps its size at two or fewer.
	 */
	private List<Baby> checkedBaby; // 选中的宝宝信息
	
	/**
	 * When true, the last row of temp is taken as the "create new" row built by setCreateText.
	 */
	private boolean isSearching = false; // 该标志位用于判断当前是否处于搜索状态 true:搜索中 false:没有搜索动作

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		initView();
	}

	private void initView() {
		this.context = this;
		httpRequest = new HttpRequest(context);
		search_view = (EditText) findViewById(R.id.search_view);
		search_view.addTextChangedListener(new watcher());
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		searchLayout = (LinearLayout) findViewById(R.id.search_layout);
		
		tags = new ArrayList<String>();
		dbtags = new ArrayList<String>();
		temp = new ArrayList<String>();
		babyList = new ArrayList<>();

		if (getIntent().getFlags() == FROM_REMARK) {
			// The extra is prefixed to "remark", so an extra of "d" gives "dremark", one of the
			// keys setData has presets for; a missing extra gives "nullremark", which has none.
			type = getIntent().getStringExtra("type") + "remark";
			tag = "备注";
		} else if (getIntent().getFlags() == FROM_SHOP) {
			type = "shop";
			tag = "店铺";
		} else if (getIntent().getFlags() == FROM_FOOD) {
			type = "food";
			tag = "菜名";
		} else if (getIntent().getFlags() == FROM_VIEW_SPOT) {
			type = "fengjing";
			tag = "景点";
		} else if (getIntent().getFlags() == FROM_BABY) {
			type = "baby";
			tag = "宝宝";
			checkedBaby = new ArrayList<>();
			// Baby mode hides the search box and shows confirm and add buttons instead of
			// free-text entry.
			searchLayout.setVisibility(View.GONE);
			confirm = (TextView) findViewById(R.id.confirm);
			confirm.setVisibility(View.VISIBLE);
			confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					String baby = "";
					if (checkedBaby.size() == 0) {
						Toast.makeText(context, "请选择宝宝", Toast.LENGTH_SHORT).show();
					} else {
						for (Baby b : checkedBaby) {
							baby = baby + b.getName() + ",";
						}
						// Drops the trailing separator: names A and B build "A,B,", and cutting at
						// the last comma leaves "A,B".
						baby = baby.substring(0, baby.lastIndexOf(","));
						intent.putExtra("tag", baby);
						setResult(10, intent);
						finish();
					}
				}
			});
			addBaby = (ImageView) findViewById(R.id.add_baby);
			addBaby.setVisibility(View.VISIBLE);
			addBaby.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, BabyEditActivity.class);
					intent.putExtra("bid", "");
					// The new baby comes back through onActivityResult, which returns its name
					// straight away.
					startActivityForResult(intent, 20);
				}
			});
		}
		title = (TextView) findViewById(R.id.title);
		title.setText("添加" + tag);
		dao = ServiceFactory.create(SearchService.class);
		perference = getSharedPreferences("quanquan", MODE_PRIVATE);
		lv = (ListView) findViewById(R.id.lv);
		// Baby mode uses the checkbox adapter over babyList; every other mode uses the plain
		// adapter over tags.
		if (getIntent().getFlags() == FROM_BABY) {
			searchBabyAdapter = new SearchBabyAdapter(context, babyList);
			lv.setAdapter(searchBabyAdapter);
		} else {
			adapter = new SearchAdapter(context, tags);
			lv.setAdapter(adapter);
		}
		if (!isJourney) {
			query();
		} else {
			tags.add("第一天");
			tags.add("第二天");
			tags.add("第三天");
			tags.add("第四天");
			tags.add("第五天");
			tags.add("第六天");
			tags.add("第七天");
			tags.add("第八天");
			tags.add("第九天");
			temp = tags;
		}
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// While searching, the last row of temp is the "create new" row added by the
				// watcher, so a tap on it saves the typed text as a new tag instead of returning
				// that row's text.
				if (position == temp.size()-1 && isSearching){
					if (!TextUtils.isEmpty(searchText.trim()) && !type.equals("baby")) {
						dao.insertTag(type, searchText.trim());
						Intent intent = new Intent();
						intent.putExtra("tag", searchText.trim());
						setResult(10, intent);
						finish();
					} else {
						Toast.makeText(context, "请输入新"+tag,
								Toast.LENGTH_SHORT).show();
						search_view.requestFocus();
					}
				} else if (type.equals("baby")) {
					// Expects each row to be a LinearLayout whose second child is the checkbox;
					// its state is read before the change, so an unchecked box means this tap
					// selects.
					CheckBox ckb = (CheckBox) ((LinearLayout) view).getChildAt(1);
					Baby baby = babyList.get(position);
					if (!ckb.isChecked()) {
						// A third selection is refused with a message, keeping checkedBaby at two
						// entries or fewer.
						if (checkedBaby.size() == 2) {
							Toast.makeText(context, "最多只能选两个宝宝", Toast.LENGTH_SHORT).show();
						} else {
							checkedBaby.add(baby);
						}
					} else {
						checkedBaby.remove(baby);
					}
					// Redraws the rows so the checkboxes reflect checkedBaby.
					searchBabyAdapter.updateListView(babyList, checkedBaby);
				} else {
					Intent intent = new Intent();
					intent.putExtra("tag", temp.get(position));
					setResult(10, intent);
					finish();
				}
			}

		});
		add = (TextView) findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextUtils.isEmpty(searchText.trim())) {
					// Inserts only when the text is neither among the shown tags nor already
					// stored for this type, so repeated entries are not saved twice; the text is
					// returned in either case.
					if (!tags.contains(searchText.trim())
							&& !dao.findByTypeAndContent(type,
									searchText.trim()))
						dao.insertTag(type, searchText.trim());
					Intent intent = new Intent();
					intent.putExtra("tag", searchText.trim());
					setResult(10, intent);
					finish();
				} else {
					Toast.makeText(context, "请输入新"+tag,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Responds only to result code 20, the code the baby editor finishes with; the new baby's
		// name becomes the result without any list selection.
		if (resultCode == 20) {
			Intent intent = new Intent();
			intent.putExtra("tag", ((Baby) data.getParcelableExtra("baby")).getName());
			setResult(10, intent);
			finish();
		}
	}

	/**
	 * 拼接出 创建新标签 时显示的文字，若传入的文字为空则返回空，不为空则根据类型进行文字长度截取
	 * @param content 新标签文字
	 * @return 要显示的文字
	 */
	private String setCreateText(String content) {
		// Truncates the text to the same lengths the watcher enforces: 16 characters for remarks,
		// 10 otherwise; a 12-character shop name shows only its first 10. Blank input yields an
		// empty row label.
		if (!TextUtils.isEmpty(content.trim())) {
			if (getIntent().getFlags() == FROM_REMARK) {
				if (content.length() > 16) {
					content = content.substring(0, 16);
				}
			} else {
				if (content.length() > 10) {
					content = content.substring(0, 10);
				}
			}
			return "创建新" + tag + ":" + content;
		}
		return "";
	}

	/**
	 * 监听搜索框输入内容的变化
	 * 
	 */
	class watcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Trimmed here, so a query of spaces alone counts as empty and restores the full list.
			searchText = s.toString().trim();
			if (!isJourney) {
				if (TextUtils.isEmpty(searchText.trim())) {
					// Cleared and refilled rather than replaced, because the adapter was last
					// given this same list.
					temp.clear();
					temp.addAll(tags);
					adapter.updateListView(temp);
					isSearching = false;
				} else {
					temp.clear();
					for (String t : tags) {
						if (t.contains(searchText)) {
							temp.add(t);
						}
					}
					// Appended after all matches so it is always the last row, which the click
					// handler depends on.
					temp.add(setCreateText(searchText));
					adapter.updateListView(temp);
					isSearching = true;
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Enforces 16 characters for remarks and 10 for other types; setText fires this
			// watcher again, but the shortened text is within the limit, so the second pass stops,
			// and setSelection puts the cursor at the end.
			if (getIntent().getFlags() == FROM_REMARK) {
				if (s.length() > 16) {
					s.delete(16, s.length());
					search_view.setText(s);
					search_view.setSelection(s.length());
					Toast.makeText(context, "不能超过16个字",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				if (s.length() > 10) {
					s.delete(10, s.length());
					search_view.setText(s);
					search_view.setSelection(s.length());
					Toast.makeText(context, "不能超过10个字",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * 查询数据，从本地或网络查询数据
	 */
	public void query() {
		if (type.equals("baby")) {
			// Posts an empty parameter map; on success each baby's name goes to dbtags and the
			// baby to babyList before setData builds the rows.
			httpRequest.post(App.HOST+"/baby/list", ImmutableMap.of(), new ObjectListener<List<Baby>>(){
				public void onErrorResponse(VolleyError error) {
					super.onErrorResponse(error);
					closeProgressDiaog();
					Toast.makeText(context, "通讯失败，请稍后再试", Toast.LENGTH_SHORT).show();
				}
				public void onResponse(List<Baby> response) {
					if (babyList == null) {
						babyList = new ArrayList<>();
					}
					for (Baby baby : response) {
						dbtags.add(baby.getName());
						babyList.add(baby);
					}
					setData();
					searchBabyAdapter.updateListView(babyList, checkedBaby);
				}
			});
		} else {
			// Local path: reads stored tags for the type at once, then builds and shows the rows.
			dbtags = dao.queryTag(type);
			setData();
			adapter.updateListView(temp);
		}
	}

	/**
	 * 设置要显示的标签的数据
	 */
	public void setData() {
		// Only the four remark types have preset phrases, and they come first, before any stored
		// tags.
		if (getIntent().getFlags() == FROM_REMARK) {
			if (type.equals("dremark")) {
				tags.add("口味不错");
				tags.add("性价比高");
				tags.add("食材新鲜");
				tags.add("服务热情");
				tags.add("环境不错");
			} else if (type.equals("eremark")) {
				tags.add("风景这边独好");
				tags.add("景色很美");
				tags.add("大自然的美妙");
				tags.add("壮观");
				tags.add("美丽的童话世界");
			} else if (type.equals("fremark")) {
				tags.add("萌萌哒");
				tags.add("风一样的汉纸");
				tags.add("卡哇伊");
				tags.add("呆萌");
				tags.add("又在偷看我！");
			} else if (type.equals("gremark")) {
				tags.add("就这么给力");
				tags.add("一起嗨吧");
				tags.add("说走就走的旅行");
				tags.add("遇见最美的自己");
				tags.add("来一趟华丽的冒险");
			}
		}
		tags.addAll(dbtags);
		// temp is refilled in place so adapters holding it see the new rows.
		temp.clear();
		temp.addAll(tags);
	}
}
