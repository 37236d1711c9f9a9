/*
 * Picks the recipients of a share across two pager tabs, groups and contacts. The starting
 * selection is the group ids and phone numbers passed in the intent, and the SELECTALL flag marks
 * "everyone" mode. The share button's label counts the distinct ids drawn from the phone list plus
 * the members of each checked group, looked up through UserService. Other code can ask for that
 * label to be recomputed by sending REFRESHBUTTON to `handler`. Pressing share returns either the
 * two lists with QUANXIANBACK, or only SELECTALL when everyone is chosen.
 */
package com.selbenia.qq.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;
import com.selbenia.qq.R;
import com.selbenia.qq.fragment.SendAuthorityContactFragment;
import com.selbenia.qq.fragment.SendAuthorityGroupFragment;
import com.selbenia.qq.model.User;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.views.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SendAuthorityActivity extends FragmentActivity implements View.OnClickListener {

    private Button fenxiang;
    private LinearLayout selectall;
    private Button back;
    private CheckBox checkbox;

    private Context context;

    private myPagerAdapter pageAdapter;
    ViewPager viewPager;
    PagerSlidingTabStrip tabs;
    private SendAuthorityContactFragment contactFragment;
    private SendAuthorityGroupFragment quanziFragment;

    /**
     * Group ids that start out selected. The same list object goes to the group fragment and back
     * to the caller on share.
     */
    private ArrayList<String> checkedQuanziId;
    private ArrayList<String> phoneList;

    /**
     * Message code that handler answers by recomputing the share label.
     */
    public int REFRESHBUTTON=3;

    /**
     * True while "everyone" is chosen. In that case the share result carries no lists.
     */
    public boolean isAll=false;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /*去掉标题栏*/
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        setContentView(R.layout.activity_send_authority);

        checkedQuanziId=new ArrayList<String>();
        // The extra is checked for null so that an absent extra keeps the empty default list;
        // setButtonFenxiang iterates without null checks.
        if(getIntent().getStringArrayListExtra("checkQuanziId")!=null) {
            checkedQuanziId = getIntent().getStringArrayListExtra("checkQuanziId");
        }
        phoneList=new ArrayList<String>();
        if(getIntent().getStringArrayListExtra("phoneList")!=null){
            phoneList=getIntent().getStringArrayListExtra("phoneList");
        }

        // Only the flag is set here. The checkbox and the contacts tab are updated later, when
        // setContactAll runs.
        if(getIntent().getFlags()==SendActivity.SELECTALL) {
            isAll=true;
        }

        initView();
    }

    private void initView() {
        context=this;

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        pageAdapter = new myPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pageAdapter);

        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(viewPager);
        fenxiang=(Button) findViewById(R.id.fenxiang);
        fenxiang.setOnClickListener(this);
        // This runs after onCreate has filled both lists, which the count needs.
        setButtonFenxiang();

        selectall=(LinearLayout)findViewById(R.id.selectall);
        selectall.setOnClickListener(this);

        back=(Button)findViewById(R.id.back);
        back.setOnClickListener(this);

        checkbox=(CheckBox)findViewById(R.id.checkbox);


    }
    @Override
    public void onResume(){
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // A remade screen gets its pages back without getItem, so the fields are set here too.
        if (fragment instanceof SendAuthorityGroupFragment) {
            quanziFragment = (SendAuthorityGroupFragment) fragment;
        } else if (fragment instanceof SendAuthorityContactFragment) {
            contactFragment = (SendAuthorityContactFragment) fragment;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.fenxiang:
                Intent intent=new Intent();
                // Outside everyone mode, both lists are returned so the caller can store the
                // chosen groups and phones.
                if(!isAll) {
                    intent.putStringArrayListExtra("checkedQuanziId", checkedQuanziId);
                    intent.putStringArrayListExtra("phoneList",phoneList);
                    setResult(SendActivity.QUANXIANBACK, intent);
                }else{
                    setResult(SendActivity.SELECTALL,intent);
                }

                finish();
                break;
            case R.id.selectall:
                // Selecting everyone also switches the pager to tab 1, the contacts tab, where the
                // effect shows. Both fragment fields must be non-null by now.
                if(isAll){
                    setSelectAll(false);
                    isAll=false;
                }else {
                    setSelectAll(true);
                    isAll=true;
                    viewPager.setCurrentItem(1);

                }
                break;
        }
    }

    /*
        用于刷新选中人数的显示
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only REFRESHBUTTON is handled; other message codes are ignored.
            if(msg.what==REFRESHBUTTON){
                setButtonFenxiang();
            }
        }
    };

    private void setButtonFenxiang() {
        // A set removes duplicates across phones and group members. For example, phones {a,b} plus
        // a group whose users are b and c gives {a,b,c}, so the label reads 3.
        Set<String> checkedSet=new HashSet<String>();
        for(String phone:phoneList){
            checkedSet.add(phone);
        }

        // Group members are looked up synchronously on the calling thread, once per checked group
        // id.
        UserService userService = ServiceFactory.create(UserService.class);
        for(String gid:checkedQuanziId){
            List<User> userList=userService.findByGroup(gid);
            for(User user:userList){
                checkedSet.add(user.getId());
            }
        }
        fenxiang.setText("分享("+checkedSet.size()+"人)");


    }

    public void setContactAll(){
        if(isAll){
            // contactFragment is set only once tab 1 is made or restored, so this relies on the
            // fragment already existing.
            contactFragment.selectAll(true);
            setButtonFenxiang();
            checkbox.setChecked(true);

        }
    }



    public void setSelectAll(boolean isSelect){
        if(isSelect){
            contactFragment.selectAll(isSelect);
            // Choosing everyone selects all contacts and clears every group selection.
            quanziFragment.selectAll(false);
            fenxiang.setText("分享所有人");
            setButtonFenxiang();
        }else {
            contactFragment.selectAll(isSelect);
            quanziFragment.selectAll(isSelect);
            fenxiang.setText("分享");
            setButtonFenxiang();
        }

        // The checkbox is synced here, while the caller updates isAll.
        checkbox.setChecked(isSelect);

    }

    /**
     * Clears everyone mode without changing either fragment's own selection.
     */
    public void setCheckBox(){
        checkbox.setChecked(false);
        isAll=false;


    }


    class myPagerAdapter extends FragmentPagerAdapter{

        /**
         * Tab order here must match the positions used in getItem: 0 for groups and 1 for
         * contacts.
         */
        String[] title = { "圈子","联系人"};
        public myPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    // The fragment fields are assigned when the pager creates the pages, or when
                    // restored pages attach; until then they are null.
                    quanziFragment = SendAuthorityGroupFragment.newIntance(checkedQuanziId);
                    return quanziFragment;
                case 1:
                    contactFragment = SendAuthorityContactFragment.newIntance(phoneList);
                    return contactFragment;

                default:
                    // Not reached while getCount stays 2.
                    return null;
            }

        }

        public int getCount() {
            return title.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return title[position];
        }

    }
}
