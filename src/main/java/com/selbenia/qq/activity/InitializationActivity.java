/*
 * Rebuilds the local user and group stores from the phone and the server, then opens the main
 * screen. Both stores are wiped, and the phone's contacts are synchronized locally. A separate
 * request for the public account list saves accounts as they arrive and is not waited for. The
 * main chain runs in order: getContacts, merge, updateContacts, group/list, save users, save
 * groups with their members. Each step starts only in the previous step's success callback. Any
 * failure in the chain closes the dialog and shows a toast, leaving this screen open.
 */
package com.selbenia.qq.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.model.Group;
import com.selbenia.qq.model.Publicor;
import com.selbenia.qq.model.User;
import com.selbenia.qq.service.GroupService;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.utils.GsonUtils;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;

import java.util.ArrayList;
import java.util.List;

public class InitializationActivity extends BaseActivity {
    private Context context;
    private HttpRequest httpRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        this.httpRequest = new HttpRequest(this);
        //隐藏软键盘
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The toggle runs only while the input method manager reports itself active.
        if (imm.isActive()) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // All work runs in the initialization Runnable under a progress dialog.
        showProgressDialog(initialization, "初始化联系人和圈子信息，请稍候");
    }

    Runnable initialization = new Runnable() {
        @Override
        public void run() {
            // GsonUtils is initialized before any request is made.
            GsonUtils.init();
            final UserService userService = ServiceFactory.create(UserService.class);
            final GroupService groupService = ServiceFactory.create(GroupService.class);
            // Both stores are cleared first, so every later save lands in empty tables apart from
            // whatever the public account request writes.
            userService.deleteAll();
            groupService.deleteAll();

            App application = (App) getApplication();
            // The ids of the synchronized phone contacts seed the contacts list that is later
            // uploaded.
            final List<User> userList = userService.synchronize(context, application.getPhone());
            final List<String> contacts = new ArrayList<String>();

            for (int i = 0; i < userList.size(); i++) {
                contacts.add(userList.get(i).getId());
            }

            // This request is outside the chain: its callback neither closes the dialog nor blocks
            // the next request. Each account is saved with an empty character and the fixed value
            // 2, where contacts later get 0.
            httpRequest.post(App.HOST + "/publicor/list", ImmutableMap.of(),
                    new ObjectListener<List<Publicor>>() {
                        @Override
                        public void onResponse(List<Publicor> response) {
                            for(Publicor po : response) {
                                String id = po.getId();
                                String username = po.getName();
                                int type = po.getType();

                                // Ids already stored are skipped, so duplicates from the response
                                // are saved once.
                                if(!userService.checkUserExist(id)) {
                                    userService.save(id, username, "", 2, type);
                                }
                            }
                        }
                    }, false);

            httpRequest.post(App.HOST + "/user/getContacts", ImmutableMap.of(),
                    new ObjectListener<List<String>>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    closeProgressDiaog();
                    Toast.makeText(context, "通讯失败，请稍后再试", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(List<String> response) {
                    for (String phone : response) {
                        // Server entries are compared after stripping whitespace, e.g. "123 456"
                        // matches a stored "123456". New entries are kept unstripped in contacts,
                        // and a User is created with id and name set to that entry and section
                        // "#".
                        if (!contacts.contains(phone.replaceAll("\\s*", ""))) {
                            contacts.add(phone);
                            User user = new User();
                            user.setId(phone);
                            user.setUsername(phone);
                            user.setCharacter("#");

                            userList.add(user);
                        }
                    }

                    // The merged list is uploaded, and the group list is requested only after this
                    // upload succeeds.
                    httpRequest.post(App.HOST + "/user/updateContacts", ImmutableMap.of("contacts", contacts),
                            new ObjectListener<Void>() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            super.onErrorResponse(error);
                            closeProgressDiaog();
                            Toast.makeText(context, "通讯失败，请稍后再试", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResponse(Void response) {
                            httpRequest.post(App.HOST + "/group/list", ImmutableMap.of(),
                                    new ObjectListener<List<Group>>() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            super.onErrorResponse(error);
                                            closeProgressDiaog();
                                            Toast.makeText(context, "通讯失败，请稍后再试", Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onResponse(List<Group> response) {
                                            // Users are saved before groups, with whitespace
                                            // stripped from their ids, so the membership check
                                            // below can find them.
                                            for (User user : userList) {
                                                userService.save(user.getId().replaceAll("\\s*", ""), user.getUsername(), user.getCharacter(), 0, 0);
                                            }

                                            for (Group groupInfo : response) {
                                                groupService.save(groupInfo.getGid(), groupInfo.getName());

                                                for (String phone : groupInfo.getMembers()) {
                                                    // Members that are not saved users are skipped, so
                                                    // each group links only to stored users.
                                                    if (userService.checkUserExist(phone)) {
                                                        groupService.addUser(groupInfo.getGid(), phone);
                                                    }
                                                }
                                            }
                                            // finish() removes this screen, so going back from the
                                            // main screen does not return here.
                                            closeProgressDiaog();
                                            Intent intent = new Intent(context, MainActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                        }
                    });
                }
            });
        }
    };
}
