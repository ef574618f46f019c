/*
 * Shows the user's feedback thread as a chat list and lets them send new messages. The thread
 * lives in the feedback SDK's default Conversation: the adapter reads its reply list directly on
 * every draw. Sending a message or pulling up at the bottom of the list calls sync, and the
 * callbacks onChange and onReceiveDevReply redraw the list and scroll to the newest reply. The
 * send button is enabled only while the input holds non-blank text.
 */
package com.talletia.Talletia_i;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;
import com.talletia.view.UrlImageView;
import com.talletia.view.pullToRefresh.PullToRefreshBase;
import com.talletia.view.pullToRefresh.PullToRefreshListView;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;

import java.util.List;

public class FeedbackActivity extends BaseActivity implements Conversation.OnChangeListener, TextWatcher, View.OnClickListener, SyncListener, PullToRefreshBase.OnRefreshListener<ListView>{

	/**
	 * Single source of list data: getCount and getView index straight into its reply list, so the
	 * adapter keeps no copy of its own.
	 */
	private Conversation mFeedbackConversation;
	
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mFeedbackListView;
	private EditText mFeedbackContent;
	private Button mSendButton;
	
	private FeedbackAdapter mFeedbackAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		FeedbackAgent feedbackAgent = new FeedbackAgent(this);
		feedbackAgent.sync();
		// Registers this activity for onChange, which touches mFeedbackAdapter and
		// mFeedbackListView, so those must be set up by initView before any change is reported.
		mFeedbackConversation = feedbackAgent.getDefaultConversation();
		mFeedbackConversation.setOnChangeListener(this);
		
		initView();
	}
	
	private void initView(){
		setTitle(R.string.main_tab_feedback);
		findViewById(R.id.content_title_back_btn).setOnClickListener(this);
		
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.activity_feedback_list);
		// Only pulling past the last row starts a refresh, which leads to onRefresh and a sync.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mPullToRefreshListView.setOnRefreshListener(this);
		mFeedbackListView = mPullToRefreshListView.getRefreshableView();
		mFeedbackContent = (EditText) findViewById(R.id.activity_feedback_content);
		mSendButton = (Button) findViewById(R.id.activity_feedback_send_btn);
		mSendButton.setOnClickListener(this);
		mFeedbackContent.addTextChangedListener(this);
		
		mFeedbackAdapter = new FeedbackAdapter();
		mFeedbackListView.setAdapter(mFeedbackAdapter);
	}

	@Override
	public void onChange() {
		mFeedbackAdapter.notifyDataSetChanged();
		
		// Jumps to the newest reply at the end of the list, e.g. with 5 replies it selects index
		// 4.
		mFeedbackListView.setSelection(mFeedbackConversation.getReplyList().size() - 1);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Trimming means input of only spaces or newlines keeps the button disabled.
		String content = s.toString().trim();
		if(content == null || content.length() <= 0){
			mSendButton.setEnabled(false);
		}else {
			mSendButton.setEnabled(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.content_title_back_btn:
				finish();
				break;
			case R.id.activity_feedback_send_btn:
				// Sends the trimmed text. sync(this) reports back through onReceiveDevReply and
				// onSendUserReply, and clearing the field fires afterTextChanged, which disables
				// the button again.
				mFeedbackConversation.addUserReply(mFeedbackContent.getText().toString().trim());
				mFeedbackConversation.sync(this);
				mFeedbackContent.setText("");
				break;
			default:
				break;
		}
	}

	private class FeedbackAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			return mFeedbackConversation.getReplyList().size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				// A new row is inflated only when no recycled view is offered. The ViewHolder
				// constructor attaches itself as the row's tag, which is how the else branch gets
				// it back.
				convertView = getLayoutInflater().inflate(R.layout.item_feedback_reply, parent, false);
				holder = new ViewHolder(convertView);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			Reply reply = mFeedbackConversation.getReplyList().get(position);
			//corresponding reply type
			if(!holder.type.equals(reply.type)){
				if(reply.type.equals("dev_reply")){
					//dev reply
					holder.devAvatar.setVisibility(View.VISIBLE);
					holder.userAvatar.setVisibility(View.INVISIBLE);
					holder.content.setBackgroundResource(R.drawable.bg_feedback_dev_reply_normal);
					// New params each time so the bubble sits on the left for developer replies
					// and on the right for user replies. Any earlier alignment rule is dropped.
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					holder.content.setLayoutParams(param);
				}else {
					//user reply
					holder.devAvatar.setVisibility(View.INVISIBLE);
					holder.userAvatar.setVisibility(View.VISIBLE);
					holder.content.setBackgroundResource(R.drawable.bg_feedback_user_reply_normal);
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					holder.content.setLayoutParams(param);
				}
			}
			//set user avatar
			if(!reply.type.equals("dev_reply")){
				// The user's avatar comes from saved preferences, with a gender-based default
				// image.
				String avatar = SharedPreferencesTools.getUserAvatar(FeedbackActivity.this);
				int gender = SharedPreferencesTools.getUserGender(FeedbackActivity.this);
				holder.userAvatar.setImagePath(avatar, Tools.getDefaultUserAvatar(gender), 10000);
			}
			holder.content.setText(reply.content);
			//show the time only if more than ten minutes passed since the previous reply
			if(position == 0 || reply.created_at - mFeedbackConversation.getReplyList().get(position - 1).created_at > 600000){
				holder.ctime.setVisibility(View.VISIBLE);
				holder.ctime.setText(Tools.formatTimeFriendly(FeedbackActivity.this, reply.created_at));
			}else {
				holder.ctime.setVisibility(View.GONE);
			}
			return convertView;
		}
		
	}
	
	/**
	 * Caches the row's child views so getView avoids repeated findViewById calls on recycled rows.
	 */
	private static class ViewHolder{
		private String type;
		private final TextView ctime, content;
		private final ImageView devAvatar;
		private final UrlImageView userAvatar;
		
		private ViewHolder(View parent){
			type = "";
			ctime = (TextView) parent.findViewById(R.id.item_feedback_reply_ctime);
			content = (TextView) parent.findViewById(R.id.item_feedback_reply_content);
			devAvatar = (ImageView) parent.findViewById(R.id.item_feedback_reply_dev_avatar);
			userAvatar = (UrlImageView) parent.findViewById(R.id.item_feedback_reply_user_avatar);
			parent.setTag(this);
		}
	}

	@Override
	public void onReceiveDevReply(List<Reply> replies) {
		// Ends the pull spinner first, then redraws with the synced replies and scrolls to the
		// last one.
		mPullToRefreshListView.onRefreshComplete();
		mFeedbackAdapter.notifyDataSetChanged();
		mFeedbackListView.setSelection(mFeedbackConversation.getReplyList().size() - 1);
	}

	@Override
	public void onSendUserReply(List<Reply> replies) {
		
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// A pull from the end asks the server for new replies. The answer arrives in
		// onReceiveDevReply.
		mFeedbackConversation.sync(this);
	}
}
