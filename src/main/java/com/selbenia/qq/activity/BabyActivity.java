/*
 * Shows a list of babies fetched by posting to the server's /baby/list endpoint, and opens
 * BabyEditActivity to add a new baby or edit a tapped one. The refreshBaby runnable performs the
 * request, and its success callback swaps the response into the adapter, which keeps its own list
 * reference and redraws. The first load in initView and any return from the edit screen with
 * result code 20 both go through showProgressDialog with that same runnable. The request's
 * callbacks close the dialog.
 */
package com.selbenia.qq.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.model.Baby;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;

import java.util.ArrayList;
import java.util.List;

public class BabyActivity extends BaseActivity implements View.OnClickListener{

    private ImageView back;
    private ImageView add;
    private ListView babyListView;
    private List<Baby> babyList;
    private BabyListViewAdapter babyListViewAdapter;
    /**
     * Compared with Baby.getSex(): a value of 1 selects the female icon, and any other value, such
     * as 0 or 2, falls through to the male icon.
     */
    private int SEX_FEMALE = 1;
    private Context context;


    private HttpRequest httpRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby);
        httpRequest = new HttpRequest(this);
        initView();
    }

    private void initView(){
        context = this;
        back = (ImageView)findViewById(R.id.back);
        add = (ImageView)findViewById(R.id.add);

        babyListView = (ListView)findViewById(R.id.babyList);
        babyList = new ArrayList<>();
        // Starts the first load through showProgressDialog with refreshBaby; the request's
        // callbacks close the dialog and fill babyListViewAdapter, which the following lines
        // create and attach.
        showProgressDialog(refreshBaby,"正在获取宝宝信息");
        // The adapter first shares the activity's empty list; onResponse later points both the
        // activity field and the adapter at the response list.
        babyListViewAdapter = new BabyListViewAdapter(babyList);

        back.setOnClickListener(this);
        add.setOnClickListener(this);

        babyListView.setAdapter(babyListViewAdapter);

        babyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // Both the bid and the whole Baby are looked up from the adapter by position and
                // passed on. Request code 20 is shared with the add button, and onActivityResult
                // checks only the result code.
                intent.putExtra("bid",((Baby)babyListViewAdapter.getItem(position)).getBid());
                intent.putExtra("baby",((Baby)babyListViewAdapter.getItem(position)));
                intent.setClass(context,BabyEditActivity.class);
                startActivityForResult(intent,20);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back :
                finish();
                break;
            case R.id.add :
                Intent intent = new Intent();
                // An empty bid marks the add path; unlike the item click, no Baby object is
                // attached.
                intent.putExtra("bid","");
                intent.setClass(context,BabyEditActivity.class);
                startActivityForResult(intent,20);
                break;
        }

    }

    /**
     * Posts an empty parameter map. On failure it closes the dialog and shows a toast, and the
     * list keeps whatever it showed before.
     */
    Runnable refreshBaby = new Runnable() {
        @Override
        public void run() {
            httpRequest.post(App.HOST + "/baby/list", ImmutableMap.of(), new ObjectListener<List<Baby>>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    closeProgressDiaog();
                    Toast.makeText(context,"通讯失败，请稍后再试",Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(List<Baby> response) {
                    closeProgressDiaog();
                    babyList = response;
                    babyListViewAdapter.updateListView(babyList);
                }
            });
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 20 triggers a reload; a cancelled edit (result 0) or any other code
        // keeps the current list, and the request code is not checked.
        if(resultCode == 20){
            showProgressDialog(refreshBaby,"正在获取宝宝信息");
        }
    }

    /**
     * Reads from its own babyList reference, so new data must come in through updateListView,
     * which also calls notifyDataSetChanged to redraw the rows.
     */
    class BabyListViewAdapter extends BaseAdapter{
        private List<Baby> babyList;
        public BabyListViewAdapter(List<Baby> babyList){
            this.babyList = babyList;
        }
        @Override
        public int getCount() {
            return babyList.size();
        }

        @Override
        public Object getItem(int position) {
            return babyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
            // when a row is first inflated.
            if(convertView == null){
                convertView = LayoutInflater.from(BabyActivity.this).inflate(R.layout.item_baby,null);
                viewHolder = new ViewHolder();
                viewHolder.gender = (ImageView)convertView.findViewById(R.id.gender);
                viewHolder.name = (TextView)convertView.findViewById(R.id.name);
                viewHolder.birthday = (TextView)convertView.findViewById(R.id.birthday);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder)convertView.getTag();
            }

            Baby baby = babyList.get(position);

            viewHolder.name.setText(baby.getName());
            viewHolder.birthday.setText(baby.getBirthday());
            if(baby.getSex() == SEX_FEMALE){
                viewHolder.gender.setImageResource(R.drawable.ic_female);
            }else{
                viewHolder.gender.setImageResource(R.drawable.ic_male);
            }
            return convertView;
        }

        public void updateListView(List<Baby> babyList){
            this.babyList = babyList;
            this.notifyDataSetChanged();
        }

        class ViewHolder{
            ImageView gender;
            TextView name;
            TextView birthday;
        }
    }
}
