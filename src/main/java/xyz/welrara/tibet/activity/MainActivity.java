/*
 * Hosts the app's main screen: a bottom navigation bar switches four tab fragments in one
 * container, and the back key, search menu item and signed-in setup are handled here. Each
 * fragment is created on first use and added to the container once; after that tabs only hide and
 * show fragments, so each keeps its state. The interaction and self tabs need a non-zero user id
 * and otherwise open LoginActivity. When signed in, creation starts a chain: getTimSign posts the
 * id, timSignListener logs in to the messaging SDK with the returned sign, and timLoginCallBack
 * pushes the nickname and avatar to the user profile. Push registration runs alongside, using the
 * same id.
 */
package xyz.welrara.tibet.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMFriendshipManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.welrara.tibet.R;
import xyz.welrara.tibet.application.MyApplication;
import xyz.welrara.tibet.base.BaseActivity;
import xyz.welrara.tibet.fragment.BranchFragment;
import xyz.welrara.tibet.fragment.HomeFragment;
import xyz.welrara.tibet.fragment.InteractionFragment;
import xyz.welrara.tibet.fragment.SelfFragment;
import xyz.welrara.tibet.listener.RequestListener;
import xyz.welrara.tibet.service.MessageService;
import xyz.welrara.tibet.util.HttpUtil;
import xyz.welrara.tibet.util.ToastUtil;
import xyz.welrara.tibet.util.UserUtil;

public class MainActivity extends BaseActivity {

    /**
     * The four fragment fields stay null until their tab is first selected; once set they are
     * reused, so only the first selection adds a fragment and later ones just toggle visibility.
     */
    BottomNavigationView bottomNavigationView;
    Snackbar snackbar;
    HomeFragment homeFragment;
    BranchFragment branchFragment;
    InteractionFragment interactionFragment;
    SelfFragment selfFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bottomNavigationView = findViewById(R.id.bnv);
        // Returning true marks the tapped item as selected; returning false leaves the bar
        // highlighting the previous tab.
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // A new transaction is begun for every selection; only the branches that return
                // true commit it.
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                switch (item.getItemId()) {
                    case R.id.home:
                        // A fragment is added only when first created; adding it again would put a
                        // second copy into the container.
                        if (homeFragment == null) {
                            homeFragment = new HomeFragment();
                            fragmentTransaction.add(R.id.fl, homeFragment);
                        }
                        // Tabs never visited still have null fields, so each hide is guarded; only
                        // fragments already in the container can be hidden.
                        if (branchFragment != null) {
                            fragmentTransaction.hide(branchFragment);
                        }
                        if (interactionFragment != null) {
                            fragmentTransaction.hide(interactionFragment);
                        }
                        if (selfFragment != null) {
                            fragmentTransaction.hide(selfFragment);
                        }
                        fragmentTransaction.show(homeFragment);
                        fragmentTransaction.commit();
                        return true;
                    case R.id.branch:
                        if (branchFragment == null) {
                            branchFragment = new BranchFragment();
                            fragmentTransaction.add(R.id.fl, branchFragment);
                        }
                        if (homeFragment != null) {
                            fragmentTransaction.hide(homeFragment);
                        }
                        if (interactionFragment != null) {
                            fragmentTransaction.hide(interactionFragment);
                        }
                        if (selfFragment != null) {
                            fragmentTransaction.hide(selfFragment);
                        }
                        fragmentTransaction.show(branchFragment);
                        fragmentTransaction.commit();
                        return true;
                    case R.id.interaction:
                        // An id of 0 is treated as no signed-in user: the login screen opens and
                        // false keeps the current tab selected, so no fragment change is
                        // committed.
                        if (UserUtil.getId(context) == 0) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            startActivity(intent);
                            return false;
                        }
                        if (interactionFragment == null) {
                            interactionFragment = new InteractionFragment();
                            fragmentTransaction.add(R.id.fl, interactionFragment);
                        }
                        if (homeFragment != null) {
                            fragmentTransaction.hide(homeFragment);
                        }
                        if (branchFragment != null) {
                            fragmentTransaction.hide(branchFragment);
                        }
                        if (selfFragment != null) {
                            fragmentTransaction.hide(selfFragment);
                        }
                        fragmentTransaction.show(interactionFragment);
                        fragmentTransaction.commit();
                        return true;
                    case R.id.self:
                        if (UserUtil.getId(context) == 0) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            startActivity(intent);
                            return false;
                        }
                        if (selfFragment == null) {
                            selfFragment = new SelfFragment();
                            fragmentTransaction.add(R.id.fl, selfFragment);
                        }
                        if (homeFragment != null) {
                            fragmentTransaction.hide(homeFragment);
                        }
                        if (branchFragment != null) {
                            fragmentTransaction.hide(branchFragment);
                        }
                        if (interactionFragment != null) {
                            fragmentTransaction.hide(interactionFragment);
                        }
                        fragmentTransaction.show(selfFragment);
                        fragmentTransaction.commit();
                        return true;
                    default:
                        return false;
                }
            }
        });
        // This shows the home tab the same way its navigation branch does. On a new instance every
        // fragment field is still null, so this adds the home fragment and hides nothing.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
            fragmentTransaction.add(R.id.fl, homeFragment);
        }
        if (branchFragment != null) {
            fragmentTransaction.hide(branchFragment);
        }
        if (interactionFragment != null) {
            fragmentTransaction.hide(interactionFragment);
        }
        if (selfFragment != null) {
            fragmentTransaction.hide(selfFragment);
        }
        fragmentTransaction.show(homeFragment);
        fragmentTransaction.commit();
        // The service is started on every creation, whether or not a user is signed in.
        Intent intent = new Intent(context, MessageService.class);
        startService(intent);
        // The sign request and push registration run only for a signed-in user; the push account
        // is the decimal string of the same id.
        if (UserUtil.getId(context) != 0) {
            getTimSign(UserUtil.getId(context));
            XGPushManager.registerPush(context, String.valueOf(UserUtil.getId(context)), xgiOperateCallback);
        }
    }

    // State is intentionally not saved so fragments are not restored on recreation
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group 0, item id 0 and order 0; onOptionsItemSelected recognises the search item by that
        // id of 0.
        MenuItem search = menu.add(0, 0, 0, getResources().getString(R.string.main_search));
        search.setIcon(android.R.drawable.ic_menu_search);
        search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only id 0 opens search; every item, including that one, is still passed on to the
        // superclass.
        if (item.getItemId() == 0) {
            Intent intent = new Intent(context, SearchActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    // Back press shows a hint first; pressing again while it is shown exits
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // First press: the snackbar is created and shown. A press while it is visible finishes the
        // activity. A press after it has timed out shows the same snackbar again. Returning true
        // consumes the back key, so the default back handling never runs here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (snackbar == null) {
                snackbar = Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.main_exit), Snackbar.LENGTH_LONG);
                snackbar.show();
            } else {
                if (snackbar.isShown()) {
                    finish();
                } else {
                    snackbar.show();
                }
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Expects a JSON body with an integer "error" and, when error is 0, a "sign" string; any other
     * error value gives a toast, and malformed JSON shows the parser's message as a toast.
     */
    RequestListener timSignListener = new RequestListener() {
        @Override
        public void onSuccess(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getInt("error") == 0) {
                    String sign = jsonObject.getString("sign");
                    // The login identifier is the numeric user id as a string. MemberActivity
                    // later parses identifiers back to int, so they must stay plain decimal ids.
                    MyApplication.getInstance().getTimManager().login(UserUtil.getId(context) + "", sign, timLoginCallBack);
                } else {
                    ToastUtil.show(context, "获取通信签名失败");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtil.show(context, e.getMessage());
            }
        }

        @Override
        public void onFailure(String error) {
            ToastUtil.show(context, error);
        }
    };

    /**
     * Login success triggers the profile update. Copying the locally stored name and avatar into
     * the SDK profile is what lets other screens, such as the member grid, show them.
     */
    TIMCallBack timLoginCallBack = new TIMCallBack() {
        @Override
        public void onSuccess() {
            TIMFriendshipManager.ModifyUserProfileParam modifyUserProfileParam = new TIMFriendshipManager.ModifyUserProfileParam();
            modifyUserProfileParam.setNickname(UserUtil.getName(context));
            modifyUserProfileParam.setFaceUrl(UserUtil.getAvatar(context));
            // The profile result goes to timProfileCallBack, which is the last step of the sign-in
            // chain.
            TIMFriendshipManager.getInstance().modifyProfile(modifyUserProfileParam, timProfileCallBack);
        }

        @Override
        public void onError(int code, String error) {
            ToastUtil.show(context, error);
        }
    };

    /**
     * Success needs no further action; only an error is reported, as a toast.
     */
    TIMCallBack timProfileCallBack = new TIMCallBack() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onError(int code, String error) {
            ToastUtil.show(context, error);
        }
    };

    /**
     * Both the success and failure outcomes of push registration are ignored.
     */
    XGIOperateCallback xgiOperateCallback = new XGIOperateCallback() {
        @Override
        public void onSuccess(Object data, int flag) {
        }

        @Override
        public void onFail(Object data, int errCode, String msg) {
        }
    };

    /**
     * Sends the user id as a string form field; the response is handled asynchronously by
     * timSignListener.
     */
    private void getTimSign(int id) {
        Map<String, String> parameter = new HashMap<>();
        parameter.put("id", id + "");
        HttpUtil.post("http://203.0.113.1:80/xz/get_tim_sign", parameter, timSignListener);
    }
}
