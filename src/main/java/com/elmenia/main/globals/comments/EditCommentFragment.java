/*
 * Edits an existing comment. The fragment reads the comment's id, text and list positions from its
 * arguments and prefills the text field. On confirm it posts the trimmed text to update_comment;
 * after a successful reply it patches the attached comments and posts adapters in place,
 * broadcasts FeedFragment.UPDATE_POST and closes itself. While the user types, a last word
 * starting with '#' or '@' triggers a server search whose results fill a horizontal suggestion
 * list, and tapping a suggestion calls back into addHashtag or addMentsion, which rewrite the end
 * of the text. The adapters must be set through the setters before the confirm reply arrives for
 * the in-place update to happen.
 */
package com.elmenia.main.globals.comments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.main.feed.FeedFragment;
import com.elmenia.main.globals.adapters.PostsAdapter;
import com.elmenia.util.Methods;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Hashtag;
import com.elmenia.util.models.Member;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditCommentFragment extends BaseFragment {

    private EditText etWriteComment;
    private FloatingActionButton ivConfirm;
    private Toolbar toolBar;
    /**
     * These fields identify the comment being edited and where it sits: comment_position indexes
     * the comments adapter, post_position indexes the posts adapter, and postId goes into the
     * update broadcast.
     */
    private int commentId, comment_position, post_position, postId;
    private CommentsAdapter commentsAdapter;
    private String comment_text;
    private PostsAdapter postsAdapter;
    private RecyclerView optionsRecyclerView;
    private HashtagsAdapter hashtagsAdapter;
    private SuggestMentionAdapter mentionAdapter;
    private ArrayList<Hashtag> hashtags;
    private ArrayList<Member> members;
    /**
     * Captured in onAttach and used for every request, the layout manager, the broadcast and the
     * suggestion adapters.
     */
    private Context context;

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and listeners are wired before the arguments are read, so the setText below
        // already runs the TextWatcher. A prefilled comment whose last word starts with '#' or '@'
        // therefore starts a suggestion search at once. A missing int argument reads as 0.
        View rootView = inflater.inflate(R.layout.fragment_edit_comment, container, false);
        findViews(rootView);
        setListeners();
        commentId = getArguments().getInt("comment_id");
        comment_position = getArguments().getInt("comment_position");
        post_position = getArguments().getInt("post_position");
        comment_text = getArguments().getString("comment_text");
        postId = getArguments().getInt("post_id");
        etWriteComment.setText(comment_text);
        hashtags = new ArrayList<>();
        members = new ArrayList<>();
        // One horizontal strip serves both hashtag and member suggestions; loadOptionsRecylcer
        // swaps in a new adapter for each reply.
        optionsRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        return rootView;
    }

    private void findViews(View rootView) {
        etWriteComment = rootView.findViewById(R.id.etWriteComment);
        ivConfirm = rootView.findViewById(R.id.ivConfirm);
        toolBar = rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolBar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // An empty title leaves only the up arrow enabled above, which the navigation listener
        // maps to closing the fragment.
        toolBar.setTitle("");
        optionsRecyclerView = rootView.findViewById(R.id.optionsRecyclerView);
    }

    private void setListeners() {
        ivConfirm.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The text is trimmed once and kept final, so the same string is sent to the
                // server and later written into both adapters.
                final String newText = etWriteComment.getText().toString().trim();
                // The request carries the session cookie. onFailure is empty, so on a server error
                // the fragment stays open with the edited text.
                new WNDhttpRequest.Builder(context, "update_comment", HttpMethod.POST)
                        .addParams("id", commentId)
                        .addParams("text", newText)
                        .sendCookie()
                        .build(new OnServerResponseListener() {
                            @Override
                            public void onSuccess(JSONObject success, Handler handler) {
                                // The reply work is posted to the supplied Handler rather than run
                                // inside the callback, so all view and adapter updates happen on
                                // that handler's thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The comments adapter is only patched when a posts
                                        // adapter is also set. With neither set, only the
                                        // broadcast and the close run.
                                        if(postsAdapter != null) {
                                            Log.d("TAG", "comment edited successfully");
                                            if(commentsAdapter != null) {
                                                Log.d("TAG", "editComment commentsAdapter not null");
                                                commentsAdapter.editComment(comment_position, newText);
                                                commentsAdapter.notifyItemChanged(comment_position);
                                            }
                                            // The posts adapter locates the comment by its id
                                            // inside the post at post_position, then that post row
                                            // is redrawn.
                                            postsAdapter.editComment(post_position, commentId, newText);
                                            postsAdapter.notifyItemChanged(post_position);
                                        }
                                        // The broadcast is sent whether or not the adapters were
                                        // patched, so receivers of FeedFragment.UPDATE_POST can
                                        // refresh the post by id and position.
                                        Intent intent = new Intent(FeedFragment.UPDATE_POST);
                                        intent.putExtra("post_id", postId);
                                        intent.putExtra("post_position", post_position);
                                        context.sendBroadcast(intent);
                                        Methods.hideKeyboard(context, v);
                                        closeFragment();
                                    }
                                });
                            }

                            @Override
                            public void onFailure(JSONObject failure) {

                            }
                        });
            }
        });

        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        etWriteComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the last word counts: a marker is live when its last index lies after the
                // last space. For example, "hi #wi" has '#' at 3 and a space at 2, so "wi" is
                // searched. In "hi #wine ok" the last space at 8 comes after the '#', so the list
                // is hidden. With no space, lastIndexOf returns -1 and any marker counts.
                String text = s.toString();
                // hide suggestions if text contains neither hashtag nor mention
                if(!text.contains("#") && !text.contains("@")) {
                    optionsRecyclerView.setVisibility(View.GONE);
                    return;
                }
                else if(text.lastIndexOf("#") > text.lastIndexOf(" ")) {
                    String searchText = text.substring(text.lastIndexOf("#") + 1, text.length());
                    // A bare marker such as "hi #" gives an empty search, so nothing is requested
                    // and the list keeps whatever visibility it had.
                    if(searchText.length() > 0) {
                        optionsRecyclerView.setVisibility(View.VISIBLE);
                        getHashtags(searchText);
                    }
                }
                else if(text.lastIndexOf("@") > text.lastIndexOf(" ")) {
                    String searchText = text.substring(text.lastIndexOf("@") + 1, text.length());
                    if(searchText.length() > 0) {
                        optionsRecyclerView.setVisibility(View.VISIBLE);
                        getSuggestedMentions(searchText);
                    }
                }
                else {
                    optionsRecyclerView.setVisibility(View.GONE);
                }
            }
        });

        etWriteComment.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Delete on a last word that starts with '#' or '@' cuts the text back to just
                // before that marker. Example: "hi #wine" becomes "hi ". The key is then consumed,
                // so the field's own delete handling removes nothing more. Empty text splits to one
                // empty word and is left alone.
                if(keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    String text = etWriteComment.getText().toString().trim();
                    // Trimming first means trailing spaces are ignored, so "hi #wine " is cut back
                    // the same way as "hi #wine".
                    String[] words = text.split(" ");
                    if(words[words.length-1].startsWith("#")) {
                        String textbefore = text.substring(0, text.lastIndexOf("#"));
                        etWriteComment.setText(textbefore);
                        etWriteComment.setSelection(etWriteComment.getText().length());
                        return true;
                    }
                    else if(words[words.length-1].startsWith("@")) {
                        String textbefore = text.substring(0, text.lastIndexOf("@"));
                        etWriteComment.setText(textbefore);
                        etWriteComment.setSelection(etWriteComment.getText().length());
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    protected void loadData() {

    }
    /**
     * Called from the search replies. It returns early if the text no longer holds any '#' or '@',
     * so a late reply does not reopen the list after the marker was deleted. It parses the
     * "hashtags" or "members" array with Gson and installs a fresh adapter each time. On a
     * JSONException the stack trace is printed and the previous list, initially empty, is shown
     * again.
     */
    private void loadOptionsRecylcer(JSONObject response, boolean isHashtagAdapter) {
        String currentText = etWriteComment.getText().toString();
        if(!currentText.contains("#") && !currentText.contains("@")) {
            return;
        }
        if(optionsRecyclerView.getVisibility() == View.GONE) {
            optionsRecyclerView.setVisibility(View.VISIBLE);
        }
        if(isHashtagAdapter) {
            Type type = new TypeToken<ArrayList<Hashtag>>() {}.getType();
            try {
                JSONArray array = response.getJSONArray("hashtags");
                hashtags = new Gson().fromJson(array.toString(), type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            hashtagsAdapter = new HashtagsAdapter(context, hashtags, this);
            optionsRecyclerView.setAdapter(hashtagsAdapter);
        }
        else {
            Type type = new TypeToken<ArrayList<Member>>() {}.getType();
            try {
                JSONArray array = response.getJSONArray("members");
                members = new Gson().fromJson(array.toString(), type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mentionAdapter = new SuggestMentionAdapter(context, members, this);
            optionsRecyclerView.setAdapter(mentionAdapter);
        }
    }

    /**
     * No earlier request is cancelled, so each reply that arrives replaces the list. Failures are
     * ignored and leave the list as it was.
     */
    private void getHashtags(String searchText) {
        new WNDhttpRequest.Builder(context, "list_hashtags", HttpMethod.GET)
                .addParams("search", searchText)
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(final JSONObject success, Handler handler) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadOptionsRecylcer(success, true);
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject failure) {

                    }
                });
    }

    /**
     * This works the same as getHashtags but for mentions: the reply's "members" array fills the
     * list through loadOptionsRecylcer.
     */
    private void getSuggestedMentions(String searchText) {
        new WNDhttpRequest.Builder(context, "suggest_mentions", HttpMethod.GET)
                .addParams("search", searchText)
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(final JSONObject success, Handler handler) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadOptionsRecylcer(success, false);
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject failure) {

                    }
                });
    }

    /**
     * HashtagsAdapter calls this when a suggestion is tapped. It drops everything from the last
     * '#' onward and appends the tag with a space on each side. For example, "hi #wi" with "wine"
     * becomes "hi  #wine ", with two spaces because the kept "hi " already ends in one. The
     * trailing space puts the last space after the '#', so the watcher hides the list again on the
     * setText.
     */
    public void addHashtag(String hashtag) {
        optionsRecyclerView.setVisibility(View.GONE);
        String text = etWriteComment.getText().toString().trim();
        text = text.substring(0, text.lastIndexOf("#"));
        text = text + " #" + hashtag + " ";
        etWriteComment.setText(text);
        // The caret is moved to the end so typing continues after the inserted tag.
        etWriteComment.setSelection(etWriteComment.getText().length());
        if(postsAdapter != null) {
            postsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * This is the same rewrite as addHashtag, applied to the last '@' with the username tapped in
     * SuggestMentionAdapter.
     */
    public void addMentsion(String username) {
        optionsRecyclerView.setVisibility(View.GONE);
        String text = etWriteComment.getText().toString().trim();
        text = text.substring(0, text.lastIndexOf("@"));
        text = text + " @" + username + " ";
        etWriteComment.setText(text);
        etWriteComment.setSelection(etWriteComment.getText().length());
        if(postsAdapter != null) {
            postsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Both setters are optional. Each adapter is checked for null before use, and these setters
     * are the only place they are assigned.
     */
    public void setPostsAdapter(PostsAdapter adapter) {
        this.postsAdapter = adapter;
    }

    public void setCommentsAdapter(CommentsAdapter adapter) {
        this.commentsAdapter = adapter;
    }
}
