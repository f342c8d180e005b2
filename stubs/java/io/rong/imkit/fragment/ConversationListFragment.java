/*
 * Stands in for RongCloud IMKit 2.x (no registry serves it), doing only what the app calls: the
 * current user's conversations, which the app's conversation list layout embeds. It shows the
 * types named in its activity's intent data (rong://<package>/conversationlist?private=..&group=..;
 * all when none is named), each with its title, latest message and unread count, pinned ones first,
 * refreshed every few seconds while shown; a click opens the conversation through
 * RongIM.startConversation. Views are built in code: list android.R.id.list, android.R.id.empty.
 */
package io.rong.imkit.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

public class ConversationListFragment extends Fragment {
    private static final long REFRESH_MILLIS = 3000;

    private final List<Conversation> conversations = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ConversationAdapter adapter = new ConversationAdapter();
    private final List<Conversation.ConversationType> types = new ArrayList<>();
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            load();
            handler.postDelayed(this, REFRESH_MILLIS);
        }
    };
    private final Runnable userInfoChanged = adapter::notifyDataSetChanged;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        ListView list = new ListView(context);
        list.setId(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Conversation c = conversations.get(position);
            RongIM.getInstance().startConversation(getActivity(), c.getConversationType(), c.getTargetId(),
                    RongIM.getInstance().conversationTitle(c));
        });
        root.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView empty = new TextView(context);
        empty.setId(android.R.id.empty);
        empty.setText("暂无会话");
        empty.setGravity(Gravity.CENTER);
        root.addView(empty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        list.setEmptyView(empty);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Uri data = getActivity() == null ? null : getActivity().getIntent().getData();
        types.clear();
        if (data == null) return;
        for (Conversation.ConversationType type : Conversation.ConversationType.values())
            if (data.getQueryParameter(type.getName()) != null) types.add(type);
    }

    @Override
    public void onResume() {
        super.onResume();
        RongIM.getInstance().addUserInfoObserver(userInfoChanged);
        refresh.run();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refresh);
        RongIM.getInstance().removeUserInfoObserver(userInfoChanged);
    }

    private void load() {
        RongIMClient.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> list) {
                if (!isAdded()) return;
                conversations.clear();
                conversations.addAll(list);
                adapter.notifyDataSetChanged();
                RongIM.getInstance().refreshUnreadCount();
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        }, types.toArray(new Conversation.ConversationType[0]));
    }

    private class ConversationAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public Conversation getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            Conversation c = getItem(position);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(32, 20, 32, 20);
            row.setBackgroundColor(c.isTop() ? 0xFFF0F0F0 : Color.WHITE);

            LinearLayout top = new LinearLayout(context);
            top.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = new TextView(context);
            title.setText(RongIM.getInstance().conversationTitle(c));
            title.setTextSize(16);
            title.setTextColor(Color.BLACK);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView unread = new TextView(context);
            unread.setText(String.valueOf(c.getUnreadMessageCount()));
            unread.setTextColor(Color.WHITE);
            unread.setBackgroundColor(Color.RED);
            unread.setPadding(12, 0, 12, 0);
            unread.setVisibility(c.getUnreadMessageCount() > 0 ? View.VISIBLE : View.GONE);
            top.addView(unread);
            row.addView(top);

            TextView latest = new TextView(context);
            latest.setText(RongIM.getInstance().getContentSummary(c.getLatestMessage()));
            latest.setTextSize(14);
            latest.setTextColor(Color.GRAY);
            latest.setSingleLine(true);
            row.addView(latest);
            return row;
        }
    }
}
