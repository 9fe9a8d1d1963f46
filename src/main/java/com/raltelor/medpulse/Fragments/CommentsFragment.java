/*
 * Shows an article's comment thread in a RecyclerView, lets the user post or reply, and keeps the
 * thread current by repeatedly polling a comment stream. setAdapter bootstraps the thread, builds
 * the adapter over mExistingFeed and starts pollLiveFyre. Each poll result reaches
 * StreamPollCallback, which merges new comments, removals and annotations into that same tree and
 * starts the next poll, until onDestroy clears mStartPoll. A posted comment first replaces any
 * copy the stream already added, then goes on top or under its parent. attachFragmentWithTag sets
 * the reply target mParentId, and a successful post clears it.
 */
package com.raltelor.medpulse.Fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raltelor.medpulse.Activities.SettingsWebFragment;
import com.raltelor.medpulse.Adapters.CommentsAdapter;
import com.raltelor.medpulse.Interfaces.ICallbackEvent;
import com.raltelor.medpulse.Interfaces.IFragmentListener;
import com.raltelor.medpulse.LiveFyre.LiveFyreClient;
import com.raltelor.medpulse.RaltelorApplication;
import com.raltelor.medpulse.Models.Comment;
import com.raltelor.medpulse.Models.CommentUser;
import com.raltelor.medpulse.Models.MedpulseException;
import com.raltelor.medpulse.Models.Tuples;
import com.raltelor.medpulse.Omniture.OmnitureManager;
import com.raltelor.medpulse.Providers.SharedPreferenceProvider;
import com.raltelor.medpulse.R;
import com.raltelor.medpulse.Utils.Constants;
import com.raltelor.medpulse.Utils.Enumerations;
import com.raltelor.medpulse.Utils.Parsers.CommentParser;
import com.raltelor.medpulse.Utils.Utilities;
import com.beltenex.imagelibrary.Trace;
import com.beltenex.utils.Extensions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This fragment contains Commenting used to show responses and allow users to
 * post.
 */
public class CommentsFragment extends Fragment implements IFragmentListener {

	final String TAG = CommentsFragment.class.getSimpleName();
	RecyclerView lvcomments;
	EditText mPostComment;
	Button mBtnPost;
	CommentParser mCommentParser;
	String mArticleId;
	String mCollectedId;
	String mEventId;
	CommentsAdapter mAdapter;
	LiveFyreClient mLiveFyreClient;
	View mNoCommentsView;
	/**
	 * Id of the comment being replied to. Null or empty means the next post is top-level.
	 */
	String mParentId;
	TextView tvCommentsTerms;
	View mNoNetworkView;
	String mCommentUser;
	/**
	 * Tree shown by the adapter: top-level comments in this list, with replies nested in each
	 * comment's Children. The bootstrap result replaces it wholesale, then posts and stream events
	 * edit it in place.
	 */
	List<Comment> mExistingFeed = new ArrayList<Comment>();
	
	/**
	 * Gate for the poll chain. Once it is false, pollLiveFyre issues no new request, so the chain
	 * ends after the request already in flight.
	 */
	boolean mStartPoll = true;
	
	/**
	 * Creates the client lazily, once per fragment. The method is synchronized, so concurrent
	 * callers share one instance.
	 */
	private synchronized LiveFyreClient getmLiveFyreClient() {
		if (mLiveFyreClient == null) {
			mLiveFyreClient = new LiveFyreClient();
		}
		return mLiveFyreClient;
	}

	class StreamPollCallback implements ICallbackEvent<JSONObject, String> {

		@Override
		public void onError(String errorMessage) {
			Trace.e(TAG, "Error in streaming comments service" + errorMessage);

		}

		@Override
		public void onCompleted(JSONObject data) {
			if(data!=null)
			{
				// A timeout carries no events, so the callback just polls again. A result that is
				// neither a timeout nor code 200 starts no further poll.
				if(data.optBoolean("timeout", false))
				{
					//poll for next stream
					pollLiveFyre();
				}
				else if(data.optInt("code") == 200)
				{
					JSONObject responseData = data.optJSONObject("data");
					if(responseData!=null)
					{
						handleCommentUpdates(responseData);
						
						// The newest event id is kept here and handed to the client's static
						// setter before the next poll is started.
						mEventId = responseData.optString("maxEventId");
						LiveFyreClient.setmLastEventId(mEventId);	//set the latest event id
						
						pollLiveFyre();								//poll for next stream event
						if(mAdapter!=null)
							mAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * collectionId is used for posting and polling. articleID drives the bootstrap and the tracked
	 * page name.
	 */
	public static CommentsFragment newInstance(String articleID,
			String collectionId, final String commentUser) {
		CommentsFragment instance = new CommentsFragment();
		instance.mArticleId = articleID;
		instance.mCollectedId = collectionId;
		instance.mCommentUser = commentUser;
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View view = inflater.inflate(com.raltelor.medpulse.R.layout.fragment_comments, container, false);

		lvcomments = (RecyclerView) view.findViewById(R.id.lvComments);
		mNoCommentsView = view.findViewById(R.id.no_comment_layout);
		LinearLayoutManager llm = new LinearLayoutManager(getActivity());
		lvcomments.setLayoutManager(llm);
		mPostComment = (EditText) view.findViewById(R.id.etPostComment);
		mBtnPost = (Button) view.findViewById(R.id.btnPost);
		tvCommentsTerms = (TextView) view.findViewById(R.id.tvTermsAndConditions);
		mCommentParser = new CommentParser();
		boolean isPhone = getResources().getBoolean(R.bool.isPhone);


		// Set rich text link to terms & conditions
		String text = getString(R.string.comment_is_moderated);

		SpannableStringBuilder ss = new SpannableStringBuilder(Html.fromHtml(text));
		// On tablet, the first URL link in the moderation text is swapped for a ClickableSpan that
		// opens the terms in a dialog. On phone the original links remain.
		if(!isPhone) {

			// On tablet, show the terms and conditions in a popup.
			URLSpan[] spans = ss.getSpans(0, ss.length(), URLSpan.class);
			if (spans != null && spans.length > 0) {
				URLSpan firstSpan = spans[0];
				int spanStart = ss.getSpanStart(firstSpan);
				int spanEnd = ss.getSpanEnd(firstSpan);
				// Start making the link.
				ss.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {

						SettingsWebFragment fragment = new SettingsWebFragment();
						Bundle args = new Bundle();

						args.putString(Constants.BUNDLE_PAGE_TITLE, getResources().getString(R.string.settings_termsuse));
						// The terms path comes from shared preferences and falls back to "terms"
						// when it is unset or empty.
						String url = SharedPreferenceProvider.get().get("TermsPath", "");
						if (url.equalsIgnoreCase("")) {
							// Set default values
							url = "terms";
						}

						args.putBoolean(Constants.BUNDLE_HIDE_HEADER, SharedPreferenceProvider.get().get("HideTermsHeader", false));
						args.putString(Constants.BUNDLE_PAGE_URL, url);
						fragment.setArguments(args);
						fragment.show(getFragmentManager(), "TermsofUse");
					}
				}, spanStart, spanEnd, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Removing the original URLSpan leaves only the dialog span on that range.
				ss.removeSpan(firstSpan);
			}
		}
		tvCommentsTerms.setText(ss);
		tvCommentsTerms.setAutoLinkMask(0);
		tvCommentsTerms.setLinksClickable(true);
		Linkify.addLinks(tvCommentsTerms, Patterns.WEB_URL, "settingsweb:");
		tvCommentsTerms.setMovementMethod(LinkMovementMethod.getInstance());

		mNoNetworkView = view.findViewById(R.id.nonetwork);

		Button noNetworkBtn = (Button) mNoNetworkView
				.findViewById(R.id.noNetworkBtn);
		
		if ( noNetworkBtn != null) {
			
			noNetworkBtn.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {

					// Retry reloads only when the network is back. Otherwise the tap does nothing
					// and the banner stays.
					if (Utilities.isNetworkAvailable()) {
						setAdapter();
						mNoNetworkView.setVisibility(View.GONE);
					}

				}
				
			});
			
		}

		mBtnPost.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Blank input is ignored without any message.
				if (Extensions.IsNullOrEmpty(mPostComment.getText().toString()))
					return;

				// check network
				if (!Utilities.isNetworkAvailable()) {
					new MedpulseException(
							getString(R.string.error_connection_required))
							.showToast(getActivity(), Toast.LENGTH_LONG);
					return;
				} else {

					// The tracking beacon tells a reply from a new post by whether a reply target
					// is set.
					if (!com.raltelor.medpulse.Utils.Extensions
							.IsNullOrEmpty(mParentId)) {
						OmnitureManager.get().setBeacon("mp-comm", "reply");
					} else {
						OmnitureManager.get().setBeacon("mp-comm", "post");
					}

					OmnitureManager.get().adHocTrackingWithDictionary(new HashMap<>());

					hideKeyboard(getActivity());
					// The text is captured before the field is cleared, so the field empties at
					// once while the post is in flight.
					final String comment = mPostComment.getText().toString();
					mPostComment.setText("");

					getmLiveFyreClient().postComment(mCollectedId, comment,
							mParentId,
							new ICallbackEvent<Comment, String>() {

								@Override
								public void onError(String error) {
									new MedpulseException("Error posting")
									.showToast(getActivity(), Toast.LENGTH_LONG);
								}

								@Override
								public void onCompleted(Comment data) {
									if (data != null) {

										// The stream may have shown it already.
										removePollComment(data, mExistingFeed);
										// Every top-level comment is offered the reply.
										// insertReply searches each subtree depth-first, so the
										// reply lands under its parent at any depth, and if no
										// parent is found it is not added at all.
										if (!com.raltelor.medpulse.Utils.Extensions
												.IsNullOrEmpty(data.ParentId)) {// look
											// for parent
											for (Comment com : mExistingFeed)// post
											{
												insertReply(data, com);
											}
										} else // add on top
										{
											mExistingFeed.add(0, data);
										}

										showCommentsList();
										// The adapter may not exist yet if the bootstrap has not
										// returned. It is then built over the feed with -1 and ""
										// in place of the two values the bootstrap would supply.
										if (mAdapter == null) {
											mAdapter = new CommentsAdapter(
													mExistingFeed,
													CommentsFragment.this, mCommentUser, -1, "");
											lvcomments.setAdapter(mAdapter);
										} else {
											mAdapter.setComments(mExistingFeed);
											mAdapter.notifyDataSetChanged();
										}
										
										if(com.raltelor.medpulse.Utils.Extensions.IsNullOrEmpty(data.ParentId)) //only move to top if comment posted not reply
											lvcomments.scrollToPosition(0);
										
										// Clearing the reply target makes the next post top-level
										// unless a new reply is started.
										mParentId = "";
									}
								}
							});
				}
			}
		});

		setAdapter();	//set the adapter
		
		// The posting form is hidden when CommentUser.canPost() is false; the list still loads and
		// polls.
		if(!CommentUser.canPost()) { //comments disabled
			view.findViewById(R.id.form).setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Inserts a reply under its parent using a depth first search.
	 */
	private boolean insertReply(Comment data, Comment comment) {

		// Example: a reply with ParentId "b", where top comment "a" has a child "b". "a" does not
		// match, so the search recurses into its children and finds "b". The reply gets b.Level+1,
		// capped at CommentParser.maxLevel, goes to the front, and true propagates up to stop the
		// search.
		if (data.ParentId.equals(comment.Id)) {
			if (comment.Children == null)
				comment.Children = new ArrayList<Comment>();
			int n = comment.Level + 1;
			// A reply to a comment already at maxLevel also gets maxLevel, so indentation stops
			// growing.
			data.Level = n > CommentParser.maxLevel ? CommentParser.maxLevel
					: n;
			comment.Children.add(0, data);
			return true;
		} else {
			if (comment.Children != null && comment.Children.size() > 0) {
				for (Comment child : comment.Children) {
					if (insertReply(data, child))
						return true;
				}
			}
		}
		return false;
	}

	private void showNoCommentsView() {
		mNoCommentsView.setVisibility(View.VISIBLE);
		lvcomments.setVisibility(View.GONE);

	}

	private void showCommentsList() {
		mNoCommentsView.setVisibility(View.GONE);
		lvcomments.setVisibility(View.VISIBLE);
	}

	private void setAdapter() {
		// With no article id there is no bootstrap, no adapter and no polling.
		if (!com.raltelor.medpulse.Utils.Extensions.IsNullOrEmpty(mArticleId))
		
			getmLiveFyreClient().initBootstrapWithArticle(mArticleId,
					new ICallbackEvent<Tuples.Triple<List<Comment>, Integer, String>, String>() {

						@Override
						public void onError(String errorMessage) {
							new MedpulseException("Error loading comments")
									.showToast(getActivity(), Toast.LENGTH_LONG);
						}

						@Override
						public void onCompleted(
								Tuples.Triple<List<Comment>, Integer, String> data) {
							// item1 replaces the feed, and item2 and item3 pass straight to the
							// adapter.
							mExistingFeed = data.item1;
							mAdapter = new CommentsAdapter(mExistingFeed,
									CommentsFragment.this, mCommentUser, data.item2, data.item3);
							lvcomments.setAdapter(mAdapter);

							// A null or empty thread shows the empty view, but polling still
							// starts so later comments can appear.
							if (mExistingFeed == null || mExistingFeed.size() == 0) {
								showNoCommentsView();
							}

							pollLiveFyre();				//start polling for stream updates
						}

					});
		

	}
	
	@Override
	public void attachFragmentWithTag(Enumerations.FragmentTags tag, Bundle data) {
		mPostComment.requestFocus();
		Utilities.toogleKeyboard(getActivity());
		// data must be non-null. Its ParentId becomes the target of the next post.
		mParentId = data.getString("ParentId");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mStartPoll = false;
	}

	public void pollLiveFyre() {
		if (mStartPoll) {
			getmLiveFyreClient().pollStream(mCollectedId, new StreamPollCallback());
		}
	}
	
	private void handleCommentUpdates(JSONObject data)
	{				
		
		// Authors are parsed once per batch and shared by every state in it.
		HashMap<String, Comment.Author> authorMap = mCommentParser.getAuthors(data);						 //always collect authors
		JSONArray states = data.optJSONArray("states");
		if(states!=null && states.length() > 0)
			{
				for(int i = 0;i<states.length();i++)
				{
					JSONObject state = states.optJSONObject(i);
					if(state!=null)
					{
						// Type 1 is an annotation and type 0 a comment or reply. Any other or
						// missing type (-1) is ignored.
						if(state.optInt("type",-1)==1)									//if comment annotation
						{
							addPollAnnotation(CommentParser.getAnnotation(authorMap, state), mExistingFeed);		//look for target comment ID and add the annotation to it
						}
						else if(state.optInt("type",-1)==0)								//if comment or reply
						{
							// vis 0 marks a removal. Matching needs only the id, so a bare Comment
							// carrying it is enough.
							if(state.optInt("vis",-1)==0)	//if removed comment
							{
								JSONObject content = state.optJSONObject("content");
								
								if(content!=null)
								{
									Comment comment = new Comment();
									comment.Id = content.optString("id");
									removePollComment(comment, mExistingFeed);					//remove a comment
								}
							}
							else														//new comment or comment/reply
							{
								// The comment is parsed at level 0; addPollComment resets the
								// level when it finds the parent.
								Comment comment = mCommentParser.getComment(state, 0, authorMap);	//create a comment
								// A comment already shown (the user's own post, or a changed one) is
								// replaced, not shown twice.
								removePollComment(comment, mExistingFeed);
								if(com.raltelor.medpulse.Utils.Extensions.IsNullOrEmpty(comment.ParentId))										//if comment(no parent ID) then add on top
									mExistingFeed.add(0,comment);
								else
									addPollComment(comment , mExistingFeed);							//parent ID found, look for parent and add accordingly
								// Called on each added comment, so the empty view hides after the
								// first one arrives.
								showCommentsList();
							}
						}
					}
				}
			}
		}
	
	/**
	 * The break ends the loop only at the level where the parent matched. A match found deeper
	 * does not stop the outer loop from scanning later siblings. If no parent matches, the comment
	 * is not added.
	 */
	private void addPollComment(Comment comment, List<Comment> commentsList)
	{
			for(Comment c :commentsList)														//loop one layer
			{	
				if(comment.ParentId.equalsIgnoreCase(c.Id))									//if parent found add to front of its children
				{
					comment.Level = (c.Level+1)<CommentParser.maxLevel?(c.Level+1):CommentParser.maxLevel;	//reset comment level
					if(c.Children == null)
						c.Children = new ArrayList<Comment>();
					c.Children.add(0 , comment);											//add
					break;																	//stop looping after the comment has been added
				}
				else																		//if not found then loop its children
				{
					if(c.Children!=null && c.Children.size() > 0)
					{
						addPollComment(comment, c.Children);								//recursion
					}
				}
			}
	}
			
	private void removePollComment(Comment comment, List<Comment> commentsList)
	{
			// Ids are compared case-insensitively, and only the first match in each list is
			// removed. The loop breaks right after the removal, so it never steps through the list
			// after changing it.
			for(int j = 0;j < commentsList.size();j++)
			{
				Comment c = commentsList.get(j);
				if(comment.Id.equalsIgnoreCase(c.Id))										//if target(this) comment to be removed is found
				{
					commentsList.remove(c);													//remove it from list
					break;																	//this is to stop looping after the comment has been removed
				}
				else																		//if not found then loop its children
				{
					if(c.Children!=null && c.Children.size() > 0)
					{
						removePollComment(comment, c.Children);								//recursion
					}
				}
			}
	}
		
	/**
	 * Same depth-first search as addPollComment, but it requires the target's Annotations list to
	 * be non-null. New annotations go to the front.
	 */
	private void addPollAnnotation(Comment.Annotation annotation, List<Comment> commentsList)
			{
		
			for(Comment c :commentsList)														//loop one layer
				{	
					if(annotation.TargetId.equalsIgnoreCase(c.Id))							//if target found add to front of its annotations
					{
						c.Annotations.add(0 , annotation);									//add to annotations
						break;
					}
					else																	//if not found then loop its children
					{
						if(c.Children!=null && c.Children.size() > 0)
						{
							addPollAnnotation(annotation, c.Children);						//recursion
						}
					}
				}
			}
			
	
	@Override
	public void onResume() {
		super.onResume();
		
		trackPage();
		
		// The banner is checked on every resume. Coming back online hides it but does not reload
		// the thread.
		if(!Utilities.isNetworkAvailable())
		{
			mNoNetworkView.setVisibility(View.VISIBLE);
			
		}
		
		else
		{
			mNoNetworkView.setVisibility(View.GONE);
		}
		
	}
	
	
	@Override
	public <K, V> void attachListFragmentWithData(Enumerations.FragmentTags fragmentTag,
			Enumerations.ListType type, Map<K, V> data, Bundle args) {
		// Implementation not required
		
	}

	@Override
	public void onListFragmentSelectedListener(Enumerations.ListType ListType, Object obj,
			int position) {
		// Implementation not required
		
	}
	
	
	private void trackPage()
	{
		Map<String,String> params = new HashMap<String,String>();
		// For article id "123" the page name is "viewarticle/123/viewcomment/". A null id gives
		// "viewarticle/null/viewcomment/".
		String page = String.format("viewarticle/%s/viewcomment/", mArticleId);

		params.put("pageName", page);
		OmnitureManager.get().trackPage(params);
	}
	
	public void hideKeyboard(Activity activity) {
	    if (activity == null) {
	        return;
	    }

	    // The service comes from the application context. The keyboard is hidden only when the
	    // activity has a focused view with a window token; otherwise nothing happens.
	    Object service = RaltelorApplication.get().getSystemService(Context.INPUT_METHOD_SERVICE);
	    if (null == service || !(service instanceof InputMethodManager)) {
	        return;
	    }
	    InputMethodManager inputManager = (InputMethodManager) service;
	    if (null != inputManager && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
	        inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	    }
	    
	}

}
