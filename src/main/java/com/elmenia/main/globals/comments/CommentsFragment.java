/*
 * Shows and adds comments for one post. onFirstTime builds the views, reads the post id and
 * position from the arguments, and binds the shared comments list to a CommentsAdapter. loadData
 * delegates to getComments, which appends a page from list_comments. Sending a comment posts
 * create_comment, fetches the result again with get_comment, then appends it here and, when a
 * PostsAdapter was supplied, in the feed too. Typing a trailing '#' or '@' token asks the server
 * for hashtags or mentions, and addHashtag or addMentsion rewrites that token. After a successful
 * post, onDestroy broadcasts FeedFragment.UPDATE_POST.
 */
package com.elmenia.main.globals.comments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.main.feed.FeedFragment;
import com.elmenia.main.globals.adapters.PostsAdapter;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Comment;
import com.elmenia.util.models.Hashtag;
import com.elmenia.util.models.Member;

import java.lang.reflect.Type;
import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.SlideInLeftAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsFragment extends BaseFragment {
	private TextView tvToolbarTitle;
	private RecyclerView commentsRecycler;
	private EditText etWriteComment;
	private RecyclerView optionsRecyclerView;
	private ImageView ivAddComment;
	private View topLoading, bottomLoading;

	private Toolbar toolbar;
	private Context context;
	private Handler handler;

	/**
	 * comments is created once in onFirstTime and handed to CommentsAdapter, so it must only be
	 * changed in place; assigning a new list would leave the adapter showing the old one. temp
	 * holds the page most recently parsed by getComments.
	 */
	private ArrayList<Comment> comments, temp;
	private ArrayList<Hashtag> hashtags;
	private ArrayList<Member> members;

	private SuggestMentionAdapter mentionAdapter;
	private CommentsAdapter adapter;
	private HashtagsAdapter hashtagsAdapter;
	/**
	 * Both are read from the arguments in onFirstTime; postPosition is the post's index in
	 * postsAdapter, used when mirroring a new comment there.
	 */
	private int postID, postPosition;
	/**
	 * Sent as the offset parameter of list_comments; as an int field it starts at zero.
	 */
	private int commentsOffset;
	/**
	 * Set once create_comment succeeds, even if the follow-up get_comment fails, so onDestroy
	 * knows to broadcast the post update.
	 */
	private boolean needToUpdate;

	private PostsAdapter postsAdapter;

	/**
	 * Must be called before onFirstTime for CommentsAdapter to receive it, because the adapter is
	 * built there; if never called the field stays null and the add path skips the feed update.
	 */
	public void setAdapter(PostsAdapter adapter) {
		postsAdapter = adapter;
	}

	@Override
	protected void loadData() {
		getComments();
	}

	/**
	 * The two keys written here are read back in onFirstTime, so the fragment must be created
	 * through this method; getInstance(42, 3) yields a fragment for post 42 shown at feed position
	 * 3.
	 */
	public static BaseFragment getInstance(int postId, int postPosition) {
		Bundle bundle = new Bundle();
		bundle.putInt("post_id", postId);
		bundle.putInt("post_position", postPosition);
		CommentsFragment fragment = new CommentsFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onFirstTime(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_comments, container,
				false);
		findViews(view);
		setListeners();
		// Forces the soft keyboard open and focuses the input so the user can type a comment
		// straight away.
		InputMethodManager imgr = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		etWriteComment.requestFocus();
		// The arguments are read before the adapter is built because CommentsAdapter takes
		// postPosition and postID in its constructor.
		postID = getArguments().getInt("post_id");
		postPosition = getArguments().getInt("post_position");
		comments = new ArrayList<>();
		temp = new ArrayList<>();
		hashtags = new ArrayList<>();
		adapter = new CommentsAdapter(context, comments, postPosition, postID,
				tvToolbarTitle, postsAdapter, CommentsFragment.this);
		commentsRecycler.setLayoutManager(new LinearLayoutManager(context));
		commentsRecycler.setItemAnimator(new SlideInLeftAnimator());

		commentsRecycler.setAdapter(adapter);

		// The horizontal suggestion list gets its adapter later, from loadOptionsRecylcer, each
		// time a lookup answers.
		optionsRecyclerView.setLayoutManager(new LinearLayoutManager(context,
				LinearLayoutManager.HORIZONTAL, false));

		return view;
	}

	private void findViews(View view) {
		// The host activity is cast to AppCompatActivity, so any other host throws
		// ClassCastException here.
		toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity) getActivity()).getSupportActionBar()
				.setDisplayHomeAsUpEnabled(true);
		// The toolbar's own title is cleared so that only tvToolbarTitle, filled by setTitle,
		// shows the comment count.
		toolbar.setTitle("");
		commentsRecycler = (RecyclerView) view
				.findViewById(R.id.commentsRecycler);
		etWriteComment = (EditText) view.findViewById(R.id.etWriteComment);
		ivAddComment = (ImageView) view.findViewById(R.id.ivAddComment);

		optionsRecyclerView = (RecyclerView) view
				.findViewById(R.id.optionsRecyclerView);
		tvToolbarTitle = (TextView) view.findViewById(R.id.tvToolbarTitle);
		topLoading = view.findViewById(R.id.top_loading);
		bottomLoading = view.findViewById(R.id.bottom_loading);
		// This handler is the one displayLoadingIndicator posts its delayed hide to.
		handler = new Handler();

	}

	@Override
	public void onDestroy() {
		// Only a successful create_comment sets the flag, so merely reading comments sends no
		// broadcast.
		if (needToUpdate) {
			Intent intent = new Intent(FeedFragment.UPDATE_POST);
			intent.putExtra("post_id", postID);
			intent.putExtra("post_position", postPosition);
			context.sendBroadcast(intent);
		}
		super.onDestroy();
	}

	private void setListeners() {
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden and focus dropped before closing so the keyboard does not
				// stay up over the previous screen.
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				etWriteComment.clearFocus();
				closeFragment();

			}
		});

		ivAddComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Trimmed before the emptiness check, so input of only spaces sends no request.
				final String content = etWriteComment.getText().toString().trim();
				if (!content.isEmpty()) {
					new WNDhttpRequest.Builder(context,
							"create_comment", HttpMethod.POST)
							.addParams("post_id", postID)
							.addParams("text", content)
                            .addParams("includes", "mentions")
							.sendCookie()
							.build(new OnServerResponseListener() {
								@Override
								public void onSuccess(final JSONObject response, Handler handler) {
									// The create response is parsed only for its id; the full
									// comment comes from the second request.
									needToUpdate = true;
									Log.d("TAG", "addComment onSuccess");
									final Type type = new TypeToken<Comment>() {
                                    }.getType();

									final Comment c = new Gson().fromJson(
											response.toString(), type);
                                    // the created comment is fetched again with all its includes
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Re-fetches the new comment with mentions, hashtags
                                            // and restaurants included, which create_comment was
                                            // not asked for.
                                            new WNDhttpRequest.Builder(context, "get_comment", HttpMethod.GET)
                                                    .addParams("id", c.getId())
                                                    .addParams("includes", "mentions,hashtags,restaurants")
                                                    .sendCookie()
                                                    .build(new OnServerResponseListener() {
                                                        @Override
                                                        public void onSuccess(JSONObject data, Handler handler) {
                                                            Log.d("TAG", "get_comment onSuccess");
                                                            final Comment c = new Gson().fromJson(
                                                                    data.toString(), type
                                                            );
                                                            handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // The comment is appended first so that size()-1 is
                                                                    // its index; with 4 comments already shown it lands
                                                                    // at index 4, the list scrolls there and the title
                                                                    // becomes "5 comments".
                                                                    comments.add(c);
                                                                    commentsRecycler.smoothScrollToPosition(comments.size() - 1);
                                                                    adapter.notifyItemInserted(comments.size() - 1);
                                                                    setTitle(comments.size());
                                                                    if (postsAdapter != null) {
                                                                        // The feed adapter receives the comment, the post's
                                                                        // position and the new count, then that one feed row
                                                                        // is redrawn.
                                                                        postsAdapter.addComment(c, postPosition, comments
                                                                                .size());
                                                                        postsAdapter.notifyItemChanged(postPosition);
                                                                        adapter.notifyDataSetChanged();
                                                                    }
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onFailure(JSONObject error) {
                                                            Log.d("TAG", "get_comment onFailure error: " + error);
                                                        }
                                                    });
                                        }
                                    });
								}

								@Override
								public void onFailure(JSONObject error) {
									Log.d("TAG", "addComment onFailure error: "
											+ error);
									// On failure the text is put back only if the field is still
									// empty, so anything typed since the send is not overwritten.
									handler.post(new Runnable() {
										@Override
										public void run() {
											if (etWriteComment.getText().length() == 0) {
												etWriteComment.setText(content);
												etWriteComment.setSelection(etWriteComment.getText().length());
											}
										}
									});
								}

							});
					// The field is cleared at once, before the server answers; the failure path
					// above restores it.
					etWriteComment.setText("");
					// getCurrentFocus needs the context to be an Activity; the keyboard is hidden
					// only while some view has focus.
					if (((Activity) context).getCurrentFocus() != null) {
						InputMethodManager imm = (InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
			}
		});

		etWriteComment.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The send icon turns blue as soon as any character, including a space, is
				// present.
				if (s.length() > 0) {
					ivAddComment.setImageResource(R.drawable.blue_send);
				} else {
					ivAddComment.setImageResource(R.drawable.grey_send);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				String text = editable.toString();
				String searchText;
				// A lookup runs only when the last '#' or '@' comes after the last space. For "hi
				// #pas", '#' is at 3 and the space at 2, so "pas" is searched; for "hi #pas ta"
				// the space at 7 wins and the list is hidden. '#' is checked before '@'.
				if (text.contains("#") || text.contains("@")) {
					if (text.lastIndexOf("#") > text.lastIndexOf(" ")) {
						searchText = text.substring(text.lastIndexOf("#") + 1,
								text.length());
						// A bare trailing "#" gives an empty search text: no request is sent and
						// the list keeps its visibility.
						if (searchText.length() > 0) {
							optionsRecyclerView.setVisibility(View.VISIBLE);
							getHashtags(searchText);
						}
					} else if (text.lastIndexOf("@") > text.lastIndexOf(" ")) {
						searchText = text.substring(text.lastIndexOf("@") + 1,
								text.length());
						if (searchText.length() > 0) {
							optionsRecyclerView.setVisibility(View.VISIBLE);
							getSuggestedMentions(searchText);
						}
					} else {
						optionsRecyclerView.setVisibility(View.GONE);
					}
				} else {
					optionsRecyclerView.setVisibility(View.GONE);
				}
			}
		});
		// deleting removes a trailing hashtag or mention as a whole
		etWriteComment.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// On delete key down, a last word starting with '#' or '@' is removed whole.
				// "hello #food" becomes "hello ", and because the text is trimmed first, the
				// trailing space left by addHashtag does not stop this. Returning true consumes
				// the key, so no single character is deleted as well.
				if (keyCode == KeyEvent.KEYCODE_DEL
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					String text = etWriteComment.getText().toString().trim();
					String textArr[] = text.split(" ");
					// A word such as "a#b" does not start with a tag sign, so it falls through and
					// normal deletion happens.
					if (textArr[textArr.length - 1].startsWith("#")) {
						text = text.substring(0, text.lastIndexOf("#"));
						etWriteComment.setText(text);
						etWriteComment.setSelection(etWriteComment.getText()
								.length());
						return true;
					} else if (textArr[textArr.length - 1].startsWith("@")) {
						text = text.substring(0, text.lastIndexOf("@"));
						etWriteComment.setText(text);
						etWriteComment.setSelection(etWriteComment.getText()
								.length());
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Each answer builds a fresh adapter from the parsed list. If the expected array is missing,
	 * the JSONException is printed and the list from the previous answer is shown again.
	 */
	private void loadOptionsRecylcer(JSONObject data, boolean isTag) {
		// A late answer for text that no longer has a tag leaves the list hidden.
		String currentText = etWriteComment.getText().toString();
		if (!currentText.contains("#") && !currentText.contains("@")) {
			return;
		}
		// The list is shown again because an earlier text change may have hidden it while this
		// request was in flight.
		if (optionsRecyclerView.getVisibility() == View.GONE) {
			optionsRecyclerView.setVisibility(View.VISIBLE);
		}
		if (isTag) {
			Type type = new TypeToken<ArrayList<Hashtag>>() {
			}.getType();
			try {
				JSONArray arr = data.getJSONArray("hashtags");
				hashtags = new Gson().fromJson(arr.toString(), type);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			hashtagsAdapter = new HashtagsAdapter(context, this.hashtags,
					CommentsFragment.this);
			optionsRecyclerView.setAdapter(hashtagsAdapter);
		} else {
			Type type = new TypeToken<ArrayList<Member>>() {
			}.getType();
			try {
				JSONArray arr = data.getJSONArray("members");
				members = new Gson().fromJson(arr.toString(), type);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mentionAdapter = new SuggestMentionAdapter(context, this.members,
					CommentsFragment.this);
			optionsRecyclerView.setAdapter(mentionAdapter);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = activity;
	}

	/**
	 * Each page is appended to comments, not replacing it. The title and adapter refresh are
	 * posted through the handler passed to onSuccess.
	 */
	private void getComments() {
		new WNDhttpRequest.Builder(context, "list_comments", HttpMethod.GET)
				.addParams("offset", commentsOffset)
                .addParams("includes", "mentions")
				.addParams("post_id", postID).sendCookie()
				.build(new OnServerResponseListener() {
					@Override
					public void onSuccess(JSONObject response, Handler handler) {
						try {
							JSONArray jsonArray = response
									.getJSONArray("comments");
							Type type = new TypeToken<ArrayList<Comment>>() {
							}.getType();
							// If the comments array is missing, temp keeps its previous contents,
							// starting as the empty list made in onFirstTime.
							temp = new Gson().fromJson(jsonArray.toString(),
									type);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						comments.addAll(temp);

						handler.post(new Runnable() {
							@Override
							public void run() {
								setTitle(comments.size());
								adapter.notifyDataSetChanged();
							}
						});
					}

					@Override
					public void onFailure(JSONObject error) {
						Log.d("wine_n_dine", error.toString());
					}
				});

	}

	/**
	 * Picks the singular form only for exactly one comment: 1 gives "1 comment", while 0 gives "0
	 * comments" and 5 gives "5 comments".
	 */
	public void setTitle(int commentsCount) {
		if (commentsCount == 1) {
			tvToolbarTitle.setText("1 comment");
		} else {
			tvToolbarTitle.setText(commentsCount + " comments");
		}
	}

	/**
	 * Failures are ignored, so the suggestion list keeps whatever it showed before.
	 */
	private void getHashtags(String searchText) {
		new WNDhttpRequest.Builder(context, "list_hashtags", HttpMethod.GET)
				.addParams("search", searchText).sendCookie()
				.build(new OnServerResponseListener() {
					@Override
					public void onSuccess(final JSONObject data, Handler handler) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								loadOptionsRecylcer(data, true);
							}
						});

					}

					@Override
					public void onFailure(JSONObject error) {

					}
				});
	}

	/**
	 * Unlike the hashtag lookup, this also sends post_id, so suggestions can depend on the post.
	 */
	private void getSuggestedMentions(String searchText) {
		new WNDhttpRequest.Builder(context, "suggest_mentions", HttpMethod.GET)
				.addParams("search", searchText).addParams("post_id", postID)
				.sendCookie().build(new OnServerResponseListener() {
					@Override
					public void onSuccess(final JSONObject data, Handler handler) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								loadOptionsRecylcer(data, false);
							}
						});
					}

					@Override
					public void onFailure(JSONObject error) {

					}
				});
	}

	/**
	 * Replaces everything from the last '#' with the chosen tag and a space: "hi #pa" with "pasta"
	 * becomes "hi #pasta ". The trailing space makes afterTextChanged see a space after the '#'
	 * and keep the list hidden. The text must contain '#', or substring(0, -1) throws
	 * StringIndexOutOfBoundsException.
	 */
	public void addHashtag(String hashtagTitle) {
		optionsRecyclerView.setVisibility(View.GONE);
		String text = etWriteComment.getText().toString().trim();
		text = text.substring(0, text.lastIndexOf("#")) + "#" + hashtagTitle
				+ " ";
		etWriteComment.setText(text);
		etWriteComment.setSelection(etWriteComment.getText().length());
		adapter.notifyDataSetChanged();
	}

	public void addMentsion(String memberFullName) {
		optionsRecyclerView.setVisibility(View.GONE);
		String text = etWriteComment.getText().toString().trim();
		text = text.substring(0, text.lastIndexOf("@")) + "@" + memberFullName
				+ " ";
		etWriteComment.setText(text);
		etWriteComment.setSelection(etWriteComment.getText().length());
		adapter.notifyDataSetChanged();
	}

	/**
	 * Shows the given view and posts a hide to the fragment's handler 2000 ms later, with no way
	 * to cancel it or hide it earlier.
	 */
	private void displayLoadingIndicator(final View element) {
		element.setVisibility(View.VISIBLE);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				element.setVisibility(View.GONE);
			}
		}, 2_000);
	}
}
