/*
 * Builds the personal page: a header showing the stored user's avatar, name, branch and post, plus
 * a list of menu rows that each start another activity. onCreateView looks up every view, gives
 * each row a click listener, then calls loadData to fill the header from UserUtil. Several
 * handlers turn the stored branch name into a numeric id sent as the "id" extra. Vote and meeting
 * share one table, while the branch page uses a shifted one. Every handler builds its Intent with
 * the context field inherited from BaseFragment.
 */
package xyz.welrara.tibet.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import xyz.welrara.tibet.R;
import xyz.welrara.tibet.activity.BranchActivity;
import xyz.welrara.tibet.activity.CollectionActivity;
import xyz.welrara.tibet.activity.FollowActivity;
import xyz.welrara.tibet.activity.LeaveActivity;
import xyz.welrara.tibet.activity.MeetingActivity;
import xyz.welrara.tibet.activity.PayActivity;
import xyz.welrara.tibet.activity.PersonActivity;
import xyz.welrara.tibet.activity.PushActivity;
import xyz.welrara.tibet.activity.SettingActivity;
import xyz.welrara.tibet.activity.StudyActivity;
import xyz.welrara.tibet.activity.VoteActivity;
import xyz.welrara.tibet.base.BaseFragment;
import xyz.welrara.tibet.util.UserUtil;

public class SelfFragment extends BaseFragment {

    /**
     * Header views, filled by loadData from the values UserUtil holds for the current user.
     */
    SimpleDraweeView avatarView;
    TextView nameView;
    TextView branchView;
    TextView postView;

    ImageView imageView;
    /**
     * Menu rows; onCreateView gives each one a click listener that starts a single activity.
     */
    LinearLayout profileLayout;
    LinearLayout payLayout;
    LinearLayout studyLayout;
    LinearLayout pushLayout;
    LinearLayout voteLayout;
    LinearLayout meetingLayout;
    LinearLayout leaveLayout;
    LinearLayout branchLayout;
    LinearLayout collectionLayout;
    LinearLayout followLayout;
    LinearLayout settingLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching it here as well would give the view two parents.
        View view = inflater.inflate(R.layout.fragment_self, container, false);

        // These ids must exist in fragment_self. A missing id leaves the field null, and the
        // setOnClickListener or loadData call on it throws NullPointerException.
        avatarView = view.findViewById(R.id.sdv);
        nameView = view.findViewById(R.id.tv1);
        branchView = view.findViewById(R.id.tv2);
        postView = view.findViewById(R.id.tv3);

        imageView = view.findViewById(R.id.iv);
        profileLayout = view.findViewById(R.id.ll1);
        payLayout = view.findViewById(R.id.ll2);
        studyLayout = view.findViewById(R.id.ll3);
        pushLayout = view.findViewById(R.id.ll4);
        voteLayout = view.findViewById(R.id.ll5);
        meetingLayout = view.findViewById(R.id.ll6);
        leaveLayout = view.findViewById(R.id.ll7);
        branchLayout = view.findViewById(R.id.ll8);
        collectionLayout = view.findViewById(R.id.ll9);
        followLayout = view.findViewById(R.id.ll10);
        settingLayout = view.findViewById(R.id.ll11);

        // The avatar and the first row open the same PersonActivity, passing the user's own id as
        // the "id" extra, so both lead to the same page.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PersonActivity.class);
                intent.putExtra("id", UserUtil.getId(context));
                startActivity(intent);
            }
        });

        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PersonActivity.class);
                intent.putExtra("id", UserUtil.getId(context));
                startActivity(intent);
            }
        });

        // The pay, study, push, leave, collection, follow and setting rows start their activities
        // with no extras; those screens get nothing from this fragment.
        payLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PayActivity.class);
                startActivity(intent);
            }
        });

        studyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, StudyActivity.class);
                startActivity(intent);
            }
        });

        pushLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PushActivity.class);
                startActivity(intent);
            }
        });

        voteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Map the user's branch name to its id
                int branchId;
                // The seven listed branch names map to 2 through 8 in the order they appear, and
                // any other name gives 0. For example, the fourth case gives 5, which VoteActivity
                // receives as "id". A null branch would make the string switch throw
                // NullPointerException.
                switch (UserUtil.getBranch(context)) {
                    case "\u6cfd\u5f53\u9547\u515a\u652f\u90e8":
                        branchId = 2;
                        break;
                    case "\u90ed\u6c99\u5c45\u59d4\u4f1a\u515a\u652f\u90e8":
                        branchId = 3;
                        break;
                    case "\u7ed3\u838e\u793e\u533a\u515a\u652f\u90e8":
                        branchId = 4;
                        break;
                    case "\u91d1\u9c81\u793e\u533a\u515a\u652f\u90e8":
                        branchId = 5;
                        break;
                    case "\u4e43\u4e1c\u793e\u533a\u515a\u652f\u90e8":
                        branchId = 6;
                        break;
                    case "\u8d5e\u5802\u793e\u533a\u515a\u652f\u90e8":
                        branchId = 7;
                        break;
                    case "\u6cfd\u5f53\u5c45\u59d4\u4f1a\u515a\u652f\u90e8":
                        branchId = 8;
                        break;
                    default:
                        branchId = 0;
                }
                Intent intent = new Intent(context, VoteActivity.class);
                intent.putExtra("id", branchId);
                startActivity(intent);
            }
        });

        meetingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Map the user's branch name to its id
                int branchId;
                // This is the same table as the vote handler, so MeetingActivity and VoteActivity
                // get the same id for a branch. An edit to one table must be copied to the other
                // to keep them matched.
                switch (UserUtil.getBranch(context)) {
                    case "\u6cfd\u5f53\u9547\u515a\u652f\u90e8":
                        branchId = 2;
                        break;
                    case "\u90ed\u6c99\u5c45\u59d4\u4f1a\u515a\u652f\u90e8":
                        branchId = 3;
                        break;
                    case "\u7ed3\u838e\u793e\u533a\u515a\u652f\u90e8":
                        branchId = 4;
                        break;
                    case "\u91d1\u9c81\u793e\u533a\u515a\u652f\u90e8":
                        branchId = 5;
                        break;
                    case "\u4e43\u4e1c\u793e\u533a\u515a\u652f\u90e8":
                        branchId = 6;
                        break;
                    case "\u8d5e\u5802\u793e\u533a\u515a\u652f\u90e8":
                        branchId = 7;
                        break;
                    case "\u6cfd\u5f53\u5c45\u59d4\u4f1a\u515a\u652f\u90e8":
                        branchId = 8;
                        break;
                    default:
                        branchId = 0;
                }
                Intent intent = new Intent(context, MeetingActivity.class);
                intent.putExtra("id", branchId);
                startActivity(intent);
            }
        });

        leaveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LeaveActivity.class);
                startActivity(intent);
            }
        });

        branchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Branch pages use their own numbering
                int branchId;
                // The first name from the vote table is not listed here and falls to the default
                // 0. Every other name maps one lower, so the branch that gives 5 for votes gives 4
                // here.
                switch (UserUtil.getBranch(context)) {
                    case "\u90ed\u6c99\u5c45\u59d4\u4f1a\u515a\u652f\u90e8":
                        branchId = 2;
                        break;
                    case "\u7ed3\u838e\u793e\u533a\u515a\u652f\u90e8":
                        branchId = 3;
                        break;
                    case "\u91d1\u9c81\u793e\u533a\u515a\u652f\u90e8":
                        branchId = 4;
                        break;
                    case "\u4e43\u4e1c\u793e\u533a\u515a\u652f\u90e8":
                        branchId = 5;
                        break;
                    case "\u8d5e\u5802\u793e\u533a\u515a\u652f\u90e8":
                        branchId = 6;
                        break;
                    case "\u6cfd\u5f53\u5c45\u59d4\u4f1a\u515a\u652f\u90e8":
                        branchId = 7;
                        break;
                    default:
                        branchId = 0;
                }
                Intent intent = new Intent(context, BranchActivity.class);
                intent.putExtra("id", branchId);
                // The raw branch name is passed along with the id, so BranchActivity still gets a
                // name when the id is the default 0.
                intent.putExtra("name", UserUtil.getBranch(context));
                startActivity(intent);
            }
        });

        collectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CollectionActivity.class);
                startActivity(intent);
            }
        });

        followLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FollowActivity.class);
                startActivity(intent);
            }
        });

        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SettingActivity.class);
                startActivity(intent);
            }
        });

        // loadData is called only here, so the header reflects UserUtil's values as they were when
        // the view was created. Changes made on other screens show only after this view is created
        // again.
        loadData();

        return view;
    }

    /**
     * Each call reads all four values from UserUtil again; nothing is cached in this fragment.
     */
    private void loadData() {
        avatarView.setImageURI(UserUtil.getAvatar(context));
        nameView.setText(UserUtil.getName(context));
        branchView.setText(UserUtil.getBranch(context));
        postView.setText(UserUtil.getPost(context));
    }
}
