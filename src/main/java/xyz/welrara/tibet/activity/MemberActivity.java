/*
 * Shows the members of the group whose id arrives in the "id" extra as a grid of avatars and
 * nicknames, and opens PersonActivity for a tapped member. Loading takes two asynchronous steps:
 * getGroupMembers hands the member list to membersCallback, which collects the user ids and asks
 * for their profiles. profilesCallback then replaces the backing list and refreshes the grid.
 */
package xyz.welrara.tibet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupManagerExt;

import java.util.ArrayList;
import java.util.List;

import xyz.welrara.tibet.R;
import xyz.welrara.tibet.base.BaseActivity;
import xyz.welrara.tibet.util.ToastUtil;

public class MemberActivity extends BaseActivity {

    Toolbar toolbar;
    GridView gridView;
    int id;

    /**
     * Starts empty, so the grid shows nothing until the profile callback replaces this list.
     */
    List<TIMUserProfile> timUserProfileList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);
        toolbar = findViewById(R.id.t);
        gridView = findViewById(R.id.gv);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        gridView.setAdapter(baseAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, PersonActivity.class);
                // Identifiers are parsed as integer user ids, matching the numeric id MainActivity
                // uses to log in.
                intent.putExtra("id", Integer.valueOf(timUserProfileList.get(position).getIdentifier()));
                startActivity(intent);
            }
        });
        Intent intent = getIntent();
        id = intent.getIntExtra("id", 0);
        // The group id is the decimal string of the int extra, which defaults to 0 when the extra
        // is absent.
        TIMGroupManagerExt.getInstance().getGroupMembers(String.valueOf(id), membersCallback);
    }

    BaseAdapter baseAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return timUserProfileList.size();
        }

        @Override
        public Object getItem(int position) {
            // Unused by this screen: the click handler reads the list by position directly, so
            // getItem and getItemId return fixed placeholders.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A cell is inflated only when no recycled view is offered; its views are looked up
            // once and kept in the tag for reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_member, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.simpleDraweeView = convertView.findViewById(R.id.sdv);
                viewHolder.textView = convertView.findViewById(R.id.tv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The face URL string goes straight to the drawee view, which loads the image.
            viewHolder.simpleDraweeView.setImageURI(timUserProfileList.get(position).getFaceUrl());
            viewHolder.textView.setText(timUserProfileList.get(position).getNickName());
            return convertView;
        }

        class ViewHolder {
            SimpleDraweeView simpleDraweeView;
            TextView textView;
        }
    };

    // Collects the group members' ids, then requests their profiles
    TIMValueCallBack<List<TIMGroupMemberInfo>> membersCallback = new TIMValueCallBack<List<TIMGroupMemberInfo>>() {
        @Override
        public void onSuccess(List<TIMGroupMemberInfo> timGroupMemberInfoList) {
            // Member ids are gathered in the order the group call returned them; the grid order
            // then follows the list the profile call returns.
            List<String> stringList = new ArrayList<>();
            for (TIMGroupMemberInfo timGroupMemberInfo : timGroupMemberInfoList) {
                stringList.add(timGroupMemberInfo.getUser());
            }
            TIMFriendshipManager.getInstance().getUsersProfile(stringList, profilesCallback);
        }

        @Override
        public void onError(int code, String error) {
            ToastUtil.show(context, error);
        }
    };

    TIMValueCallBack<List<TIMUserProfile>> profilesCallback = new TIMValueCallBack<List<TIMUserProfile>>() {
        @Override
        public void onSuccess(List<TIMUserProfile> timUserProfileList) {
            // The SDK's list replaces the field wholesale; notifyDataSetChanged makes the grid
            // re-read getCount and rebind its cells.
            MemberActivity.this.timUserProfileList = timUserProfileList;
            baseAdapter.notifyDataSetChanged();
        }

        @Override
        public void onError(int code, String error) {
            ToastUtil.show(context, error);
        }
    };
}
