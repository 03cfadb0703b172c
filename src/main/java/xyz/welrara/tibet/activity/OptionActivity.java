/*
 * Shows a grid of users handed over in the intent, with the "option" string extra as the toolbar
 * title and the "userList" parcelable list as the data. Tapping a cell opens PersonActivity with
 * that user's id. No network call is made. The adapter reads the `userList` field on every call,
 * so replacing the field and then calling notifyDataSetChanged is enough to refresh the grid.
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

import java.util.ArrayList;
import java.util.List;

import xyz.welrara.tibet.R;
import xyz.welrara.tibet.base.BaseActivity;
import xyz.welrara.tibet.model.User;

public class OptionActivity extends BaseActivity {

    Toolbar toolbar;
    GridView gridView;

    /**
     * Starts empty so the adapter can report a size of 0 before onCreate replaces the field with
     * the list from the intent.
     */
    List<User> userList = new ArrayList<>();

    String option;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option);
        toolbar = findViewById(R.id.t);
        gridView = findViewById(R.id.gv);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The adapter is attached before the list is read from the intent; this works because the
        // adapter reads the field on every call.
        gridView.setAdapter(baseAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, PersonActivity.class);
                // Goes straight to userList by position rather than through the adapter, whose
                // getItem always returns null.
                intent.putExtra("id", userList.get(position).getId());
                startActivity(intent);
            }
        });

        option = getIntent().getStringExtra("option");
        // Replaces the initial empty list with the intent's list, which is why the adapter must be
        // notified afterwards.
        userList = getIntent().getParcelableArrayListExtra("userList");
        if (actionBar != null) {
            actionBar.setTitle(option);
        }
        // Without this call the grid would keep the size it read from the earlier empty list.
        baseAdapter.notifyDataSetChanged();
    }

    BaseAdapter baseAdapter = new BaseAdapter() {
        @Override public int getCount() {
            return userList.size();
        }

        @Override public Object getItem(int i) {
            return null;
        }

        @Override public long getItemId(int i) {
            return 0;
        }

        // Follows the view-holder pattern: a cell is inflated and its child views cached in a tag
        // only when no recycled view is given; a recycled view reuses the holder and just rebinds
        // the avatar and name.
        @Override public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_option, viewGroup, false);
                holder = new ViewHolder();
                holder.simpleDraweeView = view.findViewById(R.id.sdv);
                holder.textView = view.findViewById(R.id.tv);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // The avatar string is handed to the drawee as an image URI, which then loads and
            // displays it.
            holder.simpleDraweeView.setImageURI(userList.get(i).getAvatar());
            holder.textView.setText(userList.get(i).getName());
            return view;
        }

        class ViewHolder {
            SimpleDraweeView simpleDraweeView;
            TextView textView;
        }
    };
}
