/*
 * Shows the profile of the member whose id arrives in the launching intent, and offers a chat
 * button unless that member is the signed-in user. onCreate reads the id, sets the button's
 * visibility and posts a lookup. requestListener turns the returned user object into a User with
 * Gson and copies its fields into the text views. Two numeric flags are turned into labels along
 * the way.
 */
package xyz.welrara.tibet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.welrara.tibet.R;
import xyz.welrara.tibet.base.BaseActivity;
import xyz.welrara.tibet.listener.RequestListener;
import xyz.welrara.tibet.model.User;
import xyz.welrara.tibet.util.HttpUtil;
import xyz.welrara.tibet.util.ToastUtil;
import xyz.welrara.tibet.util.UserUtil;

public class PersonActivity extends BaseActivity {

    Toolbar toolbar;
    SimpleDraweeView avatarView;
    TextView nameView, genderView, birthdayView, nationView, originView, cultureView,
            branchView, postView, joinView, formalView, fixedView, workView;
    Button button;
    /**
     * Read once from the intent and then used both for the lookup and for the chat intent.
     */
    int id;
    User user;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);

        toolbar = findViewById(R.id.t);
        avatarView = findViewById(R.id.sdv);
        nameView = findViewById(R.id.tv1);
        genderView = findViewById(R.id.tv2);
        birthdayView = findViewById(R.id.tv3);
        nationView = findViewById(R.id.tv4);
        originView = findViewById(R.id.tv5);
        cultureView = findViewById(R.id.tv6);
        branchView = findViewById(R.id.tv7);
        postView = findViewById(R.id.tv8);
        joinView = findViewById(R.id.tv9);
        formalView = findViewById(R.id.tv10);
        fixedView = findViewById(R.id.tv11);
        workView = findViewById(R.id.tv12);
        button = findViewById(R.id.b);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The field id is read only when the button is tapped, so assigning it further down still
        // sends the correct member to SingleChatActivity under the key "id".
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SingleChatActivity.class);
                intent.putExtra("id", id);
                startActivity(intent);
            }
        });

        // Falls back to 0 when the extra is missing, and that id is still requested.
        id = getIntent().getIntExtra("id", 0);

        // Viewing your own profile hides the chat button. INVISIBLE keeps its space in the layout.
        if (id == UserUtil.getId(context)) {
            button.setVisibility(View.INVISIBLE);
        } else {
            button.setVisibility(View.VISIBLE);
        }

        getUser(id);
    }

    private void getUser(int id) {
        Map<String, String> map = new HashMap<>();
        map.put("id", "" + id);
        HttpUtil.post("http://203.0.113.1:80/xz/get_userbyid", map, requestListener);
    }

    RequestListener requestListener = new RequestListener() {
        @Override
        public void onSuccess(String jsonString) {

            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                if (jsonObject.getInt("error") == 0) {
                    // The nested user object is turned back into a string and mapped onto User by
                    // Gson. Only keys that match User's fields fill in values.
                    user = new Gson().fromJson(jsonObject.getJSONObject("user").toString(), User.class);
                    avatarView.setImageURI(user.getAvatar());
                    nameView.setText(user.getName());
                    genderView.setText(user.getGender());
                    birthdayView.setText(user.getBirthday());
                    nationView.setText(user.getNation());
                    originView.setText(user.getOrigin());
                    cultureView.setText(user.getCulture());
                    branchView.setText(user.getBranch());
                    postView.setText(user.getPost());
                    joinView.setText(user.getJoin());
                    // Only the value 1 gives the formal-member label; 0 or any other value gives
                    // the probationary label.
                    if (user.getFormal() == 1) {
                        formalView.setText("正式党员");
                    } else {
                        formalView.setText("预备党员");
                    }
                    // Same rule: only 1 gives the fixed label, and every other value gives the
                    // mobile label.
                    if (user.getFixed() == 1) {
                        fixedView.setText("固定党员");
                    } else {
                        fixedView.setText("流动党员");
                    }
                    workView.setText(user.getWork());
                } else {
                    ToastUtil.show(context, "获取失败");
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
}
