/*
 * Hosts two message pages, notices and advice, in a ViewPager, with tappable titles that highlight
 * the page shown. A clean button opens a confirm dialog and, once the server confirms, clears the
 * current page's messages. onCreate makes the two child fragments; the pager adapter hands them
 * out and repoints the fields at the instances it attaches, while setPrimaryItem keeps position in
 * step with the page shown. The dialog reads position to choose both the endpoint and the child to
 * clear. scrollTop and refresh do nothing here.
 */
package com.selbenia.qq.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.umeng.analytics.MobclickAgent;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;

public class MessageFragment extends Fragment implements RefreshFragment {
    private String TAG = "MessageFragment";

    private ViewPager viewPager;

    /**
     * Kept after the first build, so later onCreateView calls return the same pager and listeners
     * instead of wiring them again.
     */
    private View rootView;

    private NoticeFragment noticeFragment;

    private AdviceFragment adviceFragment;

    private HttpRequest httpRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The child fragments are created once and returned by getItem. When the activity is
        // rebuilt the pager shows the restored pages instead, and instantiateItem points the
        // fields at them, so the clear callbacks act on the instances the pager shows.
        noticeFragment = new NoticeFragment();
        adviceFragment = new AdviceFragment();

        httpRequest = new HttpRequest(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_message, container, false);

            final TextView rightTitle = (TextView) rootView.findViewById(R.id.right_title);
            final View rightLine = rootView.findViewById(R.id.right_line);
            // viewPager is assigned further down, and a tap can only come after this method has
            // returned, so the field is set by then.
            rightTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(1);
                }
            });

            final TextView leftTitle = (TextView) rootView.findViewById(R.id.left_title);
            final View leftLine = rootView.findViewById(R.id.left_line);
            leftTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(0);
                }
            });

            viewPager = (ViewPager) rootView.findViewById(R.id.pager);
            // Pages are managed by the activity's support FragmentManager.
            viewPager.setAdapter(new SectionPagerAdapter(getActivity().getSupportFragmentManager()));
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Page 0 (notices) gives the left title the #4cbfa4 color and its underline;
                    // any other page does the same for the right title. The other title takes
                    // #333333 and hides its underline.
                    if (position == 0) {
                        leftTitle.setTextColor(Color.parseColor("#4cbfa4"));
                        leftLine.setVisibility(View.VISIBLE);

                        rightTitle.setTextColor(Color.parseColor("#333333"));
                        rightLine.setVisibility(View.INVISIBLE);
                    } else {
                        leftTitle.setTextColor(Color.parseColor("#333333"));
                        leftLine.setVisibility(View.INVISIBLE);

                        rightTitle.setTextColor(Color.parseColor("#4cbfa4"));
                        rightLine.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });


            rootView.findViewById(R.id.clean).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is shown before its content is set, and its layout supplies the
                    // cancel and clean buttons used below.
                    final Dialog dialog = new AlertDialog.Builder(getActivity(), R.style.Transparent2).setCancelable(true).create();
                    dialog.show();
                    Window window = dialog.getWindow();
                    window.setContentView(R.layout.event_dialog);
                    Window dialogWindow = dialog.getWindow();
                    WindowManager m = dialogWindow.getWindowManager();
                    WindowManager.LayoutParams p = dialogWindow.getAttributes();
                    // Stretches the dialog to the full display width.
                    p.width = m.getDefaultDisplay().getWidth();
                    dialog.getWindow().setAttributes(p);

                    window.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    TextView dialogTitle = (TextView) window.findViewById(R.id.dialog_title);
                    // position is the page most recently made primary, so the dialog acts on the
                    // page in view: 0 is notices, any other value is advice.
                    if (position == 0) {
                        dialogTitle.setText("确定清空所有的动态消息吗？");

                        window.findViewById(R.id.clean).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // The local list is cleared only in onResponse, after the server
                                // has answered successfully.
                                httpRequest.post(App.HOST + "/notice/clear", ImmutableMap.of(), new ObjectListener<Void>() {
                                    @Override
                                    public void onResponse(Void response) {
                                        noticeFragment.clear();
                                    }
                                });
                            }
                        });
                    } else {
                        dialogTitle.setText("确定清空所有的系统消息吗？");

                        window.findViewById(R.id.clean).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // Same flow as the notices branch, with the advice endpoint and
                                // child.
                                httpRequest.post(App.HOST + "/advice/clear", ImmutableMap.of(), new ObjectListener<Void>() {
                                    @Override
                                    public void onResponse(Void response) {
                                        adviceFragment.clear();
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void scrollTop() {

    }

    @Override
    public void refresh() {

    }

    /**
     * Written by setPrimaryItem and read by the clean dialog; it is 0 until the pager first
     * reports a page.
     */
    private int position;

    public class SectionPagerAdapter extends FragmentPagerAdapter {

        public SectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            MessageFragment.this.position = position;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                noticeFragment = (NoticeFragment) fragment;
            } else {
                adviceFragment = (AdviceFragment) fragment;
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = noticeFragment;
                    break;
                default:
                    fragment = adviceFragment;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Pages are positions 0 and 1.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
                case 0:
                    title = "动态";
                    break;
                default:
                    title = "系统";
            }
            return title;
        }
    }
}
