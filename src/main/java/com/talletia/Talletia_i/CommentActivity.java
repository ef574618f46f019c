/*
 * Writes a comment on a track, either plain or as a reply to a user, and posts it with a
 * CommentRequest. The track id, reply user id and reply username arrive as intent extras. A
 * non-zero reply id shows an "@name" line in place of the title. On success, the returned comment
 * list and count go back to the caller as the result. A TextWatcher replaces newly inserted text
 * with the form EmojiTools parses it into.
 */
package com.talletia.Talletia_i;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.model.CommentListModel;
import com.talletia.network.NetworkClient;
import com.talletia.network.json.CommentRequest;
import com.talletia.tools.EmojiTools;
import com.talletia.tools.SharedPreferencesTools;
import com.talletia.tools.Tools;

public class CommentActivity extends BaseActivity implements
		NetworkClient, View.OnClickListener {
	private static final int NETWORK_REQUEST_ADD_COMMENT = 0;

	private long mTrackId;
	private EditText mContentEdit;
	private int mReplyUId;
	private String mReplyUsername;
	private EmojiTools mEmojiTools;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		initData();
		initView();
	}

	private void initData() {
		Intent intent = getIntent();
		// A missing track id becomes -1, and a missing reply id becomes 0, which marks a plain
		// comment rather than a reply.
		mTrackId = intent.getLongExtra("track_id", -1);
		mReplyUId = intent.getIntExtra("reply_uid", 0);
		mReplyUsername = intent.getStringExtra("reply_username");
		mEmojiTools = EmojiTools.getInstance(this);
	}

	private void initView() {
		findViewById(R.id.activity_add_comment_back_btn).setOnClickListener(this);
		findViewById(R.id.activity_add_comment_commit_btn).setOnClickListener(this);

		if (mReplyUId != 0) {
			TextView atUserName = (TextView) findViewById(R.id.activity_add_comment_at_username);
			atUserName.setVisibility(View.VISIBLE);
			atUserName.setText("@" + mReplyUsername);
			findViewById(R.id.activity_add_comment_title).setVisibility(
					View.GONE);
		} else {
			findViewById(R.id.activity_add_comment_title).setVisibility(
					View.VISIBLE);
		}

		mContentEdit = (EditText) findViewById(R.id.activity_add_comment_content);
		mContentEdit.addTextChangedListener(new EmojiTextWatcher());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_add_comment_back_btn:
			finish();
			break;
		case R.id.activity_add_comment_commit_btn:
			String content = mContentEdit.getText().toString().trim();

			// Empty or whitespace-only content hides the soft keyboard and shows a toast instead
			// of sending.
			if (content.length() == 0) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				Toast.makeText(this, R.string.comment_empty, Toast.LENGTH_SHORT)
						.show();
			} else {
				addCommentByNetwork(content);
			}
			break;
		}
	}

	private void addCommentByNetwork(String content) {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		boolean state = Tools.getConnectNetState(connectivityManager);
		if (state) {
			showProgressDialog(R.string.sending_request);
			CommentRequest request = new CommentRequest(this,
					NETWORK_REQUEST_ADD_COMMENT);
			request.setToken(SharedPreferencesTools.getToken(this), null);
			// Sends the track id, the reply id (0 when not replying) and the trimmed text.
			request.setData(mTrackId, mReplyUId, content);
			request.execute();
		} else {
			Toast.makeText(this, R.string.network_unavailable,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void postResult(int requestCode, int resultCode, Object resultData) {
		dismissProgressDialog();

		if (resultCode == 0) {
			// On success resultData is a CommentListModel; its list is returned under "comments"
			// and its count under "count".
			CommentListModel comments = (CommentListModel) resultData;
			Toast.makeText(this, R.string.comment_success,
					Toast.LENGTH_SHORT).show();

			Intent intent = new Intent();
			intent.putParcelableArrayListExtra("comments", comments.list);
			intent.putExtra("count", comments.count);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			// As in the other screens, an error toast appears only when resultData is non-null.
			if (resultData != null) {
				showError(resultCode);
			}
		}
	}

	/**
	 * Parsing and replacing are split across two callbacks. onTextChanged records the span of
	 * newly inserted text whenever EmojiTools returns a parsed form for it. afterTextChanged then
	 * swaps that span, since the Editable is changed only there.
	 */
	private class EmojiTextWatcher implements TextWatcher {
		private CharSequence mEmojiString;
		private int mEmojiStart = -1;
		private int mEmojiCount;
		private boolean mEmojiEdit = false;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// count > 0 holds only for insertions, so deletions clear the pending state. For
			// example, typing one character at offset 5 gives start 5 and count 1; if parse
			// returns non-null, span [5, 6) is recorded.
			if (count > 0 && !mEmojiEdit) {
				mEmojiString = mEmojiTools.parse(CommentActivity.this,
						s.subSequence(start, start + count));
				if (mEmojiString != null) {
					mEmojiStart = start;
					mEmojiCount = count;
					return;
				}
			}

			// Any other change clears the pending span, so a stale range is never replaced.
			mEmojiString = null;
			mEmojiCount = 0;
			mEmojiStart = -1;
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (mEmojiString != null && mEmojiCount > 0 && !mEmojiEdit) {
				// replace fires this watcher again at once. With the flag set, the nested
				// onTextChanged falls through and clears the fields, and the nested
				// afterTextChanged does nothing, so the parsed text is not parsed again and the
				// calls do not recurse.
				mEmojiEdit = true;
				s.replace(mEmojiStart, mEmojiStart + mEmojiCount, mEmojiString);
				mEmojiEdit = false;
			}
		}
	}
}
